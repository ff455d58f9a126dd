/*
 * Callbacks a changelog dialog reports to its host: accept, reject, link click and close.
 */
package com.teltario.sharerim.Utils;

public abstract interface ChangelogListener {

	public void onAccept();
	public void onReject();
    public void onLinkClicked();
    public void onClose();
}
