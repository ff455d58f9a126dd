/*
 * Builds a confirmation dialog that promotes invites, with a custom title view, a message whose
 * links can be clicked, and Cancel/OK buttons. onAttach casts the host activity to
 * OnInvitePromoteDialogFragmentListener and keeps it in listener. InvitePromoteConfirmListener
 * reads that field when OK is pressed, while InvitePromoteCancelListener ignores it. onStart
 * recolors the platform title divider once the dialog exists. show refuses to add a second copy
 * while a fragment with the same tag is already registered.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.sharerim.R;

public final class InvitePromoteDialogFragment extends DialogFragment {
    public static InvitePromoteDialogFragment newInstance() {
        return new InvitePromoteDialogFragment();
    }

    /**
     * Package-private so the button listener classes can read it; assigned only in onAttach.
     */
    OnInvitePromoteDialogFragmentListener listener;

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnInvitePromoteDialogFragmentListener) activity;
        } catch (final ClassCastException e) {
            // Rethrows with the activity's description, so a host that does not implement the
            // interface fails at attach time rather than later when a button is pressed.
            throw new ClassCastException(activity.toString()
                    + " must implement OnInvitePromoteDialogFragmentListener");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.recommend_dialog, null);
        final TextView message = (TextView) view
                .findViewById(R.id.recommand_text);
        // LinkMovementMethod lets link spans in the message text react to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(R.string.invite_promote);
        // customize title of alert dialog
        final TextView titleView = new TextView(getActivity());
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setText(R.string.inviteContentTitle);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        titleView.setTextColor(Color.rgb(4, 4, 4));
        // Converts 13 dp to pixels rounded to nearest; at density 1.5 this is (int)(19.5 + 0.5) =
        // 20.
        final int marginLeft = (int) (13 * getResources().getDisplayMetrics().density + 0.5f);
        titleView.setPadding(marginLeft, 0, 0, 0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.ShareLinkAlertDialogTheme);
        builder.setView(view);
        builder.setCustomTitle(titleView);
        builder.setNegativeButton(android.R.string.cancel,
                new InvitePromoteCancelListener(this));
        builder.setPositiveButton(R.string.ok, new InvitePromoteConfirmListener(this));

        final Dialog dialog = builder.create();
        // Only outside touches are blocked; the buttons still close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public final void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // change the color of divider between title and content view
            final View dialogDividerView = dialog
                    .findViewById(getResources().getIdentifier("titleDivider",
                            "id", "android"));
            // The divider is looked up by its framework name at runtime, and this check leaves
            // dialogs without such a view untouched.
            if (dialogDividerView != null) {
                dialogDividerView.setBackgroundColor(getResources().getColor(
                        R.color.app_bg));
            }
        }
    }

    @Override
    public final void show(final FragmentManager manager, final String tag) {
        // Flushing pending transactions first lets findFragmentByTag see a dialog added by an
        // earlier show call that has not yet been committed, so two quick calls open one dialog.
        manager.executePendingTransactions();
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
