/*
 * Shows an alert that cannot be cancelled, saying whether Stability Monitor is now on or off, with
 * one OK button that only dismisses it. newInstance stores the title and the state in the fragment
 * arguments. onCreateDialog reads them back from there, so the message is still correct when the
 * fragment is recreated from its arguments.
 */
package com.melrolia.stbmonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public class ConfirmDialog extends DialogFragment {
	boolean onOff;

	public static ConfirmDialog newInstance(String title, CompoundButton cb,
			boolean onOff) {
		ConfirmDialog frag = new ConfirmDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putBoolean("onOff", onOff);
		frag.setArguments(args);
		frag.setOnOff(onOff);
		return frag;
	}

	private void setOnOff(boolean onOff) {
		this.onOff = onOff;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString("title");
		// The bundle value wins; the field set by setOnOff is used only when the arguments lack
		// "onOff".
		onOff = getArguments().getBoolean("onOff", onOff);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// For onOff true the message reads "Stability Monitor is On !!!". setCancelable(false)
		// ignores the back key, so OK is the way out.
		builder.setIcon(R.drawable.ic_launcher).setTitle(title)
				.setMessage(
						"Stability Monitor is " + (onOff ? "On" : "Off")
								+ " !!!").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// This also ignores touches outside the dialog, so only the OK button closes it.
		getDialog().setCanceledOnTouchOutside(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
