/*
 * Shows a question dialog with two buttons whose clicks call the given yes and no listeners; it
 * must be built on the main thread.
 */
package com.yueyugam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UiHelper {

	public interface OnClickYesListener {
		void onClickYes();
	}

	public interface OnClickNoListener {
		void onClickNo();
	}

	public static void showQuestionDialog(Context context, String title, String message,
			final OnClickYesListener yesListener, final OnClickNoListener noListener) {
		// Both listeners are used without a null check, so a null one throws when its button is
		// pressed; closing the dialog with back calls neither listener.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						yesListener.onClickYes();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						noListener.onClickNo();
					}
				})
				.show();
	}
}
