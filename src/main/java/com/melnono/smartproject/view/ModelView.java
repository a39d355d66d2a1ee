/*
 * Shows a summary card of the current AR snapshot: the saved image, the model name, the screen
 * size with an inch mark and the mounting style. Initial text comes from ModelInfo at
 * construction; refreshImage reloads all of it, including the style from Utils.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnono.smartproject.R;
import com.melnono.smartproject.util.ModelInfo;
import com.melnono.smartproject.util.Utils;

public class ModelView extends FrameLayout {

	public ModelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ModelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ModelView(Context context) {
		this(context, null);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.model_view, this);
		setPadding(0, 0, 0, 0);
		
		setModel(ModelInfo.getCurrentModelName());
		setInch(ModelInfo.getCurrentInchString());
	}
	
	/**
	 * Example: "55" is shown as 55".
	 */
	public void setInch(String inch) {
		((TextView)findViewById(R.id.textInch)).setText(inch + "\"");
	}
	

	public void setModel(String modelName) {
		((TextView)findViewById(R.id.textModel)).setText(modelName);
	}

	public void setType(int type) {
		// Only 0 maps to the wall label; any other value shows the stand label.
		if (type == 0)
			((TextView)findViewById(R.id.textARStyle)).setText("Wall-mounted");
		else
			((TextView)findViewById(R.id.textARStyle)).setText("Stand");
	}
	
	public void refreshImage() {
		try {
			// Reads a fixed snapshot path on each call; any exception is printed and swallowed,
			// skipping the remaining updates.
			Bitmap bg = BitmapFactory.decodeFile("/sdcard/arSnapshot.jpg");
			((ImageView)findViewById(R.id.imageBitmap)).setBackgroundDrawable(new BitmapDrawable(bg));
			setModel(ModelInfo.getCurrentModelName());
			setInch(ModelInfo.getCurrentInchString());
			setType(Utils.getARType());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
