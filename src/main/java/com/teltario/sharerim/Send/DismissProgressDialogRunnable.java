/*
 * Dismisses the activity's timeout dialog fragment only when the fragment exists and its dialog is
 * present and showing, so a repeated or late run does nothing.
 */
package com.teltario.sharerim.Send;

final class DismissProgressDialogRunnable implements Runnable {
    private final SendActivity activity;

    DismissProgressDialogRunnable(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeoutDialogFragment != null
                && activity.timeoutDialogFragment.getDialog() != null
                && activity.timeoutDialogFragment.getDialog().isShowing()) {
            activity.timeoutDialogFragment.dismiss();
        }
    }
}
