/*
 * Handles Rate now on the rate-us dialog: it logs the same analytics event as Cancel but with
 * "Rate Now" set to "true", then calls onRateNowClicked.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

import com.teltario.sharerim.GlobalVariable;

import java.util.HashMap;

final class RateUsNowListener implements DialogInterface.OnClickListener {
	final RateUsDialogFragment fragment;

	RateUsNowListener(final RateUsDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		fragment.clickParams = new HashMap<>();
		fragment.clickParams.put("Rate Now", "true");
		((GlobalVariable) fragment.getActivity().getApplicationContext()).logFlurryEventWithParams("Main - Click encourage us", fragment.clickParams);
		// The fragment's onDismiss then adds an onRateDismissed call for this same click.
		if (fragment.listener != null) {
			fragment.listener.onRateNowClicked();
		}
	}
}
