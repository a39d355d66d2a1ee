package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's SDK request runner and the Graph service behind it, which cannot be
 * reached here. On a background thread it answers an access token that Facebook did not grant
 * with an error, and otherwise logs what it received and answers a new object id.
 */
public class AsyncFacebookRunner {
	private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(answer(graphPath, parameters, httpMethod), state);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
				}
			}
		}.start();
	}

	private String answer(String graphPath, Bundle parameters, String httpMethod) throws JSONException {
		if (!Facebook.GRANTED_TOKENS.contains(parameters.getString("access_token"))) {
			JSONObject error = new JSONObject().put("type", "OAuthException").put("message", "Invalid OAuth access token.");
			return new JSONObject().put("error", error).toString();
		}
		StringBuilder received = new StringBuilder(httpMethod + " " + graphPath + ": " + parameters.getString("message"));
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value instanceof byte[]) {
				received.append(" [").append(key).append(": ").append(((byte[]) value).length).append(" bytes]");
			}
		}
		Log.i("Facebook", received.toString());
		return new JSONObject().put("id", String.valueOf(sNextId.incrementAndGet())).toString();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
