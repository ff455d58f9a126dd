/*
 * Handles taps on the picker's list: a tapped directory is pushed onto the fragment's path stack
 * and loader 1 restarted so the list descends into it. On API 19 and 20, a folder inside the SD
 * root without media access instead opens a warning whose yes answer, through
 * CreateFolderClickListener, jumps to the SD card directory and whose no answer does nothing.
 */
package com.teltario.sharerim.Utils;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.teltario.sharerim.R;

import java.io.File;

final class FileItemClickListener implements AdapterView.OnItemClickListener {
    final CustomStorageDialogFragment fragment;

    private FileItemClickListener(CustomStorageDialogFragment customStorageDialogF) {
        this.fragment = customStorageDialogF;
    }

    /**
     * The byte parameter only tells this package-visible constructor apart from the private one it
     * delegates to.
     */
    FileItemClickListener(CustomStorageDialogFragment customStorageDialogF, byte b) {
        this(customStorageDialogF);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Nothing happens before the first load has set an adapter, or when getFile returns null.
        if (this.fragment.adapter != null) {
            File subFile = this.fragment.adapter.getFile(position);
            if (subFile != null) {
                SafStorageHelper safStorageHelper = SafStorageHelper.getInstance(this.fragment.getActivity());
                String subFilePath = subFile.getAbsolutePath();
                boolean accessFolder = false;
                if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 && safStorageHelper.isInsideSdRoot(subFilePath) && !safStorageHelper.hasAsusMediaAccess()) {
                    accessFolder = true;
                }
                if (accessFolder) {
                    // If a warning is already showing or the activity is finishing, the tap is
                    // dropped; the stored alertDialog is what blocks a second copy.
                    if (this.fragment.alertDialog == null || !this.fragment.alertDialog.isShowing()) {
                        if (!this.fragment.getActivity().isFinishing()) {
                            this.fragment.alertDialog =
                                    new AlertDialog.Builder(this.fragment.getActivity(), R.style.ShareLinkAlertDialogTheme)
                                            .setCancelable(true)
                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                            .setTitle(R.string.app_name)
                                            .setMessage(R.string.kitkat_storage_warning)
                                            .setPositiveButton(R.string.yes, new CreateFolderClickListener(this.fragment))
                                            .setNegativeButton(R.string.no, new NoOpClickListener(this.fragment))
                                            .create();
                            // Title views exist only after show, so recolouring follows it: the
                            // divider takes the app background colour and the title -16777216,
                            // opaque black.
                            this.fragment.alertDialog.show();
                            if (this.fragment.alertDialog != null) {
                                View divider = this.fragment.alertDialog.findViewById(this.fragment
                                        .getResources().getIdentifier("titleDivider", "id", "android"));
                                if (divider != null) {
                                    divider.setBackgroundColor(this.fragment.getResources().getColor(R.color.app_bg));
                                }
                                int id2 = this.fragment.getResources()
                                        .getIdentifier("android:id/alertTitle", null, null);
                                // getIdentifier gives 0 when the name does not resolve, and the
                                // title colour is then left alone.
                                if (id2 != 0) {
                                    ((TextView) this.fragment.alertDialog.findViewById(id2)).setTextColor(-16777216);
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                // Only directories are entered; tapping a file neither selects nor opens it.
                if (subFile.isDirectory()) {
                    subFilePath = subFile.getAbsolutePath();
                    this.fragment.pathStack.add(subFilePath);
                    this.fragment.getActivity().getSupportLoaderManager().restartLoader(1, null, this.fragment);
                }
            }
        }
    }
}
