/*
 * Shows a yes/no confirmation dialog and reports the user's choice to the hosting activity through
 * DialogListener. newInstance puts the title, body text and request id into the arguments bundle,
 * so they survive when the fragment is re-created. onCreateDialog reads them back and attaches
 * NegativeClickListener and PositiveClickListener; each passes requestId to the listener that
 * onAttach took from the activity. onDismiss notifies the same listener. show does not add the
 * dialog when a fragment with the same tag is already in the manager.
 */
package com.teltario.sharerim.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.sharerim.R;

public final class ChangeStorageDialogFragment extends DialogFragment {
	/**
	 * Passed to onPositive and onNegative. onCreateDialog reloads it from the ID argument, so a
	 * fragment restored by the system still reports the id given to newInstance.
	 */
	public int requestId;
	/**
	 * Package-private so the button click listeners can read it. It stays null until onAttach
	 * runs.
	 */
	DialogListener listener;

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 13 dp gives
	 * 19.5 + 0.5 = 20, and at 2.0 it gives 26.5, which truncates to 26.
	 */
	private int dpToPx(int dp) {
		float density = this.getResources().getDisplayMetrics().density;
		return (int) ((float) dp * density + 0.5F);
	}

	public static ChangeStorageDialogFragment newInstance(int requestId,
			String title, String data) {
		ChangeStorageDialogFragment pdlg = new ChangeStorageDialogFragment();
		pdlg.requestId = requestId;
		Bundle args = new Bundle();
		args.putString("TITLE", title);
		args.putString("DATA", data);
		args.putInt("ID", requestId);
		pdlg.setArguments(args);

		return pdlg;
	}

	public final void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement DialogListener. If it does not, attaching fails
			// with a ClassCastException whose message includes the activity's string.
			this.listener = (DialogListener) activity;
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	public final Dialog onCreateDialog(Bundle bundle) {
		String title = this.getArguments().getString("TITLE");
		String data = this.getArguments().getString("DATA");
		this.requestId = this.getArguments().getInt("ID");
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.changestorage_dialog, null);
		// The title view is built in code: 60 dp high with 13 dp of left padding. Gravity 16 is
		// Gravity.CENTER_VERTICAL, and size unit 2 is TypedValue.COMPLEX_UNIT_SP, so the title is
		// 25 sp.
		TextView textView = new TextView(this.getActivity());
		textView.setHeight(this.dpToPx(60));
		textView.setGravity(16);
		textView.setText(title);
		textView.setTextSize(2, 25.0F);
		textView.setTextColor(Color.rgb(4, 4, 4));
		textView.setPadding(this.dpToPx(13), 0, 0, 0);
		TextView content = (TextView) view.findViewById(R.id.tvContent);
		// If the inflated layout has no tvContent view, the body text is left unset instead of
		// throwing.
		if (content != null) {
			content.setText(data);
		}

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this.getActivity(), R.style.ShareLinkAlertDialogTheme);

		builder.setCustomTitle(textView);
		builder.setView(view);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setNegativeButton(R.string.no, new NegativeClickListener(this));
		builder.setPositiveButton(R.string.yes, new PositiveClickListener(this));
		AlertDialog dialog = builder.create();

		return dialog;
	}

	public final void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		if (this.listener != null) {
			this.listener.onDismissed();
		}

	}

	public final void onStart() {
		super.onStart();
		Dialog dialog = this.getDialog();
		if (dialog != null) {
			// The platform's title divider is looked up by name at run time. The null check skips
			// recoloring when no such view is found.
			int idTitleDivider = this.getResources().getIdentifier(
					"titleDivider", "id", "android");
			View viewTitleDivider = dialog.findViewById(idTitleDivider);
			if (viewTitleDivider != null) {
				viewTitleDivider.setBackgroundColor(this.getResources()
						.getColor(R.color.app_bg));
			}
		}

	}

	public final void show(FragmentManager manager, String tag) {

		// Runs queued transactions first, so a fragment added by an earlier show call is visible
		// to findFragmentByTag. Without this, two quick calls could both find no fragment and show
		// two dialogs.
		manager.executePendingTransactions();
		boolean notShown = manager.findFragmentByTag(tag) == null;

		if (notShown) {
			super.show(manager, tag);
		}
	}
}
