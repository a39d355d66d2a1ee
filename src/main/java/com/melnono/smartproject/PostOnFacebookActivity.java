/*
 * Lets the user post a message, with an image read from a fixed external-storage path, as a photo
 * to the signed-in Facebook account. The send button or the keyboard's send action calls login,
 * which restores a saved token and expiry from this activity's private preferences. It then either
 * posts at once or runs Facebook authorization first and posts from that dialog's completion
 * callback. The authorization result comes back through onActivityResult, which must hand it to
 * the Facebook object for that callback to fire. The upload's JSON reply is parsed by the inner
 * listener to choose a success or failure message.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melnono.smartproject.view.ModelView;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostOnFacebookActivity extends SNSActivity implements View.OnClickListener {
	
	/**
	 * Request code given to authorize; the authorization result returns with it through
	 * onActivityResult.
	 */
	private static final int ACTIVITY_FACEBOOK = 1;
	/**
	 * Created with the activity on the UI thread and handed to postSuccess and postFail from the
	 * upload callback, which the asynchronous runner calls off that thread.
	 */
	private Handler handler = new Handler();
	
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post_on_facebook);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonSend).setOnClickListener(this);
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// The runner wraps the same Facebook object, so its requests use whatever token login has
		// set on it.
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		((ModelView)findViewById(R.id.modelView)).refreshImage();
		EditText edit = (EditText)findViewById(R.id.editMessage);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the send action starts login; returning false leaves the event unconsumed,
				// so the keyboard still does its default handling.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					login();
				}
				return false;
			}
		});
	}
	
	private void login(){
		// getPreferences is keyed by this activity's class, so the token saved here is kept apart
		// from other activities' preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		String access_token = prefs.getString("facebook_access_token", null);
        long expires = prefs.getLong("facebook_access_expires", 0);

        // A missing token (null) or expiry (0) leaves the Facebook object's current values in
        // place; isSessionValid then decides whether the dialog is needed.
        if (access_token != null) {
            mFacebook.setAccessToken(access_token);
        }
        if (expires != 0) {
            mFacebook.setAccessExpires(expires);
        }
        
		if (!mFacebook.isSessionValid()) {
			// All permissions travel as a single comma-joined array element.
			String[] permissions = { "user_photos,publish_checkins,publish_actions,publish_stream" }; 
			mFacebook.authorize(this, permissions, ACTIVITY_FACEBOOK, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					// The new token and expiry are persisted before posting, so the next login
					// finds a valid session and skips the dialog.
					SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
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
					// Cancel only logs; no progress bar is on screen yet, because only sendMessage
					// shows it.
					Log.i("Facebook","onCancel");
				}
				
			});
		} else {
			sendMessage();
		}
	}
	
	/**
	 * Reads error.message from a Graph API error reply shaped like {"error":{"message":...}};
	 * throws JSONException when either key is absent or the reply is not JSON.
	 */
	private String getErrorMessage(String json) throws JSONException{
		JSONObject jo = new JSONObject(json);
		JSONObject err = jo.getJSONObject("error");
		return err.getString("message");
	}
	
	/**
	 * Used only as a test: a reply with a top-level id means the photo was created, and any other
	 * reply throws.
	 */
	private String getId(String json) throws JSONException{
		JSONObject jo = new JSONObject(json);
		return jo.getString("id");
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
	
	private void sendMessage(){
		Bundle params = new Bundle();
		params.putString("access_token", mFacebook.getAccessToken());
        // Posted text is the typed text, a newline, then the fixed text view's content, e.g.
        // "Nice" and "Look" give "Nice\nLook".
        String msg = ((EditText)findViewById(R.id.editMessage)).getText() + "\n" + ((TextView)findViewById(R.id.textMessage)).getText();
		params.putString("message", msg);
		params.putString("description", "Samsung Smart TV AR simulator Photos");
		try {
			File imagefile = new File("/sdcard/arSnapshot1.jpg");
			// The whole file is read into one array sized from its length; a zero-length file
			// gives an empty array.
			byte[] data = new byte[(int)imagefile.length()];
			FileInputStream fis = new FileInputStream(imagefile);
			fis.read(data);
			fis.close();
			params.putByteArray("Samsung Smart TV AR simulator Photos", data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing or unreadable image stops here before any request, so no progress bar
			// appears and the user sees the generic failure.
			sendFail("Post on Facebook", "Sharing is failed.\nPlease try again.");
			return;
		} catch (IOException e) {
			e.printStackTrace();
			sendFail("Post on Facebook", "Sharing is failed.\nPlease try again.");
			return;
		}
		params.putString("comments", "D8000 SMART 3D LED TV");
		// Posts asynchronously to the photos edge; the reply arrives in UploadPictureListener on
		// the runner's thread, and the progress bar is shown once the request is queued.
		mAsyncRunner.request("me/photos",params,"POST", new UploadPictureListener() , null);
		showProgressBar();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the DialogListener passed in login is never called and nothing
		// gets posted after authorization.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	
	/**
	 * Turns the upload reply into success when it has an id, otherwise the server's error message,
	 * otherwise the generic failure text.
	 */
	public class UploadPictureListener extends BaseRequestListener {

		public void onComplete(final String response, final Object state) {
			Log.i("Facebook", "response=" + response);
			try {
				// The returned id is ignored; only whether parsing succeeds matters.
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
