package com.facebook.android;

import android.util.Log;

/**
 * Stand-in for Facebook's SDK listener base: errors are logged.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}
}
