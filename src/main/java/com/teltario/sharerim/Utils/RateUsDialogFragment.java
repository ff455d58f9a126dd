/*
 * Shows a rate-us dialog with a custom title and Cancel/Rate now buttons, and reports the user's
 * choice to the host activity through RateUsDialogListener. onAttach casts the activity into
 * listener. RateUsNowListener and RateUsLaterListener fill clickParams, log an analytics event and
 * call that listener. onDismiss also calls onRateDismissed after any button callback, so every
 * close of the dialog ends in onRateDismissed. show skips adding a duplicate when a fragment with
 * the tag is already present.
 */
package com.teltario.sharerim.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.sharerim.R;

import java.util.HashMap;

public final class RateUsDialogFragment extends DialogFragment {
	/**
	 * Rounds dp to pixels; 60 dp at density 1.5 gives (int)(90 + 0.5) = 90.
	 */
	private int dpToPx(final int dp) {
		final float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	public static RateUsDialogFragment newInstance() {
		return new RateUsDialogFragment();
	}

	RateUsDialogListener listener;
	/**
	 * Replaced on each button click by a new map holding one "Rate Now" entry of "true" or
	 * "false".
	 */
	HashMap<String, String> clickParams;

	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			listener = (RateUsDialogListener) activity;
		} catch (final ClassCastException e) {
			// Fails at attach time when the host activity does not implement RateUsDialogListener.
			throw new ClassCastException(activity.toString() + " must implement OnRecommandDialogFragmentListener");
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recommend_dialog, null);
		final TextView message = (TextView) view.findViewById(R.id.recommand_text);
		message.setMovementMethod(LinkMovementMethod.getInstance());

		// customize title of alert dialog
		final TextView titleView = new TextView(getActivity());
		// A fixed 60 dp height with vertical centering keeps the title text in a band of constant
		// height.
		titleView.setHeight(dpToPx(60));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setText(R.string.rate_us);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		titleView.setTextColor(Color.rgb(4, 4, 4));
		titleView.setPadding(dpToPx(13), 0, 0, 0);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ShareLinkAlertDialogTheme);
		builder.setView(view);
		builder.setCustomTitle(titleView);
		builder.setNegativeButton(android.R.string.cancel, new RateUsLaterListener(this));
		builder.setPositiveButton(R.string.rate_now, new RateUsNowListener(this));

		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Null if onAttach has not run yet.
		if (listener != null) {
			listener.onRateDismissed();
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		final Dialog dialog = getDialog();
		if (dialog != null) {
			// change the color of divider between title and content view
			final View dialogDividerView = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
			if (dialogDividerView != null) {
				dialogDividerView.setBackgroundColor(getResources().getColor(R.color.app_bg));
			}
		}
	}

	@Override
	public final void show(final FragmentManager manager, final String tag) {
		// Pending transactions are committed first so that a dialog from an earlier show call is
		// found by its tag and not shown twice.
		manager.executePendingTransactions();
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}
}
