package com.melnono.smartproject.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

public class Utils {

	/**
	 * 0 is wall-mounted and 1 is stand, as the engine reports with OkSaveSnapshot.
	 */
	private static int mARType = 0;

	/**
	 * True on a large or extra-large screen. Callers pass no context, so the system
	 * configuration is read.
	 */
	public static boolean isTab() {
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getARType() {
		return mARType;
	}

	public static void setARType(int type) {
		mARType = type;
	}

	/**
	 * Opens the clip with this id on the video service.
	 */
	public static void playVideo(Context context, long videoId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.brightcove.com/services/player/bcpid?bctid=" + videoId));
		context.startActivity(intent);
	}
}
