package com.melnono.smartproject;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the main looper while background threads (AsyncTask, the stand-ins' servers) finish. */
final class Wait {
	static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(condition.call());
	}

	/** Runs the action, then waits for the result dialog that follows the progress dialog and gives its message. */
	static String forResultDialog(Runnable action) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
