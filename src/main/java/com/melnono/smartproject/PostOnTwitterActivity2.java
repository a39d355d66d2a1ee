/*
 * Posts a text status to Twitter through twitter4j, signing in first when no access token is held.
 * onCreate builds the client and loads any saved token from this activity's preferences. The send
 * button and the keyboard's send action both call login(), and they call write() only when it
 * returns true. Without a token, login() starts the OAuth flow: TwitterLogin returns the verifier,
 * and onActivityResult exchanges it, saves the token and then calls write() itself. write() hands
 * the text to WriteTask, which posts off the UI thread and reports through SNSActivity's progress
 * and result dialogs.
 */
package com.melnono.smartproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Like the snapshot screen, but tweets text only: the typed message and textMessage, with the
 * current time appended.
 */
public class PostOnTwitterActivity2 extends SNSActivity implements View.OnClickListener {

	/**
	 * Static, so a token obtained here is seen by every later instance in the process. login()
	 * checks only the token, not the secret, for null.
	 */
	private static String TWITTER_ACCESS_TOKEN = null;
	private static String TWITTER_ACCESS_TOKEN_SECRET = null;
	private static final String TWITTER_ACCESS_TOKEN_KEY = "twitter_access_token";
	private static final String TWITTER_ACCESS_TOKEN_SECRET_KEY = "twitter_access_token_secret";
	private static final int TWITTER_LOGIN_ACTIVITY = 1;

	private SharedPreferences mPrefs;
	private Twitter mTwitter;
	private RequestToken mRqToken = null;
	private EditText mEditMessage;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.post_on_twitter2);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonSend).setOnClickListener(this);

		// getPreferences gives a preferences file keyed by this activity's class name, so the
		// token is stored under this screen's own file.
		mPrefs = getPreferences(MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		TWITTER_ACCESS_TOKEN = mPrefs.getString(TWITTER_ACCESS_TOKEN_KEY, null);
		TWITTER_ACCESS_TOKEN_SECRET = mPrefs.getString(TWITTER_ACCESS_TOKEN_SECRET_KEY, null);
		// A saved token is put on the client before any post. With none, the first send goes
		// through login().
		if(TWITTER_ACCESS_TOKEN != null){
			mTwitter.setOAuthAccessToken(new AccessToken(TWITTER_ACCESS_TOKEN, TWITTER_ACCESS_TOKEN_SECRET));
		}

		mEditMessage = (EditText)findViewById(R.id.editText);
		mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the send action posts. Returning false leaves the event to the editor's
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					if(login()) write();
				}
				return false;
			}
		});
		TextView text = (TextView)findViewById(R.id.textMessage);
		// Appends the current time to the layout's text with a leading space, e.g. " 14:05:09".
		text.setText(text.getText() + new SimpleDateFormat(" HH:mm:ss").format(new Date(System.currentTimeMillis())));
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonClose :
			finish();
			break;
		case R.id.buttonSend :
			if(login())	write();
			break;
		}
	}

	/**
	 * True when a token is held; otherwise a request token is fetched off the UI thread, then
	 * TwitterLogin is opened and the write follows in onActivityResult.
	 */
	private boolean login(){
		// A held token means the caller may write at once.
		if (TWITTER_ACCESS_TOKEN != null) {
			return true;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				try {
					// A network call, so it runs in doInBackground. The callback URL is the one
					// TwitterLogin watches for.
					mRqToken = mTwitter.getOAuthRequestToken(PostOnTwitterActivity.TWITTER_CALLBACK_URL);
				} catch (TwitterException e) {
					e.printStackTrace();
					return e.getErrorMessage();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String errMsg) {
				if (errMsg != null) {
					sendFail("Post on Twitter", errMsg);
					return;
				}
				Intent intent = new Intent(PostOnTwitterActivity2.this, TwitterLogin.class);
				// The request token stays in mRqToken because onActivityResult must exchange the
				// verifier against this same token.
				intent.putExtra("auth_url", mRqToken.getAuthorizationURL());
				startActivityForResult(intent, TWITTER_LOGIN_ACTIVITY);
			}
		}.execute();
		// false tells the caller not to write yet. The write follows sign-in in onActivityResult.
		return false;
	}

	private void write(){
		// The typed text, a newline, then the timestamped text: typed "Hi" with a textMessage of
		// "T 14:05:09" gives "Hi\nT 14:05:09".
		String msg = mEditMessage.getText() + "\n" + ((TextView)findViewById(R.id.textMessage)).getText();
		new WriteTask().execute(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The verifier is exchanged off the UI thread; the write or the failure follows on it.
		if (resultCode == RESULT_OK && requestCode == TWITTER_LOGIN_ACTIVITY) {
			// A canceled or denied sign-in skips this block, leaving the screen open with nothing
			// posted.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... args) {
					try {
						AccessToken accessToken = mTwitter.getOAuthAccessToken(
								mRqToken, intent.getStringExtra("oauth_verifier"));
						// Setting the static fields makes later login() calls return true without
						// signing in again.
						TWITTER_ACCESS_TOKEN = accessToken.getToken();
						TWITTER_ACCESS_TOKEN_SECRET = accessToken.getTokenSecret();
						SharedPreferences.Editor e = mPrefs.edit();
						e.putString(TWITTER_ACCESS_TOKEN_KEY, TWITTER_ACCESS_TOKEN);
						e.putString(TWITTER_ACCESS_TOKEN_SECRET_KEY, TWITTER_ACCESS_TOKEN_SECRET);
						// commit blocks until the values are written; this runs off the UI thread.
						e.commit();
						// The client must carry the token before write() posts with it.
						mTwitter.setOAuthAccessToken(accessToken);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						write();
					} else {
						sendFail("Post on Twitter", "Sharing is failed.\nPlease try again.");
					}
				}
			}.execute();
		}
	}

	/**
	 * Tweets the message, cut to 137 characters and "..." past 140.
	 */
	class WriteTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set in doInBackground only on failure, and read in onPostExecute, which AsyncTask runs
		 * afterwards on the UI thread.
		 */
		String errMsg;
		@Override
		protected Boolean doInBackground(String... args) {
			String msg = args[0];
			// Example: a 150-character message becomes its first 137 characters plus "...",
			// exactly 140. A message of exactly 140 characters is sent unchanged.
			if(msg.length() > 140){
				msg = msg.substring(0, 137) + "...";
			}
			try {
				mTwitter.updateStatus(msg);
			} catch (TwitterException e) {
				e.printStackTrace();
				errMsg = e.getErrorMessage();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismisses the dialog shown in onPreExecute, whether or not the post succeeded.
			hideProgressBar();
			if(result){
				sendSuccess("Post on Twitter");
			} else {
				sendFail("Post on Twitter", errMsg);
			}
		}

		@Override
		protected void onPreExecute() {
			showProgressBar();
		}
	}
}
