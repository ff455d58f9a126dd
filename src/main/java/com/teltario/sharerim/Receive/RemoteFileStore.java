package com.teltario.sharerim.Receive;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.sharerim.Utils.FileUtils;
import com.lenovo.channel.IRemoteFileStore;
import com.lenovo.content.base.ContentType;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Implementation of IRemoteFileStore.
 * Provide the access to the external storage.
 */
public class RemoteFileStore implements IRemoteFileStore {

	private final static String TAG = "RemoteFileStore";

	private final static String DIR_EXTERNAL_APP_ROOT = "ShareLink/";
	private final static String DIR_EXTERNAL_THUMBNAIL = ".thumbnails/";
	private final static String DIR_EXTERNAL_APP = "apps/";
	private final static String DIR_EXTERNAL_FILE = "files/";
	private final static String DIR_EXTERNAL_TEMP = ".tmp/";

	private File mExternalAppRootDir;
	private File mExternalThumbnailDir;
	private File mExternalTempDir;

	private File mSdcardRootDir;

	public RemoteFileStore(Context context) {
		initAppDirs();
	}

	@Override
	public File getExternalStorage() {
		// Use the external storage directory reported by Environment
		mSdcardRootDir = Environment.getExternalStorageDirectory();
		return mSdcardRootDir;
	}

	@Override
	public File getExternalTempDir() {
		if (!mExternalTempDir.exists()) {
			mExternalTempDir.mkdir();
		}
		return mExternalTempDir;
	}

	/**
	 * Get a temporary file.
	 * if the filename is empty, a temp file will use a random name.
	 * @param suggestedFileName
	 * @return
	 */
	@Override
	public File createTempFileName(String suggestedFileName) {
		String tempFileName = TextUtils.isEmpty(suggestedFileName)
				? suggestedFileName : new File(suggestedFileName).getName();
		if( TextUtils.isEmpty(tempFileName) || ".".equals(tempFileName)
				|| "..".equals(tempFileName)) {
			tempFileName = UUID.randomUUID().toString() + ".tmp";
		}
		return new File(getExternalTempDir(), tempFileName);
	}

	/**
	 * @param type Item type, APP items go to the apps dir, others to the files dir
	 * @param fileName The name of the remote file
	 */
	@Override
	public File getRemoteItemDir(ContentType type, String fileName) {
		return getRemoteItemDir(type, null, fileName);
	}

	/**
	 * There are 2 categories to the files: APP and others.
	 * @param type Item type, APP items go to the apps dir, others to the files dir
	 * @param parentPath not used
	 * @param fileName The name of the remote file
	 */
	@Override
	public File getRemoteItemDir(ContentType type, String parentPath, String fileName) {
		File file;
		String typeDirName;

		// check type
		switch(type) {
		case APP:
			typeDirName = DIR_EXTERNAL_APP;
			break;
		default:
			typeDirName = DIR_EXTERNAL_FILE;
			break;
		}
		file = new File(mExternalAppRootDir, typeDirName);

		return file;
	}

	/**
	 * Get the thumbnail dir
	 */
	@Override
	public File getThumbnailDir() {
		if (!mExternalThumbnailDir.exists()) {
			mExternalThumbnailDir.mkdir();
		}
		return mExternalThumbnailDir;
	}

	/**
	 * Get the file path of the file thumbnail.
	 * If have not received the thumbnail yet, the thumbnail should not exists
	 */
	@Override
	public File getRemoteItemThumbnail(String deviceId, ContentType itemType, String itemId) {
		String thumbnailFileName;
		try {
			thumbnailFileName = deviceId + "_" + URLEncoder.encode(itemId, "UTF-8")
					+ "_" + itemType.name();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
			return null;
		}
		File thumbnailFile = new File(getThumbnailDir(), thumbnailFileName);
		return thumbnailFile;
	}

	/**
	 * Do the garbage collection.
	 * Delete temp files which are not deleted by mistake.
	 */
	private  void gc() {
		FileUtils.removeFolderDescents(getExternalTempDir());
	}

	/**
	 * Create the directories we need.
	 */
	private void initAppDirs() {
		// Create ShareLink dir for external storage
		mExternalAppRootDir = new File(getExternalStorage(), DIR_EXTERNAL_APP_ROOT);
		if(!mExternalAppRootDir.exists()) {
			mExternalAppRootDir.mkdirs();
		}

		// Create .tmp dir for RemoteFile transfer
		mExternalTempDir = new File(mExternalAppRootDir, DIR_EXTERNAL_TEMP);
		if(!mExternalTempDir.exists()) {
			mExternalTempDir.mkdirs();
		}
		try{
			File nomediaFile = new File(mExternalTempDir,".nomedia");
			if(!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}
		} catch( IOException ioe) {

		}


		// Create .thumbnail dir for RemoteFile thumbnail
		mExternalThumbnailDir = new File(mExternalAppRootDir, DIR_EXTERNAL_THUMBNAIL);
		if(!mExternalThumbnailDir.exists()) {
			mExternalThumbnailDir.mkdirs();
		}
		try{
			File nomediaFile = new File(mExternalThumbnailDir,".nomedia");
			if(!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}
		} catch( IOException ioe) {

		}

		// Create directory to receive apps
		File appAppDir = new File(mExternalAppRootDir, DIR_EXTERNAL_APP);
		if (!appAppDir.exists()) {
			appAppDir.mkdirs();
		}

		File appFileDir = new File(mExternalAppRootDir, DIR_EXTERNAL_FILE);
		if (!appFileDir.exists()) {
			appFileDir.mkdirs();
		}

		//do garbage collection
		gc();
	}
}
