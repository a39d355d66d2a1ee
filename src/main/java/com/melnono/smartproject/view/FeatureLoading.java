/*
 * Shows a loading indicator with an animated start-button image and turns it into a tappable start
 * button once loading is reported done. Clicks reach the caller's listener only after loadingDone
 * has run, and always with this whole view as the source, not the inner button.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnono.smartproject.R;

public class FeatureLoading extends LinearLayout implements View.OnClickListener {

	private OnClickListener mClickListener = null;
	public FeatureLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
 
	}

	public FeatureLoading(Context context) {
		super(context);
		init(context);
		
	}

	private void init(Context context) {
		inflate(context, R.layout.feature_loading, this);
		// Posted so the animation starts on the UI thread after construction; the cast requires
		// the image's background in the layout to be an animation drawable.
		post(new Runnable() {
			@Override
			public void run() {
				ImageView image = (ImageView) findViewById(R.id.imageStartButton);
				AnimationDrawable anim = (AnimationDrawable) image.getBackground();
				anim.start();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Only stored; it is not attached to this view, so it fires solely through onClick once
		// loadingDone wires the button container.
		mClickListener = listener;
		
	}

	/**
	 * Replaces the animated background with a static play image and relabels it before enabling
	 * clicks on the button container.
	 */
	public void loadingDone() {
		((ImageView)findViewById(R.id.imageStartButton)).setBackgroundResource(R.drawable.feature_loading_btn_play);
		((TextView)findViewById(R.id.textStartButton)).setText("Start");
		
		View view = findViewById(R.id.linearLayoutStartButton);
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mClickListener != null) {
			mClickListener.onClick(this);
		}
	}
}
