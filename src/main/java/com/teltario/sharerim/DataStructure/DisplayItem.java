/*
 * Mutable holder of a name, label and icon, set and read through plain accessors; each field stays
 * null until its setter runs.
 */
package com.teltario.sharerim.DataStructure;

import android.graphics.drawable.Drawable;

public final class DisplayItem {
	
	private String name;
	private Drawable icon;
	private String label;
	
	public final void setIcon(final Drawable icon) {
		this.icon = icon;
	}
	
	public final void setLabel(final String label) {
		this.label = label;
	}
	
	public final void setName(final String name) {
		this.name = name;
	}
	
	public final Drawable getIcon() {
		return icon;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final String getName() {
		return name;
	}
}
