/*
 * Shows four information pages in a view flipper kept in step with a four-button radio group.
 * Tabs, setTab and the previous and next buttons all check a radio button, and onCheckedChanged
 * then flips the page and updates the arrows. Close and back hand control to the hosting
 * ARActivity, and the mail button sends a share text to a fixed mail compose activity.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.melnono.smartproject.ARActivity;
import com.melnono.smartproject.R;

public class InformationView extends FrameLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener  {

	private ViewFlipper mFlipper;
	private RadioGroup group;

	public InformationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public InformationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InformationView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.information, this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonPrev).setOnClickListener(this);
		findViewById(R.id.buttonNext).setOnClickListener(this);
		findViewById(R.id.buttonEMail).setOnClickListener(this);
		findViewById(R.id.buttonBack).setOnClickListener(this);
		
		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		group = (RadioGroup) findViewById(R.id.radioGroup1);
		group.setOnCheckedChangeListener(this);
		setArrow();
	}
	
	public void setTab(int i) {
		// i must be 0 to 3; checking the radio button flips the page through onCheckedChanged.
		group.check(ids[i]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonClose:
			((ARActivity)getContext()).setNormalState(this);
			break;
		case R.id.buttonBack:
			((ARActivity)getContext()).setNormalState(this);
			((ARActivity)getContext()).showPreInformation();
			break;
		case R.id.buttonPrev:
			// Stays in range because setArrow hides this button on page 0, as it hides next on
			// page 3.
			group.check(ids[mFlipper.getDisplayedChild() - 1]);
			break;
		case R.id.buttonEMail:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.info2_download));
			// The intent names one compose activity by class, so it resolves only where that app
			// is installed.
			intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
			getContext().startActivity(intent);
			
			break;
		case R.id.buttonNext:
			group.check(ids[mFlipper.getDisplayedChild() + 1]);
			break;
		}

	}

	private void setArrow() {
		// Page 0 hides previous and page 3 hides next, using INVISIBLE so the layout keeps their
		// space.
		int index = mFlipper.getDisplayedChild();
		if (index == 0) {
			findViewById(R.id.buttonPrev).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.buttonPrev).setVisibility(View.VISIBLE);
		}
		
		if (index == 3) {
			findViewById(R.id.buttonNext).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Radio ids in page order; an index into this array equals the flipper child index.
	 */
	private static final int [] ids = {R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3};
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids outside the four pages leave the page unchanged but still refresh the arrows.
		switch (checkedId) {
		case R.id.radio0:
			mFlipper.setDisplayedChild(0);
			break;
		case R.id.radio1:
			mFlipper.setDisplayedChild(1);
			break;
		case R.id.radio2:
			mFlipper.setDisplayedChild(2);
			break;
		case R.id.radio3:
			mFlipper.setDisplayedChild(3);
			break;
		}
		setArrow();
	}
}
