/*
 * Runs on a background thread to list installed apps for the APK picker. It sorts the installed
 * applications by display name and skips system apps. For each remaining app it builds a
 * DisplayItem and adds the package to the fragment's allPackages, plus a SelectedItemInfo to
 * selectedItemInfos when the APK file is readable. After each app it posts message 1 with a copy
 * of the items so far, then message 2 at the end; UpdateHandler handles both.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.DisplayItem;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AppLoadTask implements Runnable {
	final ApkPickerFragment owner;
	/**
	 * Checked once at the start of run; if either referent has been collected, nothing is loaded
	 * and no message is sent.
	 */
	WeakReference<ApkPickerFragment> fragmentRef;
	WeakReference<Handler> handlerRef;
	List<DisplayItem> appItems;
	
	public AppLoadTask(ApkPickerFragment apkPickerAdapter,
			ApkPickerFragment f, Handler h) {

		this.owner = apkPickerAdapter;
		this.fragmentRef = new WeakReference<ApkPickerFragment>(f);
		this.handlerRef = new WeakReference<Handler>(h);
		appItems = new ArrayList<DisplayItem>();
	}

	public final void run() {
		if (fragmentRef == null || handlerRef == null)
			return;

		ApkPickerFragment fragment = fragmentRef.get();
		Handler handler = handlerRef.get();

		if (fragment == null || handler == null)
			return;

		PackageManager pm = fragment.mContext.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ApplicationInfo> result = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
        // sort by display name
        Collections.sort(result, new ApplicationInfo.DisplayNameComparator(pm));
        
		if (appItems != null) {
			appItems.clear();

			for (ApplicationInfo app : result) {
				// An app whose flags include the FLAG_SYSTEM bit is left out entirely, both from
				// the list and from allPackages.
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
					continue;

				String pkg = app.packageName;
				
				String filename = String.valueOf(app.loadLabel(pm));
				Drawable icon = app.loadIcon(pm);
				
				DisplayItem info = new DisplayItem();
				info.setName(filename);
				// The label carries the package name, which the adapter and fragment use as the
				// selection key.
				info.setLabel(pkg);
				info.setIcon(icon);

				appItems.add(info);
				// Added from this thread while the main thread may iterate; the copy-on-write list
				// permits that.
				owner.allPackages.add(pkg);
				
				try {
		            PackageManager pm1 = fragment.mContext.getPackageManager();
		            PackageInfo packageInfo = pm1.getPackageInfo(pkg, 0);
		            String sourceDir = packageInfo.applicationInfo.sourceDir;
		            File file = new File(sourceDir);
		            if (file.canRead()) {
		            	SelectedItemInfo selectedItem = new SelectedItemInfo(ConstantValue.ContentType.TYPE_APK, 
		            			40, icon, pkg, filename, Uri.fromFile(file), null);
		            	owner.selectedItemInfos.add(selectedItem);
		            }
		        } catch (PackageManager.NameNotFoundException e) {
	               e.printStackTrace();
		        }

				// One message per app, each carrying a fresh copy of all items so far: three apps
				// produce lists of sizes 1, 2 and 3. Copying keeps the handler's list independent
				// of later adds here.
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = new ArrayList<DisplayItem>(appItems);
				handler.sendMessage(msg);
			}
		}
		// Sent even when no apps were found, so the handler still refreshes the list and the menu.
		handler.sendEmptyMessage(2);
	}
}
