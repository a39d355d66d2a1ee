package com.melnono.smartproject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Base of the posting screens: the progress dialog and the result dialogs. The post* methods
 * may be called from a background thread; they hand the work to the handler.
 */
public class SNSActivity extends Activity {

	private ProgressDialog mProgress = null;

	public void showProgressBar() {
		if (mProgress == null) {
			mProgress = ProgressDialog.show(this, null, getString(R.string.Processing), true);
		}
	}

	public void hideProgressBar() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * OK closes the screen.
	 */
	public void sendSuccess(String title) {
		new AlertDialog.Builder(this).setTitle(title).setMessage("Shared successfully.").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).show();
	}

	/**
	 * OK closes the dialog only, so the user can try again.
	 */
	public void sendFail(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void postSuccess(Handler handler, final String title) {
		handler.post(new Runnable() {
			public void run() {
				hideProgressBar();
				sendSuccess(title);
			}
		});
	}

	public void postFail(Handler handler, final String title, final String message) {
		handler.post(new Runnable() {
			public void run() {
				hideProgressBar();
				sendFail(title, message);
			}
		});
	}
}
