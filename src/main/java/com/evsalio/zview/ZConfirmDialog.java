package com.evsalio.zview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message and up to two buttons. It cannot be cancelled by back or by a
 * touch outside, because its callers clear their "dialog shown" state only in the buttons.
 */
public class ZConfirmDialog extends AlertDialog {

	public ZConfirmDialog(Activity activity) {
		super(activity);
		setCancelable(false);
	}

	public void setMessage(int resId) {
		setMessage(getContext().getText(resId));
	}

	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
	}
}
