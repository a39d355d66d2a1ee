/*
 * Shows a tabbed information panel: one radio group pages a ViewFlipper, and a second group picks
 * the video and thumbnail used by the middle play button. Three buttons play videos through
 * Utils.playVideo. Both groups report to the same onCheckedChanged, which switches on the checked
 * id alone, so radio ids must differ across the groups. viewTab makes the panel visible and
 * selects a page, and Close hands control back to ARActivity.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.melnono.smartproject.ARActivity;
import com.melnono.smartproject.R;
import com.melnono.smartproject.util.Utils;

public class SmartInformationView extends FrameLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	public SmartInformationView(Context context) {
		super(context);
		init(context);
	}
	
	public SmartInformationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SmartInformationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Kept as a field because viewTab checks its radios; the second group needs no reference once
	 * its listener is set.
	 */
	private RadioGroup group;

	private void init(Context context) {
		inflate(context, R.layout.smart_information, this);
		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonPlay1).setOnClickListener(this);
		findViewById(R.id.buttonPlay2).setOnClickListener(this);
		findViewById(R.id.buttonPlay3).setOnClickListener(this);
		

		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);

		group = (RadioGroup) findViewById(R.id.radioGroup1);
		group.setOnCheckedChangeListener(this);
		
		final RadioGroup group2 = (RadioGroup) findViewById(R.id.radioSmartGroup2);
		group2.setOnCheckedChangeListener(this);
		
		Log.d("LOG", "init");
	}
	
	/**
	 * Tabs 0 to 2 check the matching radio, whose listener flips the page; any other value only
	 * shows the view. If that radio is already checked, RadioGroup sends no callback and the
	 * flipper keeps its current page.
	 */
	public void viewTab(int tab){
		setVisibility(VISIBLE);
		Log.d("LOG", "viewTab="+tab);
		switch (tab) {
		case 0:
			group.check(R.id.radio0);
			break;
		case 1:
			group.check(R.id.radio1);
			break;
		case 2:
			group.check(R.id.radio2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonClose:
			((ARActivity)getContext()).setNormalState(this);
			break;
		case R.id.buttonPlay1:
			Utils.playVideo(getContext(), 1451038916001L);
			break;
		case R.id.buttonPlay2:
			// Plays whichever video was last chosen in the second group, as held in videoId.
			Utils.playVideo(getContext(), videoId);
			break;
		case R.id.buttonPlay3:
			Utils.playVideo(getContext(), 1441662873001L);
			break;
		default:
			break;
		}
	}

	private ViewFlipper mFlipper;
	/**
	 * Starts at the same id that radioSmartButton4 sets, so play button 2 has a video before any
	 * choice is made.
	 */
	private long videoId = 1439711870001L;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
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
		// Each option in the second group swaps the thumbnail, shows play button 2 and selects the
		// video that button will play.
		case R.id.radioSmartButton4:
			((ImageView)findViewById(R.id.imageView1)).setImageResource(R.drawable.thumbnail_02_01);
			findViewById(R.id.buttonPlay2).setVisibility(VISIBLE);
			videoId = 1439711870001L;
			break;
		case R.id.radioSmartButton5:
			((ImageView)findViewById(R.id.imageView1)).setImageResource(R.drawable.thumbnail_02_02);
			findViewById(R.id.buttonPlay2).setVisibility(VISIBLE);
			videoId = 1439756864001L;
			break;
		case R.id.radioSmartButton6:
			((ImageView)findViewById(R.id.imageView1)).setImageResource(R.drawable.thumbnail_02_03);
			findViewById(R.id.buttonPlay2).setVisibility(VISIBLE);
			videoId = 1439746567001L;
			break;
		}
	}
}
