/*
 * Shows a modal confirmation dialog built by ERDialogBuilder from resource ids and an optional
 * message string kept in the fragment's arguments, and reports button clicks to a listener along
 * with the fragment's tag. Both newInstance overloads fill the arguments bundle and store the
 * listener in a static field shared by every instance, so the latest newInstance call decides
 * which listener later clicks reach. onCreateDialog reads the bundle back and skips each part
 * whose id is below 0x1000000, including keys that were never stored, which Bundle.getInt returns
 * as 0. onStart then tints both buttons with the theme color.
 */
package com.renromex.eventcalendar.chart;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

public class ConfirmDialogFragment extends DialogFragment {

	/**
	 * Takes the message as a resource id and stores no DIALOG_MESSAGE string, so onCreateDialog
	 * reads a null message and falls back to this id.
	 */
	public static ConfirmDialogFragment newInstance(int titleResId, int subTitleResId, int messageResId, OnDialogActionListener listener, int positiveBtnResId, int negativeBtnResId, int iconResId) {
		
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		// The listener is assigned to the class, not to frag, so it replaces the listener of any
		// dialog created earlier.
		ConfirmDialogFragment.listener = listener;

		Bundle args = new Bundle();
		
		args.putInt("DIALOG_TITLE_RES_ID", titleResId);
		args.putInt("DIALOG_SUB_TITLE_RES_ID", subTitleResId);
		args.putInt("DIALOG_MESSAGE_RES_ID", messageResId);
		args.putInt("DIALOG_POSITIVE_BTN_RES_ID", positiveBtnResId);
		args.putInt("DIALOG_NEGATIVE_BTN_RES_ID", negativeBtnResId);
		args.putInt("DIALOG_ICON_RES_ID", iconResId);

		frag.setArguments(args);
		
		return frag;
	}
	
	/**
	 * Takes the message as text and stores no DIALOG_MESSAGE_RES_ID, which then reads back as 0,
	 * so only the string can be shown.
	 */
	public static ConfirmDialogFragment newInstance(int titleResId, int subTitleResId, String message, OnDialogActionListener listener, int positiveBtnResId, int negativeBtnResId, int iconResId) {
		
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		ConfirmDialogFragment.listener = listener;
		
		Bundle args = new Bundle();

		args.putInt("DIALOG_TITLE_RES_ID", titleResId);
		args.putInt("DIALOG_SUB_TITLE_RES_ID", subTitleResId);
		args.putString("DIALOG_MESSAGE", message);
		args.putInt("DIALOG_POSITIVE_BTN_RES_ID", positiveBtnResId);
		args.putInt("DIALOG_NEGATIVE_BTN_RES_ID", negativeBtnResId);
		args.putInt("DIALOG_ICON_RES_ID", iconResId);

		frag.setArguments(args);
		
		return frag;
	}

	public static interface OnDialogActionListener {
		
		void onPositiveClick(String tag);
		void onNegativeClick(String tag);
	}
	
	private static OnDialogActionListener listener = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int titleResId = getArguments().getInt("DIALOG_TITLE_RES_ID");
		int subTitleResId = getArguments().getInt("DIALOG_SUB_TITLE_RES_ID");
		int messageResId = getArguments().getInt("DIALOG_MESSAGE_RES_ID");
		String message = getArguments().getString("DIALOG_MESSAGE");
		
		int positiveBtnResId = getArguments().getInt("DIALOG_POSITIVE_BTN_RES_ID");
		int negativeBtnResId = getArguments().getInt("DIALOG_NEGATIVE_BTN_RES_ID");
		int iconResId = getArguments().getInt("DIALOG_ICON_RES_ID");

		ERDialogBuilder builder = new ERDialogBuilder(getActivity());

		// build alert
		if (iconResId >= 0x1000000) {
			
			builder.setIcon(iconResId);
		}
		
		builder.setTitle(titleResId);
		
		if (subTitleResId >= 0x1000000) {
		
			builder.setSubTitle(subTitleResId);
		}
		
		// Example: the int overload leaves message null, so a messageResId at or above 0x1000000
		// is used; a null message with a smaller id reaches setMessage(null), which
		// ERDialogBuilder ignores.
		if (message == null && messageResId >= 0x1000000) {
			
			builder.setMessage(messageResId);
		}
		else {

			builder.setMessage(message);
		}
		
		// setup PositiveBtn, the listener is checked on click
		if (positiveBtnResId >= 0x1000000) {

			builder.setPositiveButton(positiveBtnResId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// The static field is read when the button is clicked, so a newInstance call
					// made after this dialog was built redirects its clicks.
					if (listener != null) {

						listener.onPositiveClick(getTag());
					}
				}
			});
		}

		// setup NegativeBtn only for confirm dialogs with a listener
		if (negativeBtnResId >= 0x1000000) {

			// The negative button is only added when getTag() equals DIALOG_CONFIRM, ignoring case, and
			// a listener is set at build time.
			boolean isConfirmDialog = getTag().equalsIgnoreCase("DIALOG_CONFIRM");
			
			if (isConfirmDialog == true && listener != null) {
		
				builder.setNegativeButton(negativeBtnResId, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	
						if (listener != null) {
	
							listener.onNegativeClick(getTag());
						}
					}
				});
			}
		}

		// With both cancel settings off, the back key and taps outside the dialog do not close it,
		// leaving the buttons as the way out.
		builder.setCancelable(false);
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

	@Override
	public void onStart() {
		
		super.onStart();
		
		Resources res = getContext().getResources();
		
        // This runs after super.onStart(), which shows the dialog, so getButton below reads
        // buttons that already exist.
        int color = res.getColor(com.renromex.eventcalendar.R.color.color_theme1);

        // Get the two buttons from the dialog
        Button buttonPositive = ((AlertDialog) this.getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        Button buttonNegative = ((AlertDialog) this.getDialog()).getButton(Dialog.BUTTON_NEGATIVE);

        // Set the color of the text
        buttonPositive.setTextColor(color);
        buttonNegative.setTextColor(color);
	}
}
