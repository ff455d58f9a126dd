/*
 * Pairs a UUID, a name and flags, and sorts entries by name.
 */
package com.intel.stc.utility;

import java.util.UUID;

public final class ServiceEntry implements Comparable { 
    private UUID entryUuid;
    private String name;
    private int flags;

    public ServiceEntry(UUID entryId, String entryName, int entryFlags) {
        this.entryUuid = entryId;
        this.name = entryName;
        this.flags = entryFlags;
    }
    
    /**
     * Negating the reversed comparison gives ascending case-insensitive order, so "alpha" sorts
     * before "Beta".
     */
    @Override
	public final int compareTo(Object entry) {
		 return (((ServiceEntry) entry).name).compareToIgnoreCase(this.name) * -1;
	}
}
