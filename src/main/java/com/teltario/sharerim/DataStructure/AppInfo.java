/*
 * Holds the data for one app entry: a label string, an icon Drawable, an Intent and a package
 * name. Each setter stores the reference it is given and the matching getter returns it unchanged,
 * with no checks.
 */
package com.teltario.sharerim.DataStructure;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppInfo {
	private String appLabel;
	private Drawable appIcon;
	private Intent intent;
	private String pkgName;
	public void setAppLabel(String appName){
		this.appLabel = appName;
	}
	public String getAppLabel(){
		return this.appLabel;
	}
	public void setAppIcon(Drawable appIcon){
		this.appIcon = appIcon;
	}
	
	public Drawable getAppIcon() {
		return appIcon;
	}
	public void setIntent(Intent intent){
		this.intent = intent;
	}
	public Intent getIntent(){
		return this.intent;
	}
	public void setPkgName(String pkgName){
		this.pkgName = pkgName;
	}
	
	public String getPkgName(){
		return this.pkgName;
	}
}
