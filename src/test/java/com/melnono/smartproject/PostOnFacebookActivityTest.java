/*
 * Robolectric tests drive both Facebook sharing screens end to end. Each test fills the message
 * box, triggers a send, and waits through Wait.forResultDialog for the dialog that reports the
 * outcome. Posts are observed only through "Facebook"-tagged log lines that start with "POST ".
 * Tokens are observed through the activity's private preferences. The @Before step writes a
 * 1234-byte snapshot that the first screen attaches, and a test that needs no snapshot deletes it
 * before launching.
 */
package com.melnono.smartproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melnono.smartproject.util.ModelInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PostOnFacebookActivityTest {

	@Before
	public void writeFramedSnapshot() throws Exception {
		// Selects the model and size the screen shows; the first test checks the name this choice
		// displays.
		ModelInfo.setCurrentModel(1);
		ModelInfo.setCurrentInch(0);
		// The first test expects this file's length to come back in the post log as "1234 bytes".
		FileOutputStream out = new FileOutputStream("/sdcard/arSnapshot1.jpg");
		out.write(new byte[1234]);
		out.close();
	}

	/**
	 * Collects only request lines, skipping other messages under the same tag, so an empty list
	 * means nothing was posted.
	 */
	private static List<String> posts() {
		List<String> posts = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			if (item.msg.startsWith("POST ")) {
				posts.add(item.msg);
			}
		}
		return posts;
	}

	private static String send(Activity activity, String message) throws Exception {
		((EditText) activity.findViewById(R.id.editMessage)).setText(message);
		// Returns the message of the first alert after the click that is not a progress dialog.
		return Wait.forResultDialog(() -> activity.findViewById(R.id.buttonSend).performClick());
	}

	private static SharedPreferences prefs(Activity activity) {
		// getPreferences names its file after the activity class, which is why the error test
		// seeds "PostOnFacebookActivity" directly.
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	@Test
	public void postsTheSnapshotWithTheMessageAndReusesTheToken() throws Exception {
		PostOnFacebookActivity activity = Robolectric.setupActivity(PostOnFacebookActivity.class);
		assertEquals("ES7000", ((TextView) activity.findViewById(R.id.modelView).findViewById(R.id.textModel)).getText().toString());

		assertEquals("Shared successfully.", send(activity, "Our wall"));
		String token = prefs(activity).getString("facebook_access_token", null);
		// The first send started with no token, so it must have saved the one it obtained.
		assertNotNull(token);
		// The log joins method, path and message, then one "[key: n bytes]" part per byte-array
		// parameter: "Our wall", a newline, the capture text, and the 1234-byte photo.
		assertEquals("POST me/photos: Our wall\n" + activity.getString(R.string.sns_capture_message)
				+ " [Samsung Smart TV AR simulator Photos: 1234 bytes]", posts().get(0));

		assertEquals("Shared successfully.", send(activity, "Again"));
		// The second send must reuse the saved token and add exactly one more post.
		assertEquals(token, prefs(activity).getString("facebook_access_token", null));
		assertEquals(2, posts().size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work before isFinishing is checked.
		Wait.idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keyboardSendWithoutSnapshotFailsAndPostsNothing() throws Exception {
		// Without the snapshot the send must fail before any request is made.
		new File("/sdcard/arSnapshot1.jpg").delete();
		PostOnFacebookActivity activity = Robolectric.setupActivity(PostOnFacebookActivity.class);
		((EditText) activity.findViewById(R.id.editMessage)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		Wait.idle(0);
		assertEquals("Sharing is failed.\nPlease try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(posts().isEmpty());
	}

	@Test
	public void anErrorAnswerShowsItsMessage() throws Exception {
		// A token that was never granted is stored before launch, so the activity starts with it
		// and the answer is an error instead of a sign-in.
		RuntimeEnvironment.getApplication().getSharedPreferences("PostOnFacebookActivity", Context.MODE_PRIVATE).edit()
				.putString("facebook_access_token", "not granted").commit();
		PostOnFacebookActivity activity = Robolectric.setupActivity(PostOnFacebookActivity.class);
		// The error text from the answer is shown unchanged.
		assertEquals("Invalid OAuth access token.", send(activity, "Our wall"));
		assertTrue(posts().isEmpty());
	}

	@Test
	public void feedPostCarriesTheMessageWithTheTime() throws Exception {
		PostOnFacebookActivity2 activity = Robolectric.setupActivity(PostOnFacebookActivity2.class);
		String appMessage = ((TextView) activity.findViewById(R.id.textMessage)).getText().toString();
		// The screen's message ends with a time of two-digit hours, minutes and seconds, for
		// example " 14:05:09".
		assertTrue(appMessage.matches(activity.getString(R.string.sns_message_face) + " \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Shared successfully.", send(activity, "Hi"));
		// This screen posts to the feed rather than photos, with the user's text and the screen's
		// message joined by a newline and no attachment.
		assertEquals("POST me/feed: Hi\n" + appMessage, posts().get(0));
	}
}
