/*
 * Holds an address, a service type and a name for one discovered node, set once by the
 * constructor.
 */
package com.intel.stc.utility;

public class StcDiscoveryNode {
    private String address;
    private String serviceType;
    private String name;
    
    public StcDiscoveryNode(String address, String serviceType, String name) {
        this.address = address;
        this.serviceType = serviceType;
        this.name = name;
    }
}
