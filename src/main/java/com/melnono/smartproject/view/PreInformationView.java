/*
 * Shows a menu whose buttons each return the hosting ARActivity to its normal state and then, for
 * all but close, open a follow-up: one of four information pages, one of two posting activities,
 * or a mail compose screen with a fixed message. The context must be an ARActivity, since every
 * branch casts it.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melnono.smartproject.ARActivity;
import com.melnono.smartproject.PostOnFacebookActivity2;
import com.melnono.smartproject.PostOnTwitterActivity2;
import com.melnono.smartproject.R;

public class PreInformationView extends FrameLayout implements View.OnClickListener {

	public PreInformationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PreInformationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PreInformationView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Wires all eight buttons to onClick, which tells them apart by view id.
	 */
	public void init(Context context) {
		inflate(context, R.layout.pre_information, this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonMoreInfo1).setOnClickListener(this);
		findViewById(R.id.buttonMoreInfo2).setOnClickListener(this);
		findViewById(R.id.buttonMoreInfo3).setOnClickListener(this);
		findViewById(R.id.buttonMoreInfo4).setOnClickListener(this);
		findViewById(R.id.buttonFacebook).setOnClickListener(this);
		findViewById(R.id.buttonTwitter).setOnClickListener(this);
		findViewById(R.id.buttonMail).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		case R.id.buttonClose:
			((ARActivity) getContext()).setNormalState(this);
			break;
		case R.id.buttonFacebook:
			((ARActivity) getContext()).setNormalState(this);
			// Explicit intents to activities of this app, started from the view's context.
			intent = new Intent(getContext(), PostOnFacebookActivity2.class);
			getContext().startActivity(intent);
			break;
		case R.id.buttonTwitter:
			((ARActivity) getContext()).setNormalState(this);
			intent = new Intent(getContext(), PostOnTwitterActivity2.class);
			getContext().startActivity(intent);
			break;
		case R.id.buttonMail:
			((ARActivity) getContext()).setNormalState(this);
            
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.sns_message));
			// Sends the share message to one compose activity by explicit class name rather than
			// through a chooser.
			intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
			getContext().startActivity(intent);
			break;
		case R.id.buttonMoreInfo1:
			((ARActivity) getContext()).setNormalState(this);
			((ARActivity) getContext()).showInformation(0);
			break;
		case R.id.buttonMoreInfo2:
			((ARActivity) getContext()).setNormalState(this);
			((ARActivity) getContext()).showInformation(1);
			break;
		case R.id.buttonMoreInfo3:
			((ARActivity) getContext()).setNormalState(this);
			((ARActivity) getContext()).showInformation(2);
			break;
		case R.id.buttonMoreInfo4:
			((ARActivity) getContext()).setNormalState(this);
			((ARActivity) getContext()).showInformation(3);
			break;
		}
	}
}
