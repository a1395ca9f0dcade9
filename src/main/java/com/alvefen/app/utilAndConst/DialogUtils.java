/*
 * Opens a loading dialog that the back key and outside taps cannot close, with a TextView inflated
 * from dialog_loading as its whole content. createLoadingDialog shows it before returning, and
 * closeDialog dismisses it only when it is non-null and still showing.
 */
package com.alvefen.app.utilAndConst;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.alvefen.app.R;

/**
 * 加载中 dialog
 */
public class DialogUtils {

	public static Dialog createLoadingDialog(Context context, String msg) {
		TextView tipTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(tipTextView);
		loadingDialog.show();
		return loadingDialog;
	}

	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
