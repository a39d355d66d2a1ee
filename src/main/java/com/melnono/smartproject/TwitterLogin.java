package com.melnono.smartproject;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's sign-in page for the intent's "auth_url". When the page goes on to the callback
 * URL, the verifier is returned as the "oauth_verifier" extra; a denied sign-in returns
 * RESULT_CANCELED.
 */
public class TwitterLogin extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_login);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(PostOnTwitterActivity.TWITTER_CALLBACK_URL)) {
					return false;
				}
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("oauth_verifier", verifier));
				}
				finish();
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("auth_url"));
	}
}
