/*
 * Posts the typed message plus a time-stamped fixed text to the signed-in Facebook account's feed,
 * with no image. onCreate caches this activity's private preferences in mPrefs and appends the
 * current time to the fixed text once. The send button or the keyboard's send action runs login,
 * which restores the saved token and expiry and either posts at once or authorizes first. In the
 * second case it posts from the completion callback, which fires after onActivityResult hands the
 * result to the Facebook object. The feed reply is parsed by the inner listener into a success or
 * failure message, delivered through the UI-thread handler.
 */
package com.melnono.smartproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PostOnFacebookActivity2 extends SNSActivity implements View.OnClickListener {
	
	private static final int ACTIVITY_FACEBOOK = 1;
	/**
	 * Created on the UI thread with the activity; the response listener, called on the runner's
	 * thread, passes it to postSuccess and postFail.
	 */
	private Handler handler = new Handler();
	
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Set in onCreate; login and the authorization callback read and write the token through it,
	 * so neither may run before onCreate.
	 */
	private SharedPreferences mPrefs;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.post_on_facebook2);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonSend).setOnClickListener(this);
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		mPrefs = getPreferences(MODE_PRIVATE);

		EditText edit = (EditText)findViewById(R.id.editMessage);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the send action triggers login; returning false lets the keyboard continue
				// its default handling.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					login();
				}
				return false;
			}
			
		});
		
		TextView text = (TextView)findViewById(R.id.textMessage);
		// Appended once per creation, e.g. a fixed text "Posted" at 14:05:09 becomes "Posted
		// 14:05:09".
		text.setText(text.getText()+getTime());
	}
	
	private String getTime(){
		// The leading space in the pattern separates the time from the text it is appended to; HH
		// gives hours 00 to 23 in the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(" HH:mm:ss");
		Date date = new Date( System.currentTimeMillis() );
		return dateFormat.format(date);
	}
	
	private void login(){
		String access_token = mPrefs.getString("facebook_access_token", null);
        long expires = mPrefs.getLong("facebook_access_expires", 0);

        
        // A stored null token or zero expiry leaves the Facebook object's current values
        // unchanged.
        if (access_token != null) {
            mFacebook.setAccessToken(access_token);
        }
        if (expires != 0) {
            mFacebook.setAccessExpires(expires);
        }
        
		// Stored values may be stale, so isSessionValid decides; an invalid session opens
		// authorization under request code ACTIVITY_FACEBOOK.
		if (!mFacebook.isSessionValid()) {
			String[] permissions = { "user_photos,publish_checkins,publish_actions,publish_stream" }; 
			mFacebook.authorize(this, permissions, ACTIVITY_FACEBOOK, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					Log.i("Facebook","onComplete");
					// Token and expiry are saved before posting so a later login can skip the
					// dialog while they stay valid.
					SharedPreferences.Editor editor = mPrefs.edit();
	                editor.putString("facebook_access_token", mFacebook.getAccessToken());
	                editor.putLong("facebook_access_expires", mFacebook.getAccessExpires());
	                editor.commit();
					sendMessage();
				}

				@Override
				public void onFacebookError(FacebookError e) {
					Log.e("Facebook","onFacebookError", e);
					sendFail("Post on Facebook", "Sharing is failed.\nPlease try again.");
				}

				@Override
				public void onError(DialogError e) {
					Log.e("Facebook","onError", e);
					sendFail("Post on Facebook", "Sharing is failed.\nPlease try again.");
				}

				@Override
				public void onCancel() {
					// Cancel only logs, since the progress bar is shown only after sendMessage
					// queues a request.
					Log.i("Facebook","onCancel");
				}
				
			});
		} else {
			sendMessage();
		}
	}
	
	/**
	 * Extracts error.message from an error reply; throws JSONException if the reply is not JSON or
	 * lacks either key.
	 */
	private String getErrorMessage(String json) throws JSONException{
		JSONObject jo = new JSONObject(json);
		JSONObject err = jo.getJSONObject("error");
		return err.getString("message");
	}
	
	/**
	 * A top-level id marks a created post; anything else throws, which the listener treats as
	 * failure.
	 */
	private String getId(String json) throws JSONException{
		JSONObject jo = new JSONObject(json);
		return jo.getString("id");
	}
	
	private void sendMessage(){
		Bundle params = new Bundle();
		params.putString("access_token", mFacebook.getAccessToken());
        // The posted text is the typed text, a newline, then the fixed text that already carries
        // the time from onCreate.
        String msg = ((EditText)findViewById(R.id.editMessage)).getText() + "\n" + ((TextView)findViewById(R.id.textMessage)).getText();
		params.putString("message", msg);
		params.putString("description", "Samsung Smart TV AR simulator Photos");
		params.putString("comments", "D8000 SMART 3D LED TV");
		// Posts text only to the feed edge; the reply is handled on the runner's thread by
		// UploadPictureListener.
		mAsyncRunner.request("me/feed",params,"POST", new UploadPictureListener() , null);
		showProgressBar();
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonClose:
			finish();
			break;
		case R.id.buttonSend:
			login();
			break;
		}
	}
	

	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding is what lets the authorize dialog's listener in login run after the login
		// activity returns.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	
	/**
	 * Maps the feed reply to success when it has an id, else to the server's error message, else
	 * to the generic failure text.
	 */
	public class UploadPictureListener extends BaseRequestListener {

		public void onComplete(final String response, final Object state) {
			Log.i("Facebook", "response=" + response);
			try {
				// The id itself is discarded; only a successful parse matters.
				getId(response);
				postSuccess(handler, "Post on Facebook");
			} catch (JSONException e) {
				
				try {
					String err = getErrorMessage(response);
					postFail(handler, "Post on Facebook", err);
				} catch (JSONException e1) {
					postFail(handler, "Post on Facebook", "Sharing is failed.\nPlease try again.");
				}
			}
		}
	}

	
}
