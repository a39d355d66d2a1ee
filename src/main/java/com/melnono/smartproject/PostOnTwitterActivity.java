/*
 * Tweets the typed message with a link to an image read from a fixed external-storage path,
 * uploading the image through the Twitpic media provider first. onCreate restores a saved OAuth
 * access token from this activity's private preferences into the Twitter client and keeps a live
 * character counter under the text box. Send, from the button or the keyboard, calls login; when a
 * token exists, write starts WriteTask at once. Otherwise login fetches a request token in the
 * background and opens TwitterLogin, and onActivityResult exchanges the returned verifier for an
 * access token, saves it and then calls write. WriteTask does the upload and status update off the
 * UI thread and reports the result.
 */
package com.melnono.smartproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melnono.smartproject.view.ModelView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class PostOnTwitterActivity extends SNSActivity implements View.OnClickListener {
	
	public static final String TWITTER_CALLBACK_URL = "https://market.android.com/details?id=com.melnono.smartproject";
	/**
	 * Static, so both values belong to the class rather than one activity instance; onCreate
	 * overwrites them from preferences and onActivityResult sets them after a login. A null token
	 * is what login and write test for.
	 */
	private static String TWITTER_ACCESS_TOKEN = null;
	private static String TWITTER_ACCESS_TOKEN_SECRET = null;
	private static final String TWITTER_ACCESS_TOKEN_KEY = "twitter_access_token";
	private static final String TWITTER_ACCESS_TOKEN_SECRET_KEY = "twitter_access_token_secret";
	private static final int TWITTER_LOGIN_ACTIVITY = 1;

	/**
	 * Added to the typed length for the counter, e.g. 10 typed characters show 36.
	 */
	private static final int TWITPIC_SIZE = 26;
	
	private SharedPreferences mPrefs;
	private Twitter mTwitter;
	/**
	 * Set by login's background task and read in onActivityResult for the verifier exchange; it
	 * lives on this instance only, so the exchange needs the activity that started login.
	 */
	private RequestToken mRqToken = null;
	private EditText mEditMessage;
	private TextView mTextSize;


	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.post_on_twitter);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonSend).setOnClickListener(this);

		mPrefs = getPreferences(MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		TWITTER_ACCESS_TOKEN = mPrefs.getString(TWITTER_ACCESS_TOKEN_KEY, null);
		TWITTER_ACCESS_TOKEN_SECRET = mPrefs.getString(TWITTER_ACCESS_TOKEN_SECRET_KEY, null);
		// The client gets an access token only when one was saved; otherwise login must run the
		// request-token flow before write does anything.
		if(TWITTER_ACCESS_TOKEN != null){
			AccessToken accessToken = new AccessToken(TWITTER_ACCESS_TOKEN, TWITTER_ACCESS_TOKEN_SECRET);
			mTwitter.setOAuthAccessToken(accessToken);
		}
		
		mEditMessage = (EditText)findViewById(R.id.editText);
		mTextSize = (TextView)findViewById(R.id.textSize);
		// The counter starts from the layout's initial text, and afterTextChanged recomputes it
		// after every edit.
		mTextSize.setText(String.valueOf(mEditMessage.length()+TWITPIC_SIZE));
		mEditMessage.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				mTextSize.setText(String.valueOf(s.length()+TWITPIC_SIZE));
			}
		});
		mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND){
					// write runs here only when login reports an existing token; otherwise the
					// login flow calls write later from onActivityResult.
					if(login()) write();
				}
				return false;
			}
		});
		((ModelView)findViewById(R.id.modelView)).refreshImage();
	}


	
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.buttonClose :
			finish();
			break;
		case R.id.buttonSend :
			// Same path as the keyboard's send action.
			if(login())	write();
			break;
		}
	}
	
	/**
	 * Returns true only when a token is already held, letting the caller write at once. Otherwise
	 * it returns false, fetches a request token off the UI thread (Android refuses network calls
	 * on it) and then opens TwitterLogin with the authorization URL, and the write happens in
	 * onActivityResult. A request-token failure shows the error.
	 */
	private boolean login(){
		boolean ret = true;
		if (TWITTER_ACCESS_TOKEN == null) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... args) {
					try {
						mRqToken = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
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
					Intent intent = new Intent(PostOnTwitterActivity.this, TwitterLogin.class);
					intent.putExtra("auth_url", mRqToken.getAuthorizationURL());
					startActivityForResult(intent, TWITTER_LOGIN_ACTIVITY);
				}
			}.execute();
			// False tells the caller not to write yet; the background task is still running when
			// this returns.
			ret = false;
		}
		return ret;
	}
	
	private void write(){
		// Does nothing without a token; the message text is read here on the UI thread and passed
		// to the task as its only argument.
		if(TWITTER_ACCESS_TOKEN != null && mTwitter != null){
			new WriteTask().execute(mEditMessage.getText().toString());
		}
	}


	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled and other results are ignored. TwitterLogin must return the verifier as the
		// "oauth_verifier" extra. The exchange is a network call, so it runs off the UI thread, and
		// the write or, after any exception, the generic failure follows on it.
		if (resultCode == RESULT_OK && requestCode == TWITTER_LOGIN_ACTIVITY) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... args) {
					try {
						// response from Twitter auth server
						AccessToken accessToken = mTwitter.getOAuthAccessToken(
								mRqToken, intent.getStringExtra("oauth_verifier"));
						// save access key and access secret
						TWITTER_ACCESS_TOKEN = accessToken.getToken();
						TWITTER_ACCESS_TOKEN_SECRET = accessToken.getTokenSecret();
						// set pref
						SharedPreferences.Editor e = mPrefs.edit();
						e.putString(TWITTER_ACCESS_TOKEN_KEY, TWITTER_ACCESS_TOKEN);
						e.putString(TWITTER_ACCESS_TOKEN_SECRET_KEY, TWITTER_ACCESS_TOKEN_SECRET);
						e.commit();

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
	 * onPreExecute shows the progress bar on the UI thread, doInBackground uploads and tweets, and
	 * onPostExecute hides the bar and reports; errMsg carries a Twitter error text from the
	 * background step to the report.
	 */
	class WriteTask extends AsyncTask<String, Void, Boolean> {
		String errMsg;
		@Override
		protected Boolean doInBackground(String... args) {
			String msg = args[0];
			// The image uploader needs its own configuration with consumer and access credentials
			// plus the media provider; it reads the static tokens, so it depends on them having
			// been set.
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
			cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
			cb.setOAuthAccessToken(TWITTER_ACCESS_TOKEN);
			cb.setOAuthAccessTokenSecret(TWITTER_ACCESS_TOKEN_SECRET);
			cb.setMediaProvider(MediaProvider.TWITPIC.toString());
			cb.setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY");

			Configuration config = cb.build();
			
			ImageUpload upload = new ImageUploadFactory( config).getInstance();
			byte[] data = null;
			try {
				File imagefile = new File("/sdcard/arSnapshot1.jpg");
				// The whole file is read into memory; a missing or unreadable file ends the task
				// with false before any network call, and errMsg stays unset.
				data = new byte[(int)imagefile.length()];
				FileInputStream fis = new FileInputStream(imagefile);
				fis.read(data);
				fis.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			ByteArrayInputStream is = new ByteArrayInputStream(data);
			try {
				// The upload returns the image's URL, which is put in front of the message so the
				// tweet links to the picture.
				String url = upload.upload("arSnapShot1.jpg", is, msg);
				msg = url + " " + msg;
				// Keeps the tweet at 140 characters: a 30-character URL, a space and a
				// 120-character message make 151, which is cut to the first 137 plus "..." for
				// 140. The cut can fall inside the message or, with a long enough URL, inside the
				// URL.
				if(msg.length() >  140){
					msg = msg.substring(0, 137);
					msg += "...";
				}
				mTwitter.updateStatus(msg);
			} catch (TwitterException e) {
				e.printStackTrace();
				// errMsg is set only on this path.
				errMsg = e.getErrorMessage();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The bar is hidden before the result is shown, whether the task succeeded or failed.
			hideProgressBar();
			if(result){
				sendSuccess("Post on Twitter");
			} else {
				sendFail("Post on Twitter",errMsg);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showProgressBar();
			super.onPreExecute();
		}
	};

}
