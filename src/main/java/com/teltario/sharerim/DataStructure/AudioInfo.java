package com.teltario.sharerim.DataStructure;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * One audio file of the audio list: its path and title, with the icon of the app that plays
 * audio as the row icon.
 */
public class AudioInfo extends AppInfo {
	private String path;
	private String title;

	public AudioInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("audio/*");
		ResolveInfo player = pm.resolveActivity(intent, 0);
		setAppIcon(player != null ? player.loadIcon(pm) : pm.getDefaultActivityIcon());
	}
	public void setPath(String path){
		this.path = path;
	}
	public String getPath(){
		return this.path;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public String getTitle(){
		return this.title;
	}
}
