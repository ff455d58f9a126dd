/*
 * Dialog button handler with an empty body, so pressing the button has no effect beyond the
 * dialog's own handling.
 */
package com.teltario.sharerim;

import android.content.DialogInterface;

final class NoOpClickListener implements android.content.DialogInterface.OnClickListener
{
	final GlobalVariable app;
	NoOpClickListener(GlobalVariable globalvariable)
	{
		this.app = globalvariable;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}

}
