package com.melnono.smartproject.util;

import android.content.Context;
import android.net.Uri;

import com.melnono.smartproject.R;

/**
 * The TV models the simulator offers, in the order of SelectModelView's model radios, and the
 * model and size currently shown. The size is an index into the current model's inches.
 */
public class ModelInfo {

	private static final String[] MODEL_NAMES = { "ES8000", "ES7000", "ES6800", "EH5300" };
	private static final int[][] MODEL_INCHES = { { 46, 55, 60, 65, 75 }, { 46, 55, 60 }, { 40, 46, 55 }, { 32, 40, 46 } };
	private static final int[] MODEL_DESCS = { R.string.es8000, R.string.es7000, R.string.es6800, R.string.eh5300 };
	private static final int[] MODEL_ICONS = { R.drawable.icon_series_8, R.drawable.icon_series_7, R.drawable.icon_series_6, R.drawable.icon_series_5 };
	private static final int[] MODEL_IMAGES = { R.drawable.product_es8000, R.drawable.product_es7000, R.drawable.product_es6800, R.drawable.product_es5300 };

	private static int mCurrentModel = 0;
	private static int mCurrentInch = 0;

	public static int getCurrentModel() {
		return mCurrentModel;
	}

	public static void setCurrentModel(int model) {
		mCurrentModel = model;
	}

	public static int getCurrentInch() {
		return mCurrentInch;
	}

	public static void setCurrentInch(int inch) {
		mCurrentInch = inch;
	}

	public static String getModelName(int model) {
		return MODEL_NAMES[model];
	}

	public static String getCurrentModelName() {
		return getModelName(mCurrentModel);
	}

	/**
	 * The model code that the engine's scenario takes in ChangeModel.
	 */
	public static String getCurrentModelType() {
		return MODEL_NAMES[mCurrentModel];
	}

	public static int[] getModelInches(int model) {
		return MODEL_INCHES[model];
	}

	public static int[] getCurrentModelInches() {
		return getModelInches(mCurrentModel);
	}

	/**
	 * Inches of the current model at the size index.
	 */
	public static int getInch(int index) {
		return getCurrentModelInches()[index];
	}

	public static String getCurrentInchString() {
		return String.valueOf(getInch(mCurrentInch));
	}

	public static String getModelDesc(Context context, int model) {
		return context.getString(MODEL_DESCS[model]);
	}

	public static int getIcon1(int model) {
		return MODEL_ICONS[model];
	}

	public static int getModelResource(int model) {
		return MODEL_IMAGES[model];
	}

	/**
	 * The model's product page.
	 */
	public static Uri getModelMoreInfo(int model) {
		return Uri.parse("http://www.samsung.com/us/search/searchMain?Ntt=" + MODEL_NAMES[model]);
	}
}
