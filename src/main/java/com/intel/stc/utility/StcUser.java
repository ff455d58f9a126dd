/*
 * Holds a user's UUID, name and flags, and orders users alphabetically by name, ignoring case.
 */
package com.intel.stc.utility;

import java.util.UUID;

public class StcUser implements Comparable {
	private UUID uuid;
	private String name;
	private int flags;
	
	public StcUser(UUID uuid_, String name_, int flags_) {
		this.uuid = uuid_;
		this.name = name_;
		this.flags = flags_;
	}
	
	@Override
	public int compareTo(Object another) {
		return compareByName((StcUser)another);
	}
	
	/**
	 * Negating the reversed comparison gives this-before-another order; for "alice" against "Bob"
	 * the result is negative, so alice sorts first.
	 */
	public int compareByName(StcUser another) {
		return another.getName().compareToIgnoreCase(this.name) * -1;
	}
	
	public String getName() {
	    return name;
	}
}
