/*
 * Displays a radio button label as a number followed by " inch", with the number drawn at twice
 * the size of the suffix and larger on tablets.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.melnono.smartproject.util.Utils;

public class InchRadioButton extends RadioButton {
	
	public InchRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reformats the label given in the layout; the cast needs that text to be a plain String.
		setInch((String) getText());
	}

	public InchRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInch((String) getText());
	}

	public InchRadioButton(Context context) {
		super(context);
		setInch((String) getText());
	}

	public void setInch(String text) {
		int len = text.length();
		String s = text + " inch";
		SpannableStringBuilder sps = new SpannableStringBuilder(s);
		if (Utils.isTab()) {
			// Sizes are in pixels. Example: "42" gives len 2 and "42 inch" of length 7, so
			// characters 0 to 1 get 36 and 2 to 6, the space and suffix, get 18.
			sps.setSpan(new AbsoluteSizeSpan(36), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sps.setSpan(new AbsoluteSizeSpan(18), len, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			sps.setSpan(new AbsoluteSizeSpan(28), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sps.setSpan(new AbsoluteSizeSpan(14), len, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(sps);
	}

	public void setInch(int i) {
		setInch(String.valueOf(i));
	}

}
