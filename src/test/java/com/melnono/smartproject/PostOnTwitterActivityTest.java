/*
 * Robolectric tests cover tweeting from both Twitter screens and the sign-in page. A strict-mode
 * policy on the main thread makes any network use there kill the test, so the screens must reach
 * the network from other threads. A send without a token goes through signInAndSend: the screen
 * starts TwitterLogin for a result, the test answers with a verifier, and the outcome dialog is
 * read through Wait. Tweets and uploaded images are read back from the lists in StandInHttpClient,
 * so checks look at the last entry or compare sizes taken before the send.
 */
package com.melnono.smartproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.internal.http.StandInHttpClient;

@RunWith(RobolectricTestRunner.class)
public class PostOnTwitterActivityTest {
	/**
	 * The last test appends parameters to this to build the callback loads it feeds the sign-in
	 * page.
	 */
	private static final String CALLBACK = PostOnTwitterActivity.TWITTER_CALLBACK_URL;

	/** Android's policy for apps that target API 11 or later: network use on the main thread throws. */
	@Before
	public void refuseNetworkOnTheMainThread() {
		// detectNetwork is required for penaltyDeathOnNetwork to act; the policy applies only to
		// the thread that sets it, here the test's main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeathOnNetwork().build());
	}

	@Before
	public void writeFramedSnapshot() throws Exception {
		FileOutputStream out = new FileOutputStream("/sdcard/arSnapshot1.jpg");
		// The first test checks that the uploaded image is exactly these 2345 bytes.
		out.write(new byte[2345]);
		out.close();
	}

	private static String send(Activity activity) throws Exception {
		return Wait.forResultDialog(() -> activity.findViewById(R.id.buttonSend).performClick());
	}

	/** Send without a token opens the sign-in; the page goes on to the callback with a verifier. */
	private static String signInAndSend(Activity activity) throws Exception {
		// With no stored token the click must start the sign-in instead of posting.
		activity.findViewById(R.id.buttonSend).performClick();
		// Polls while running the main looper, because the sign-in may be started only after work
		// the click sets off.
		Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TwitterLogin.class.getName(), login.getComponent().getClassName());
		// The sign-in page must be the authorize URL with a request token of 32 word characters.
		assertTrue(login.getStringExtra("auth_url").matches("http://api.twitter.com/oauth/authorize\\?oauth_token=\\w{32}"));
		// Handing back RESULT_OK with a verifier lets the screen finish signing in and post, which
		// ends in the result dialog.
		return Wait.forResultDialog(() -> shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
				new Intent().putExtra("oauth_verifier", "1234567")));
	}

	private static String lastTweet() {
		// Most recent tweet; fails if none has been recorded.
		return StandInHttpClient.STATUSES.get(StandInHttpClient.STATUSES.size() - 1);
	}

	@Test
	public void tweetsTheUploadedSnapshotWithTheMessageAndReusesTheToken() throws Exception {
		PostOnTwitterActivity activity = Robolectric.setupActivity(PostOnTwitterActivity.class);
		EditText edit = (EditText) activity.findViewById(R.id.editText);
		TextView counter = (TextView) activity.findViewById(R.id.textSize);
		// The counter shows 26 before any typing and grows by the text's length: "Our new TV" has
		// 10 characters, giving 36.
		assertEquals("26", counter.getText().toString());
		edit.setText("Our new TV");
		assertEquals("36", counter.getText().toString());

		assertEquals("Shared successfully.", signInAndSend(activity));
		// A tweet is the image link, a space, then the message.
		assertTrue(lastTweet().matches("http://twitpic.com/\\w+ Our new TV"));
		byte[] image = StandInHttpClient.IMAGES.get(StandInHttpClient.IMAGES.size() - 1);
		assertEquals(2345, image.length);

		StringBuilder longMessage = new StringBuilder();
		// Builds a 150-character message, too long to fit in one tweet.
		for (int i = 0; i < 15; i++) {
			longMessage.append("0123456789");
		}
		edit.setText(longMessage);
		assertEquals("Shared successfully.", send(activity));
		// No second sign-in is started, because the token saved by the first send is reused.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// The tweet is cut to 140 characters ending in "...": with a link of n characters, 140 - n
		// - 1 - 3 characters of the text remain.
		assertEquals(140, lastTweet().length());
		assertTrue(lastTweet().matches("http://twitpic.com/\\w+ (0123456789)+\\d*\\.\\.\\."));
	}

	@Test
	public void anUnknownTokenShowsTwittersError() throws Exception {
		// Seeds the activity's preference file with a token and secret the server does not know,
		// so no sign-in is started.
		RuntimeEnvironment.getApplication().getSharedPreferences("PostOnTwitterActivity", Context.MODE_PRIVATE).edit()
				.putString("twitter_access_token", "unknown").putString("twitter_access_token_secret", "secret").commit();
		PostOnTwitterActivity activity = Robolectric.setupActivity(PostOnTwitterActivity.class);
		int tweets = StandInHttpClient.STATUSES.size();
		assertEquals("Invalid or expired token", send(activity));
		// A refused send records no tweet.
		assertEquals(tweets, StandInHttpClient.STATUSES.size());
	}

	@Test
	public void textTweetCarriesTheMessageWithTheTime() throws Exception {
		PostOnTwitterActivity2 activity = Robolectric.setupActivity(PostOnTwitterActivity2.class);
		String appMessage = ((TextView) activity.findViewById(R.id.textMessage)).getText().toString();
		// The screen's message ends with a two-digit hours, minutes and seconds time.
		assertTrue(appMessage.matches(activity.getString(R.string.sns_message_twitter) + " \\d\\d:\\d\\d:\\d\\d"));
		((EditText) activity.findViewById(R.id.editText)).setText("Hi");
		int images = StandInHttpClient.IMAGES.size();
		assertEquals("Shared successfully.", signInAndSend(activity));
		assertEquals("Hi\n" + appMessage, lastTweet());
		// This screen tweets its text and message joined by a newline and uploads no image.
		assertEquals(images, StandInHttpClient.IMAGES.size());
	}

	@Test
	public void signInReturnsTheVerifierOrCancels() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterLogin.class)
				.putExtra("auth_url", "https://api.twitter.com/oauth/authorize?oauth_token=abc");
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, intent).setup().get();
		WebView web = (WebView) login.findViewById(R.id.webView);
		// The page loads the auth_url it was given.
		assertEquals("https://api.twitter.com/oauth/authorize?oauth_token=abc", shadowOf(web).getLastLoadedUrl());
		// A URL other than the callback is left to the page, and the sign-in stays open.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.twitter.com/login"));
		assertFalse(login.isFinishing());
		// The callback carrying oauth_verifier ends the sign-in with RESULT_OK and hands that
		// verifier back.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CALLBACK + "&oauth_token=abc&oauth_verifier=9876");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("9876", shadowOf(login).getResultIntent().getStringExtra("oauth_verifier"));

		// A new sign-in is built because the first one has finished.
		login = Robolectric.buildActivity(TwitterLogin.class, intent).setup().get();
		web = (WebView) login.findViewById(R.id.webView);
		// A callback without a verifier, here a denial, ends the sign-in with RESULT_CANCELED.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CALLBACK + "&denied=abc");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}
}
