package com.teltario.sharerim.Browser;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses storage one folder at a time. pathStack works as a stack: its last entry is the folder
 * on screen, and every reload lists that entry.
 */
public class CustomFileBrowser extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<List<File>>, View.OnClickListener, AdapterView.OnItemClickListener
{
	private FileListAdapter adapter;
	// the basic interface between the Browser and the ListView to show files.
	private String initialPath;
	
	// stores current path showed in Browser window.
	// because the back event command(stack pop), so we use a stack to save path data.
	// use top of the stack is the current path.
	private ArrayList<String> pathStack;
	
	private final String TAG = "CustomFileBrowser";
	private TextView folderPathView;
	// shows current path, notice that the current path is at the top of stack(pathStack).
	private ListView listView;
	// shows file in path of top of stack.
	private ImageButton returnButton;
	// when click the button, browser will move pathStack one path back.
	private String removableRoot;
	// the path that sdcard which can be removed.
	
	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	// used to receive sdcard mounted & unmounted message.
	private BroadcastReceiver mediaReceiver = new MediaReceiver(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.individual_picker_file_listview);

		listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(android.R.id.empty));

		returnButton = (ImageButton) findViewById(R.id.returnbtn);
		returnButton.setOnClickListener(this);

		folderPathView = (TextView) findViewById(R.id.folderpath);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (null != actionBar)
		{
			actionBar.show();
			actionBar.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
			actionBar.setIcon(android.R.color.transparent);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		TextView titleTextView = (TextView) findViewById(R.id.textViewColorful);
		int offsetCompent = 0;
		// getIdentifier returns 0 when the platform lacks this attribute, and then only the action
		// bar height is used. Example: a 24px status bar plus a 56px action bar gives an 80px
		// title view.
		int resourceId = getResources().getIdentifier("windowTranslucentStatus", "attr", "android");
		boolean hasTranslucentStatusBar = resourceId != 0;
		if(hasTranslucentStatusBar)
		{
			resourceId = getResources().getIdentifier("status_bar_height",  "dimen", "android");
			if(resourceId > 0)
				offsetCompent = getResources().getDimensionPixelSize(resourceId);
		}
		
		// get padding
		TypedValue actionBarHeightTypedValue = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.actionBarSize, actionBarHeightTypedValue, true))
		{
			offsetCompent += TypedValue.complexToDimensionPixelSize( actionBarHeightTypedValue.data, getResources().getDisplayMetrics() );
		}
		titleTextView.setHeight(offsetCompent);
		titleTextView.setBackgroundColor(getResources().getColor(R.color.record_title_bg));
		
		// Mount and unmount broadcasts carry a file: data URI, so without the data scheme this
		// filter would match neither. The receiver is unregistered in onDestroy, and the two calls
		// must stay paired.
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addDataScheme("file");
		
		// save the receiver of sdcard broadcast.
		registerReceiver(mediaReceiver, mediaFilter);

		// building sdcard removable path.
		removableRoot = this.getApplicationInfo().dataDir + "/Removable";
	
		// get the source path  show on the browser.
		Intent garget = getIntent();
		initialPath = garget.getStringExtra("path");

		// With no "path" extra the stack starts at "/", which the loader treats as a root listing
		// the removable root and external storage.
		pathStack = new ArrayList<String>();
		// used to support the back to the top of browser. 
		if (null == initialPath) 
		{
			// add "/" to stack
			pathStack.add("/");
		} 
		else 
		{
			pathStack.add(initialPath);
		}
		
		// Loader id 1 serves every reload. onCreateLoader reads the top of pathStack, so the stack
		// must be filled before this call.
		getSupportLoaderManager().initLoader(1, null, this);
	}
	
	/**
	 * Swaps the loading indicator with the list's empty view. If the layout has no loading view,
	 * neither view changes.
	 */
	private void showLoading(boolean isLoading)
	{
		View emptyView = findViewById(android.R.id.empty);
		View loadingView = findViewById(R.id.loading);
		if (null == loadingView)
		{
			Log.e(TAG, "LoadingView is NULL");
			return;
		}
		loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Shortens a path for display only; loading always uses the full path. Any exception, as for a
	 * null path, returns the input unchanged.
	 */
	private String convertPath(String path)
	{
		try
		{
			String newPath = path;
			Log.d(TAG, "convertPath, path = " + path);
			// Example: with external storage at /storage/emulated/0, "/storage/emulated/0/DCIM" is
			// shown as "/sdcard/DCIM".
			if (path.startsWith(externalStoragePath))
			{
				newPath = path.replace(externalStoragePath, "/sdcard");
			}
			else if (path.startsWith(removableRoot))
			{
				newPath = path.replace(removableRoot, "/Removable");
			}
			else if (path.contains("MicroSD")) // for special micro sdcard path
			{
				// Keeps everything from "MicroSD" on, so "/mnt/x/MicroSD/a" is shown as
				// "/Removable/MicroSD/a".
				newPath = "/Removable/" + path.substring(path.indexOf("MicroSD"));
			}
			Log.d(TAG, "convertPath, newPath = " + newPath);
			return newPath;
		}
		catch (Exception e)
		{
			return path;
		}
	}
	
	@Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args)
    {
		this.showLoading(true);
		// showing loading bar.
		
		String targetPath = this.pathStack.get(this.pathStack.size() - 1);
		// A null top entry yields no loader at all.
		if (targetPath == null)
		{
			Log.e(TAG, "path is null, CreateLoader failed !!");
			return null;
		}
		return new FileListLoader(this.getApplicationContext(), targetPath);
    }
	
	@Override
	public void onDestroy()
	{
		this.adapter = null;
		this.pathStack = null; // easy to garbage collection cycle. 
		unregisterReceiver(mediaReceiver);
		// prevent the receiver garbage problem.
		super.onDestroy();
	}
	
	@Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data)
    {
		// use loader that cause UI changed.
		showLoading(false);

		adapter = new FileListAdapter(this.getApplicationContext());
		adapter.setFiles(data);
		// data is the list of files to show in the browser window.

		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);

		String targetPath = this.pathStack.get(this.pathStack.size() - 1);
		this.folderPathView.setText(convertPath(targetPath));
		// the folderPathView contain the target Path. 
		this.returnButton.setEnabled(!targetPath.equalsIgnoreCase(this.initialPath));
		// the return button is disabled while showing the initial path.
    }

	@Override
    public void onLoaderReset(Loader<List<File>> adapter)
    {
		if (null != this.adapter)
		{
			this.adapter.clear();
		}
		//if the file path is reset for some reason, then we clear the files in the adapter got from last Browsing path
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// adapter stays null until the first load finishes, so clicks before then do nothing.
		if (this.adapter != null)
		{
			File selected = this.adapter.getFile(position);
			if ( selected != null)
			{
				if (selected.isDirectory())
				{
					String clickPathAbsolutePath = selected.getAbsolutePath();
					// The push must come before the reload, since onCreateLoader lists whatever is
					// on top.
					this.pathStack.add(clickPathAbsolutePath);
					this.getSupportLoaderManager().restartLoader(1, null, this);
					//when user click an item in the FileBrowsing window & the filepath is a Directory path, we concatenate this new path into the pathstack 
				}
				else
				{
					// Files open in another app, using a MIME type guessed from the file name.
					Intent intent=new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(selected), FileUtils.getMimeTypeByName(selected.getPath()));
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						Log.e(TAG, "no activity can open " + selected.getPath());
					}
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Back first moves up the path stack. Only when goBack has nothing to pop does the activity
	 * handle the key itself.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (goBack())
			{
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onSupportNavigateUp() 
	{
		// Up always closes the browser, whatever the stack depth.
		finish();
		return super.onSupportNavigateUp();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.returnbtn:
			goBack();
			// two ways to trigger the goback event, onClick and onKeyDown
			break;
		}
	}
	
	/**
	 * Pops one level and reloads the new top. The last entry is never popped, so the listing
	 * always has a folder; false is returned there so Back can close the activity.
	 */
	private boolean goBack() 
	{
		try
		{
			if (1 != this.pathStack.size())
			{
				this.pathStack.remove(this.pathStack.size() - 1);
				if (0 != this.pathStack.size())
					this.getSupportLoaderManager().restartLoader(1, null, this);
				return true;
			}
			return false;
		} 
		catch(Exception e)
		{
			// Any exception, such as after onDestroy has cleared pathStack, counts as nothing to
			// pop.
			return false;
		}
	}
}
