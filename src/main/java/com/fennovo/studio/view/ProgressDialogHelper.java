/*
 * Shows one progress dialog with a message that an outside touch does not close. Showing while one
 * is visible returns null and leaves it as it is, and any failure while building also returns
 * null. Dismissing sets the field to null so the next show builds a new dialog.
 */
package com.fennovo.studio.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.fennovo.fac.R;

/**
 * 帮助显示 进度对话框のpartner
 * 
 */
public class ProgressDialogHelper {

	private Dialog dialog;
	private Context context;

	public ProgressDialogHelper(Context context) {
		this.context = context;
	}

	public Dialog showProgressDialog(String text) {

		try {
			if (dialog != null && dialog.isShowing()) {
				return null;
			}

			dialog = new Dialog(context, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_process);
			TextView message = (TextView) dialog.findViewById(R.id.progress_text);
			message.setText(text);

			dialog.setCanceledOnTouchOutside(false);

			dialog.show();
			return dialog;
		} catch (Exception e) {
		}
		return null;
	}

	public void dismissProgressDialog() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
