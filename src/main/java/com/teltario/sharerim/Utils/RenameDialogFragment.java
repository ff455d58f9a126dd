/*
 * Shows a rename dialog whose single-line field starts with the name given to newInstance, trimmed
 * to 15 bytes. The host activity must implement RenameCallback: onAttach stores it in listener,
 * RenameConfirmListener passes it the typed name, and onDismiss tells it when the dialog closes.
 * ByteLengthFilter caps typing at 15 bytes, and UsernameWatcher enables OK only for a non-blank
 * name within that limit. show adds the fragment only when none is registered under the same tag.
 */
package com.teltario.sharerim.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.sharerim.R;

public final class RenameDialogFragment extends DialogFragment {
    RenameCallback listener;


    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel; at density
     * 1.5, dpToPx(60) is (int)(90.5) = 90.
     */
    private int dpToPx(final int dp) {
        final float scale = getResources().getDisplayMetrics().density;

        return (int) (dp * scale + 0.5f);
    }

    /**
     * The name travels in the arguments bundle under "mUserName", so it survives fragment
     * re-creation; onCreateDialog reads it back under the same key.
     */
    public static RenameDialogFragment newInstance(final String userName) {
        final RenameDialogFragment fragment = new RenameDialogFragment();
        final Bundle args = new Bundle();
        args.putString("mUserName", userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the keyboard to show when the dialog window takes focus; by this point
        // onCreateDialog has built the dialog, so getDialog() returns it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // An activity that does not implement RenameCallback makes attach fail with a
            // ClassCastException.
            listener = (RenameCallback) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final String mUserName = getArguments().getString("mUserName");
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_rename, null);
        final EditText mUsername = (EditText) v.findViewById(R.id.edittext_username);
        mUsername.setSingleLine();
        mUsername.setMaxWidth(160);

        // The filter's max of 15 matches the trim below and UsernameWatcher's check, so typing
        // cannot push the field past 15 bytes.
        mUsername.setFilters(new InputFilter[] { new ByteLengthFilter((byte) 0) });

        // trim the initial name to at most 15 bytes
        String showName = mUserName;
        // Drops one char at a time from the end until the default-charset bytes fit; a 9-char name
        // of 2-byte chars (18 bytes) loses two chars and ends at 7 chars, 14 bytes.
        if (showName.getBytes().length > 15) {
            while (showName.getBytes().length > 15) {
                showName = showName.substring(0, showName.length() - 1);
            }
        }

        mUsername.setBackgroundResource(R.drawable.custom_rename_dialog_shape);
        mUsername.setText(showName);
        // Puts the cursor after the last character.
        mUsername.setSelection(mUsername.getEditableText().length());

        mUsername.addTextChangedListener(new UsernameWatcher(this));

        // The same manager goes to both button listeners, each of which toggles the keyboard after
        // its click.
        final InputMethodManager inputMgr = (InputMethodManager) mUsername.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        final TextView title = new TextView(getActivity()); // dialog title
        title.setHeight(dpToPx(60));
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setText(R.string.rename);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        title.setTextColor(Color.rgb(4, 4, 4));
        title.setPadding(dpToPx(13), 0, 0, 0);

        // Of the two setView calls, the builder keeps the later one, the inflated layout v that
        // contains mUsername.
        return new AlertDialog.Builder(getActivity(), R.style.ShareLinkAlertDialogTheme)
            .setView(mUsername)
            .setCustomTitle(title)
            .setView(v)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setNegativeButton(android.R.string.cancel, new RenameCancelListener(this, inputMgr))
            .setPositiveButton(android.R.string.ok, new RenameConfirmListener(this, mUsername, inputMgr)).create();
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // color the title divider
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Looks up the platform's titleDivider view by name; when no such view is found, the
            // divider is left as it is.
            final View v = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
            if (v != null) {
                v.setBackgroundColor(getResources().getColor(R.color.app_bg));
            }
        }
    }

    @Override
    public final void show(final FragmentManager manager, final String tag) {
        // Running pending transactions first lets findFragmentByTag see a dialog whose show was
        // committed but not yet executed, so two quick calls add only one dialog.
        manager.executePendingTransactions();
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
