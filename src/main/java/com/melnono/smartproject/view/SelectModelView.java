/*
 * Shows a model picker whose two radio groups, model and inch size, edit a pending selection held
 * in IndexModel and IndexInch. The selection starts from the values stored in ModelInfo. Choosing
 * a model refreshes the texts, images, TV icon and inch labels, and resets the inch to the first
 * entry. Both init and each return to VISIBLE reload the stored values, so a choice that was not
 * confirmed is dropped when the view is shown again. Only the View AR button writes the selection
 * back to ModelInfo and the ARActivity; Close leaves it unchanged.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnono.smartproject.ARActivity;
import com.melnono.smartproject.R;
import com.melnono.smartproject.util.ModelInfo;
import com.melnono.smartproject.util.Utils;

public class SelectModelView extends FrameLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	public SelectModelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SelectModelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SelectModelView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.select_model, this);

		findViewById(R.id.buttonClose).setOnClickListener(this);
		findViewById(R.id.buttonViewAR).setOnClickListener(this);
		findViewById(R.id.buttonMoreInfo).setOnClickListener(this);
		
		IndexModel = ModelInfo.getCurrentModel();
		IndexInch = ModelInfo.getCurrentInch();
		
		RadioGroup group;
		group = (RadioGroup) findViewById(R.id.radioGroupModel);
		group.setOnCheckedChangeListener(this);
		// onCheckedChanged is also called directly because RadioGroup.check does not notify the
		// listener when that id is already checked, and the texts and images must be filled in
		// either way.
		group.check(ModelIds[IndexModel]);
		onCheckedChanged(group, ModelIds[IndexModel]);
		
		// the model change resets IndexInch, so restore the stored inch
		group = (RadioGroup) findViewById(R.id.radioGroupInch);
		// The inch listener is attached only here, so the inch check made inside the model refresh
		// above reached no listener. The check below then sets IndexInch through findIndex: a
		// stored inch of 2 checks radio_inch2, and IndexInch becomes 2.
		group.setOnCheckedChangeListener(this);
		group.check(InchIds[ModelInfo.getCurrentInch()]);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Repeats the steps of init so the pickers show the stored model and inch each time the
		// view becomes visible, discarding any choice not confirmed with View AR.
		if(visibility == VISIBLE){
			IndexModel = ModelInfo.getCurrentModel();
			IndexInch = ModelInfo.getCurrentInch();
			
			RadioGroup group;
			group = (RadioGroup) findViewById(R.id.radioGroupModel);
			group.setOnCheckedChangeListener(this);
			group.check(ModelIds[IndexModel]);
			onCheckedChanged(group, ModelIds[IndexModel]);
			
			// the model change resets IndexInch, so restore the stored inch
			group = (RadioGroup) findViewById(R.id.radioGroupInch);
			group.setOnCheckedChangeListener(this);
			group.check(InchIds[ModelInfo.getCurrentInch()]);
		}else{
			super.onVisibilityChanged(changedView, visibility);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonClose:
			((ARActivity)getContext()).setNormalState(this);
			setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_down));
			break;
		case R.id.buttonMoreInfo:
			// Uses the pending model, which can differ from the stored one, to get the URI opened
			// by the viewer intent.
			final Intent intent = new Intent(Intent.ACTION_VIEW, ModelInfo.getModelMoreInfo(IndexModel));
			getContext().startActivity(intent);
			break;
		case R.id.buttonViewAR:
			// ModelInfo and saveModel are updated only when the selection differs from the stored
			// one; in both cases the view then closes the same way as Close.
			if(IndexModel != ModelInfo.getCurrentModel() || IndexInch != ModelInfo.getCurrentInch()){
				ModelInfo.setCurrentModel(IndexModel);
				ModelInfo.setCurrentInch(IndexInch);
				((ARActivity)getContext()).saveModel(IndexModel, IndexInch);
			}
			((ARActivity)getContext()).setNormalState(this);
			setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_down));
			break;
		}
	}

	/**
	 * Pending selection: IndexModel is a position in ModelIds and IndexInch a position in InchIds,
	 * both set by onCheckedChanged from the checked radio id.
	 */
	private int IndexModel, IndexInch;

	/**
	 * A radio's position in this array is the model index passed to every ModelInfo call.
	 */
	private static final int ModelIds[] = { R.id.radio_model0,
			R.id.radio_model1, R.id.radio_model2, R.id.radio_model3 };

	/**
	 * Five inch radios; the inch list ModelInfo gives for a model fills them from position 0, so
	 * it can hold at most five entries.
	 */
	private static final int InchIds[] = { R.id.radio_inch0, 
			R.id.radio_inch1, R.id.radio_inch2, R.id.radio_inch3, R.id.radio_inch4 };

	/**
	 * Linear search that returns the position of target in ids, or -1 when it is absent.
	 */
	private int findIndex(int target, final int ids[]) {
		for (int i = 0, max = ids.length; i < max; i++) {
			if (ids[i] == target)
				return i;
		}
		return -1;
	}
	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group.getId() == R.id.radioGroupModel){
			IndexModel = findIndex(checkedId, ModelIds);
			((TextView)findViewById(R.id.textModel)).setText(ModelInfo.getModelName(IndexModel));
			((TextView)findViewById(R.id.textDesc)).setText(ModelInfo.getModelDesc(getContext(), IndexModel));
			((ImageView)findViewById(R.id.imageIconSeries)).setImageResource(ModelInfo.getIcon1(IndexModel));
			((ImageView)findViewById(R.id.imageModel)).setImageResource(ModelInfo.getModelResource(IndexModel));
			
			// Inch radios 3 and 4 are offered only for model 0; INVISIBLE keeps their space in the
			// layout.
			if(IndexModel == 0){
				findViewById(R.id.radio_inch3).setVisibility(View.VISIBLE);
				findViewById(R.id.radio_inch4).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.radio_inch3).setVisibility(View.INVISIBLE);
				findViewById(R.id.radio_inch4).setVisibility(View.INVISIBLE);
			}
			
			/** Changes the TV icon image depending on the selected model. */
			if(IndexModel == 0 || IndexModel==2){
				final ImageView tv = (ImageView)findViewById(R.id.imageIconTV);
				// Only tablets get a new image and fixed pixel margins here; on other devices the
				// icon keeps its current image and position for models 0 and 2.
				if(Utils.isTab()){
					tv.setImageResource(R.drawable.icon_smart_tv_logo_01);
					final FrameLayout.LayoutParams params = (LayoutParams) tv.getLayoutParams();
					params.leftMargin = 963;
					params.topMargin = 167;
					tv.setLayoutParams(params);
				}
			}else{
				final ImageView tv = (ImageView)findViewById(R.id.imageIconTV);
				tv.setImageResource(R.drawable.icon_smart_tv_logo);
				if(Utils.isTab()){
					tv.setImageResource(R.drawable.icon_smart_tv_logo);
					final FrameLayout.LayoutParams params = (LayoutParams) tv.getLayoutParams();
					params.leftMargin = 852;
					params.topMargin = 155;
					tv.setLayoutParams(params);
				}
			}	
			
			// Labels the inch radios in order; positions past inches.length keep whatever label
			// they had before.
			final int []inches = ModelInfo.getModelInches(IndexModel);
			for (int i = 0, max = inches.length; i < max; i++) {
				((InchRadioButton)findViewById(InchIds[i])).setInch(inches[i]);
			}
			
			// Set directly because during init the inch group has no listener yet, and the check
			// below sends no callback when radio_inch0 is already checked.
			IndexInch = 0;
			final RadioGroup g = (RadioGroup) findViewById(R.id.radioGroupInch);
			g.check(InchIds[0]);
			
			
		}else if(group.getId() == R.id.radioGroupInch){
			IndexInch = findIndex(checkedId, InchIds);
		}
		
		
	}
}
