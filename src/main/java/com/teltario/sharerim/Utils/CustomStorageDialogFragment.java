/*
 * Shows a folder-picker dialog that browses storage one directory at a time and hands the chosen
 * folder to the hosting activity. A path stack holds the browsed folders with "/" at the bottom;
 * its last entry is the folder on screen. Item clicks push a folder, the return button and back
 * key pop one through goBack, and each change restarts loader 1, whose onCreateLoader builds a
 * FilePickerLoader for the top path and whose onLoadFinished refreshes the list, path label and
 * buttons. The stack survives recreation through the saved-instance bundle and is dropped on
 * dismiss. The host activity must implement FolderPickListener to receive the chosen path and the
 * dismiss event.
 */
package com.teltario.sharerim.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CustomStorageDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks {
    /**
     * Read once when the class loads; convertPath shows paths under it as /sdcard.
     */
    private static final String sdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Static and set in onActivityCreated from the app data directory; until then it is null, and
     * convertPath falls into its catch for paths outside the external root.
     */
    private static String removableRootPath;
    /**
     * Replaced on every finished load; FileItemClickListener reads tapped entries from it by
     * position.
     */
    StorageListAdapter adapter;
    /**
     * The storage warning dialog; kept so another tap does not open a second copy while one is
     * showing, and cleared on dismiss.
     */
    AlertDialog alertDialog;
    FolderPickListener listener;
    /**
     * Folders from root to current; the last element is the one listed, displayed and reported on
     * confirm.
     */
    ArrayList<String> pathStack;
    private View loadingView;
    private ListView listView;
    private TextView pathTextView;
    private ImageButton returnButton;

    /**
     * Builds the label shown above the list: the external root prefix becomes /sdcard, the app's
     * Removable directory becomes /Removable, and any other path containing MicroSD is cut to
     * start there. With an external root of /storage/emulated/0, /storage/emulated/0/DCIM becomes
     * /sdcard/DCIM, and /mnt/x/MicroSD/Music becomes /Removable/MicroSD/Music. Any exception
     * returns the path unchanged.
     */
    public static String convertPath(final String aPath){
        String newPath = aPath;
        try{
            Log.d("CustomStorageDialogF", "convertPath, path = " + aPath);
            if(aPath.startsWith(sdcardRootPath)){
                newPath = aPath.replace(sdcardRootPath, "/sdcard");
            }else if(aPath.startsWith(removableRootPath)){
                newPath = aPath.replace(removableRootPath, "/Removable");
            }else if(aPath.contains("MicroSD")){
                newPath = "/Removable/" + aPath.substring(aPath.indexOf("MicroSD"));
            }
            Log.d("CustomStorageDialogF", "convertPath, newPath = " + newPath);
            return newPath;
        }catch (Exception tr){
            return newPath;
        }
    }

    /**
     * Visibility 0 is VISIBLE and 8 is GONE; before onCreateDialog has found the view, the call
     * only logs.
     */
    private void setLoadingVisible(final boolean visible) {
        if (this.loadingView == null) {
            Log.e("CustomStorageDialogF", "LoadingView is NULL");
        } else {
            this.loadingView.setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * Button -1 is DialogInterface.BUTTON_POSITIVE, so this toggles OK; it needs the AlertDialog
     * built in onCreateDialog.
     */
    private void setConfirmEnabled(final boolean enable) {
        ((AlertDialog) getDialog()).getButton(-1).setEnabled(enable);
    }

    /**
     * The flag goes into the arguments bundle because arguments, unlike fields, survive fragment
     * recreation.
     */
    public static CustomStorageDialogFragment newInstance(final Boolean mPreferSD) {
        final CustomStorageDialogFragment storageDialogF = new CustomStorageDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("mPreferSD", mPreferSD);
        storageDialogF.setArguments(bundle);
        return storageDialogF;
    }

    /**
     * Pops the current folder and reloads its parent, returning true; with only the root left it
     * returns false so the back key falls through to closing the dialog. For ["/", "/storage"] the
     * pop leaves ["/"], loader 1 restarts for "/" and true is returned. Any exception, such as
     * after onDismiss nulled the stack, also yields false.
     */
    public final boolean goBack() {
        boolean result = true;
        try {
            if (1 != this.pathStack.size()) {
                this.pathStack.remove(this.pathStack.size() - 1);
                if (this.pathStack.size() != 0) {
                    getActivity().getSupportLoaderManager().restartLoader(1, null, this);
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the stack saved by onSaveInstanceState under the same key; a value of the wrong
        // type is logged and a fresh stack used instead.
        if (savedInstanceState != null) {
            try {
                this.pathStack = (ArrayList<String>) savedInstanceState.getSerializable("save.data.paths");
            }catch (ClassCastException cce){
                cce.printStackTrace();
            }
        }
        // A new picker starts with "/" as its only entry, which goBack and onLoadFinished treat as
        // the root.
        if (this.pathStack == null) {
            this.pathStack = new ArrayList();
            this.pathStack.add("/");
        }
        // With outside touches ignored, the dialog is left only through its buttons or the back
        // key at the root.
        getDialog().setCanceledOnTouchOutside(false);
        // Must be set before the first load finishes, since onLoadFinished passes the path through
        // convertPath.
        removableRootPath = getActivity().getApplicationInfo().dataDir + "/Removable";
        // initLoader reuses an existing loader 1 in the activity's loader manager, otherwise it
        // creates one through onCreateLoader.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement FolderPickListener makes attach fail with a
            // ClassCastException.
            this.listener = (FolderPickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Log.d("CustomStorageDialogF", "onCreateDialog()");
        // Views are kept in fields because the loader callbacks update them later; a folder with
        // no entries shows the layout's empty view.
        final View fileFragmentV = getActivity().getLayoutInflater().inflate(R.layout.customstorage_dialog, null);
        this.loadingView = fileFragmentV.findViewById(R.id.loading);
        this.listView = (ListView) fileFragmentV.findViewById(R.id.listview);
        this.listView.setEmptyView(fileFragmentV.findViewById(android.R.id.empty));
        this.pathTextView = (TextView) fileFragmentV.findViewById(R.id.folderpath);
        this.returnButton = (ImageButton) fileFragmentV.findViewById(R.id.returnbtn);
        this.returnButton.setOnClickListener(new BackButtonListener(this));
        TextView selectionPath = new TextView(getActivity());
        // Gravity 17 is CENTER and size unit 2 is SP, giving a centred 25sp title.
        selectionPath.setGravity(17);
        selectionPath.setText(R.string.menu_defaultstorage);
        selectionPath.setTextSize(2, 25.0f);
        selectionPath.setTextColor(Color.rgb(4, 4, 4));
        dialog = new AlertDialog.Builder(getActivity(), R.style.ShareLinkAlertDialogTheme)
                .setCustomTitle(selectionPath)
                .setView(fileFragmentV)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setOnKeyListener(new BackKeyListener(this))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                .setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
                .create();
        return dialog;
    }

    @Override
    public final Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // Stays visible until onLoadFinished hides it.
        setLoadingVisible(true);
        Loader<List<File>> loader = null;
        // Pushing a path before restarting the loader is what selects the folder listed here.
        String path = this.pathStack.get(this.pathStack.size() - 1);
        if (path == null) {
            Log.e("CustomStorageDialogF", "path is null, CreateLoader failed !!");
        } else {
            // The application context is passed as the loader context because FilePickerLoader
            // casts it to GlobalVariable to list files.
            loader = new FilePickerLoader(getActivity(), getActivity().getApplicationContext(), path);
        }
        return loader;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Nulls the stack so a later goBack fails into its catch, destroys loader 1 so the next
        // picker loads afresh instead of reusing old results, then notifies the listener.
        Log.d("CustomStorageDialogF", "onDismiss()");
        super.onDismiss(dialog);
        this.alertDialog = null;
        this.pathStack = null;
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().destroyLoader(1);
        }
        if (this.listener != null) {
            this.listener.onDialogDismissed();
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        List files = (List) data;
        setLoadingVisible(false);
        // A new adapter is built for every result rather than updating the old one.
        this.adapter = new StorageListAdapter(getActivity().getApplicationContext());
        this.adapter.setFiles(files);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new FileItemClickListener(this, (byte) 0));
        String path = this.pathStack.get(this.pathStack.size() - 1);
        this.pathTextView.setText(convertPath(path));
        // The return button is disabled while the current folder is "/".
        this.returnButton.setEnabled(!path.equalsIgnoreCase("/"));
        // OK stays disabled at the root (stack size 1) and for a folder whose path ends in
        // Removable, so neither can be chosen; any other folder enables it.
        if (1 == this.pathStack.size()) {
            setConfirmEnabled(false);
        } else if (this.pathStack.get(this.pathStack.size() - 1).endsWith("Removable")) {
            setConfirmEnabled(false);
        } else {
            setConfirmEnabled(true);
        }
        // The window is sized after each load to 9/10 of the screen height and 97/100 of its width
        // with integer division, so 1920 by 1080 pixels gives 1728 by 1047, centred by gravity 17
        // with a 0.6 dim.
        WindowManager wm = (WindowManager) getActivity().getSystemService("window");
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;
        params.height = (dm.heightPixels * 9) / 10;
        params.width = (dm.widthPixels * 97) / 100;
        window.setGravity(17);
        window.setAttributes(params);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // The adapter is null until the first load finishes.
        if (this.adapter != null) {
            this.adapter.clear();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("save.data.paths", this.pathStack);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The title divider is looked up by its framework resource name; when no view is
            // found, the colour step is skipped.
            View divider = (View) dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
            if (!(divider == null)) {
                divider.setBackgroundColor(getResources().getColor(R.color.app_bg));
            }
        }
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // Running pending transactions first lets findFragmentByTag see a dialog committed just
        // before, so quick repeated calls add only one fragment with this tag.
        manager.executePendingTransactions();
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
