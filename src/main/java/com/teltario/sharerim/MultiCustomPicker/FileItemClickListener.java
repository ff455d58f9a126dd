/*
 * Handles a tap on a file-list row. A tapped folder that is already selected is deselected, and
 * the host and select state are updated. An unselected folder is opened by pushing its path and
 * restarting loader 1. A tapped file flips its visible row's checkbox.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MySpinnerAdapter.SelectState;

import java.io.File;

final class FileItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final FilePickerFragment fragment;
	FileItemClickListener(FilePickerFragment fragment)
	{
		this.fragment = fragment;
	}
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(fragment.fileAdapter != null)
		{
			File file = fragment.fileAdapter.getFile(position);
			if (file == null) return ;
			if(file.isDirectory())
			{
				// Tapping a folder never selects it: a selected folder is deselected and any other
				// folder is opened.
				if(fragment.fileAdapter.isSelected(Uri.fromFile(file)))
				{
					fragment.selectedUris.remove(Uri.fromFile(file));
					fragment.itemSelectedListener.onSelectionChanged(
							new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER, 0, null, null, file.getName(), Uri.fromFile(file), null), false);
					fragment.fileAdapter.setSelectedUris(fragment.selectedUris);
					fragment.fileAdapter.notifyDataSetChanged();
					SelectState sState = fragment.fileAdapter.hasAllSelected(fragment.fileUris) ? SelectState.STATE_SELECT_ALL : SelectState.STATE_SELECT_ANY;
					fragment.updateSelectState(sState, fragment.countSelected(), 4);
				}
				else
				{
					String path = file.getAbsolutePath();
					// The path must be pushed before restartLoader, because onCreateLoader lists
					// the top entry of pathStack.
					fragment.pathStack.add(path);
					fragment.getActivity().getSupportLoaderManager().restartLoader(1, null, fragment);
				}
			} else {
				try
				{
					View viewChild = null;
					if(fragment.listView != null)
					{
						// getChildAt takes an index among visible rows, so position 12 with 10 as
						// first visible gives child 2. A row scrolled off screen yields null, and
						// the resulting NullPointerException is caught and logged.
						viewChild = fragment.listView.getChildAt(position - fragment.listView.getFirstVisiblePosition());
					}
					
					try
					{
						CheckBox checkBox = (CheckBox)viewChild.findViewById(R.id.checkbox);
						checkBox.setChecked(!checkBox.isChecked());
					}
					catch(NullPointerException e)
					{
						e.printStackTrace();
					}
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
