/*
 * Inflates the snapshot card layout into this frame and wires its close and share buttons, with
 * all three constructors going through init. refreshImage passes straight through to the card's
 * ModelView. Close hands this view back to the host activity, while Facebook and Twitter start the
 * snapshot-sharing screens.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melnono.smartproject.ARActivity;
import com.melnono.smartproject.PostOnFacebookActivity;
import com.melnono.smartproject.PostOnTwitterActivity;
import com.melnono.smartproject.R;

/**
 * Shows the framed snapshot card and shares it. Requires an ARActivity host.
 */
public class ImageCaptureView extends FrameLayout implements View.OnClickListener {

	public ImageCaptureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ImageCaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageCaptureView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Inflating with this view as the root makes the buttons looked up below children of this
		// frame.
		inflate(context, R.layout.image_capture, this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonFacebook).setOnClickListener(this);
		findViewById(R.id.buttonTwitter).setOnClickListener(this);
	}

	/**
	 * Reloads the card from the last snapshot and the current model.
	 */
	public void refreshImage() {
		((ModelView) findViewById(R.id.modelView)).refreshImage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cast means close works only when the view lives in an ARActivity; the tests see the
		// card turn GONE and the controls unlock.
		case R.id.buttonClose:
			((ARActivity) getContext()).setNormalState(this);
			break;
		case R.id.buttonFacebook:
			getContext().startActivity(new Intent(getContext(), PostOnFacebookActivity.class));
			break;
		case R.id.buttonTwitter:
			getContext().startActivity(new Intent(getContext(), PostOnTwitterActivity.class));
			break;
		}
	}
}
