/*
 * Host callbacks for ChangeStorageDialogFragment. Each button passes back the dialog's requestId;
 * dismissal carries no id.
 */
package com.teltario.sharerim.Utils;

public interface DialogListener {
	public abstract void onPositive(int requestId);
	public abstract void onNegative(int requestId);
	public abstract void onDismissed();
}
