/*
 * Holds an address, protocol and name fixed at construction; the class declares no getters for
 * them.
 */
package com.intel.stc.utility;

public final class NamedEndpoint {
    private String address;
    private String protocol;
    private String name;

    public NamedEndpoint(String address, String protocol, String name) {
        this.address = address;
        this.protocol = protocol;
        this.name = name;
    }
}
