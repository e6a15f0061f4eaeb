/*
 * Stand-in for Google Play services (which can't run here): a dialog fragment that shows an
 * error dialog.
 */
package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SupportErrorDialogFragment extends DialogFragment {
	private Dialog dialog;

	public static SupportErrorDialogFragment newInstance(Dialog dialog) {
		SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
		fragment.dialog = dialog;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog != null ? dialog : super.onCreateDialog(savedInstanceState);
	}
}
