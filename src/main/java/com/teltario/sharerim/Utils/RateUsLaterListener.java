/*
 * Handles Cancel on the rate-us dialog: it logs an analytics event with "Rate Now" set to "false",
 * then tells the host that the dialog was dismissed.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

import com.teltario.sharerim.GlobalVariable;

import java.util.HashMap;

final class RateUsLaterListener implements DialogInterface.OnClickListener {
	final RateUsDialogFragment fragment;

	RateUsLaterListener(final RateUsDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// A new map on each click replaces the fragment's previous parameters.
		fragment.clickParams = new HashMap<>();
		fragment.clickParams.put("Rate Now", "false");
		((GlobalVariable) fragment.getActivity().getApplicationContext()).logFlurryEventWithParams("Main - Click encourage us", fragment.clickParams);
		if (fragment.listener != null) {
			fragment.listener.onRateDismissed();
		}
	}
}
