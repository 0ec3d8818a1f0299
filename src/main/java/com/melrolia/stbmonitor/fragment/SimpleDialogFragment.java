/*
 * Builds an alert dialog from the strings and the Message stored in the fragment's argument
 * Bundle, and reports button presses back through that Message's target Handler. Create it with
 * newInstance so the Bundle is attached before onCreateDialog reads it; the title, the text and
 * each button appear only when their key holds a non-null string.
 */
package com.melrolia.stbmonitor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

public class SimpleDialogFragment extends DialogFragment {

	public static final String TEXT_KEY = "text";
	public static final String TITLE_KEY = "title";
	public static final String POSITIVE_BUTTON_STR_KEY = "positive_but_str";
	public static final String NEGATIVE_BUTTON_STR_KEY = "negative_but_str";
	public static final String MESSAGE_KEY = "message";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString(TITLE_KEY);
		String text = getArguments().getString(TEXT_KEY);
		String positive = getArguments().getString(POSITIVE_BUTTON_STR_KEY);
		String negative = getArguments().getString(NEGATIVE_BUTTON_STR_KEY);
		// Declared final so both click listeners can capture it; it must be present whenever
		// either button string is.
		final Message message = getArguments().getParcelable(
				MESSAGE_KEY);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (title != null)
			builder.setTitle(title);

		if (text != null)
			builder.setMessage(text);

		if (positive != null)
			builder.setPositiveButton(positive,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only the what code is sent, so the receiving Handler tells the two
							// buttons apart by POSITIVE_WHAT versus NEGATIVE_WHAT.
							message.getTarget()
									.sendEmptyMessage(MainFragment.DialogHandler.POSITIVE_WHAT);
						}
					});

		if (negative != null)
			builder.setNegativeButton(negative,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
							message.getTarget()
									.sendEmptyMessage(MainFragment.DialogHandler.NEGATIVE_WHAT);
						}
					});

		return builder.create();
	}

	static SimpleDialogFragment newInstance(Bundle b) {
		SimpleDialogFragment f = new SimpleDialogFragment();
		f.setArguments(b);
		return f;
	}
}
