/*
 * Runs a two-page loading screen: seven dot images light up in turn while a first page of step
 * notes is shown, then a second page of notices and a start button appear. Becoming visible in a
 * window resets to the first page and starts both a 15000 ms timer and a background loop. Becoming
 * hidden clears the loop flag, and when the loop exits the task switches to the second page. Taps
 * on the start button reach the caller's listener with this view as source.
 */
package com.melnono.smartproject.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnono.smartproject.R;

public class FeatureLoading1 extends LinearLayout implements View.OnClickListener {

	/**
	 * Loop flag for AnimationTask: set on the UI thread by showFirstPage and loadingDone, read by
	 * the background loop before each 300 ms tick.
	 */
	private boolean mbAni = true;
	private final static int [] loading_animation_ids = {
			R.id.imageLoading1,
			R.id.imageLoading2,
			R.id.imageLoading3,
			R.id.imageLoading4,
			R.id.imageLoading5,
			R.id.imageLoading6,
			R.id.imageLoading7};
	/**
	 * Position of the last pressed dot, from -1 to 6; -1 means all dots were just cleared and the
	 * next tick presses dot 0.
	 */
	private int index = 0;
	private OnClickListener mClickListener = null;
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			showNextPage();
		}
	};
	public FeatureLoading1(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
 
	}

	public FeatureLoading1(Context context) {
		super(context);
		init(context);
		
	}

	private void init(Context context) {
		inflate(context, R.layout.feature_loading_1, this);
		findViewById(R.id.buttonStart).setOnClickListener(this);
		// Dot 0 starts pressed to match index 0, so the first tick continues with dot 1.
		findViewById(loading_animation_ids[0]).setPressed(true);
	}

	private void showNextPage() {
		((TextView)findViewById(R.id.textTitle1)).setText("Notice. 1");
		((TextView)findViewById(R.id.textTitle2)).setText("Notice. 2");
		((TextView)findViewById(R.id.textTitle3)).setText("Notice. 3");
		
		((TextView)findViewById(R.id.textView1)).setText(R.string.loading_msg_1_2);
		((TextView)findViewById(R.id.textView2)).setText(R.string.loading_msg_2_2);
		((TextView)findViewById(R.id.textView3)).setText(R.string.loading_msg_3_2);
		((TextView)findViewById(R.id.textView4)).setText(R.string.loading_msg_4_2);
		((ImageView)findViewById(R.id.imageView1)).setImageResource(R.drawable.icon_tap_3);
		((ImageView)findViewById(R.id.imageView2)).setImageResource(R.drawable.icon_tap_4);
		((ImageView)findViewById(R.id.imageView3)).setImageResource(R.drawable.icon_tap_5);
	}
	
	public void startProgress() {
		// After 15000 ms the second page text is shown even if loading is not done; onPostExecute
		// shows it again when it is. An earlier run's timer is dropped, so each run waits 15000 ms.
		removeCallbacks(mRunnable);
		postDelayed(mRunnable, 15000);
		post(new Runnable() {
			@Override
			public void run() {
				new AnimationTask().execute();
			}
		});
	}

	class AnimationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Each pass is one 300 ms tick; seven dots plus one clearing step make a full cycle of
			// eight ticks, 2400 ms.
			while(mbAni) {
				try { Thread.sleep(300); } catch (InterruptedException e) {}
				// called directly; the update itself is posted to the UI thread
				onProgressUpdate();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the loop ends: switches to the notices page, hides the
			// dot frame and reveals the start button.
			showNextPage();
			findViewById(R.id.frameLayout1).setVisibility(View.GONE);
			findViewById(R.id.buttonStart).setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			post(new Runnable() {
				@Override
				public void run() {
					index++;
					// Example: ticks raise index from 1 to 6, pressing each dot; the next tick
					// reaches 7, clears all seven and sets -1, so the following tick presses dot 0
					// again.
					if (index == 7) {
						index = -1;
						for (int i = 0; i < 7; i++ ) {
							findViewById(loading_animation_ids[i]).setPressed(false);
						}
					} else {
						findViewById(loading_animation_ids[index]).setPressed(true);
					}
				}
			});
			super.onProgressUpdate(values);
		}
	}

	public void showFirstPage() {
		((TextView)findViewById(R.id.textTitle1)).setText("STEP. 1");
		((TextView)findViewById(R.id.textTitle2)).setText("STEP. 2");
		((TextView)findViewById(R.id.textTitle3)).setText("STEP. 3");
		
		((TextView)findViewById(R.id.textView1)).setText(R.string.loading_msg_1_1);
		((TextView)findViewById(R.id.textView2)).setText(R.string.loading_msg_2_1);
		((TextView)findViewById(R.id.textView3)).setText(R.string.loading_msg_3_1);
		((TextView)findViewById(R.id.textView4)).setText(R.string.loading_msg_4_1);
		((ImageView)findViewById(R.id.imageView1)).setImageResource(R.drawable.icon_print);
		((ImageView)findViewById(R.id.imageView2)).setImageResource(R.drawable.icon_tap_1);
		((ImageView)findViewById(R.id.imageView3)).setImageResource(R.drawable.icon_tap_2);
		// Restores the progress layout that onPostExecute changed, so the screen can run again
		// each time it is shown.
		findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonStart).setVisibility(View.GONE);
		index = 0;
		// Must be true before startProgress runs the new task, or its loop would exit at once and
		// jump straight to the second page.
		mbAni = true;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Showing resets to the first page and starts another timer and animation task; hiding ends
		// the loop, so it does not hold AsyncTask's serial executor.
		if (visibility == View.VISIBLE) {
			showFirstPage();
			startProgress();
		} else {
			loadingDone();
		}
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		mClickListener = listener;
		
	}

	public void loadingDone() {
		// Only clears the flag; the loop sees it after its current sleep, up to 300 ms later, and
		// the page switch follows in onPostExecute.
		mbAni = false;
	}

	@Override
	public void onClick(View v) {
		if (mClickListener != null) {
			mClickListener.onClick(this);
		}
	}
}
