package com.selmemex.max.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selmemex.bsport.R;

import java.lang.reflect.Field;

public class DialogHelper {

	/** A progress dialog with the message, not yet shown. */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		return dialog;
	}

	public static void hideDialog(Dialog dialog) {
		if (dialog != null) {
			// hide keeps the dialog so it can be shown again; dismissDialog releases it.
			dialog.hide();
		}
	}

	public static void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public static void showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk) {
		// Any button click closes the dialog after onOk runs. onOk may be null.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.OK, onOk).show();
	}

	public static void showAlertDialog_2(Context context, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.OK, onOk).setNegativeButton(R.string.Cancel, onCancel).show();
	}

	/**
	 * An AlertDialog dismisses itself after a button's click; with close false it is marked as not
	 * showing, so that dismiss does nothing and it stays open. close true marks it showing again and
	 * dismisses it.
	 */
	public static void closeDialogByClickButton(DialogInterface dialog, boolean close) {
		try {
			// mShowing is a private field of Dialog. If it cannot be set, the exception is printed
			// and the dialog closes as usual.
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, close);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// mShowing was just set true, so this dismiss does act.
		if (close) {
			dialog.dismiss();
		}
	}
}
