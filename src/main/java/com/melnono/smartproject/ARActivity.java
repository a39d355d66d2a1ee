/*
 * Drives a single-screen AR viewer: the activity hosts the tiComponent engine inside a
 * FrameLayout, loads a scenario packed in the APK, and overlays model and inch controls plus popup
 * views. Model changes flow from the arrow and setting controls through ModelInfo into setModel,
 * which refreshes the labels and enqueues a ChangeModel command for the engine. The engine calls
 * back into setARInfo with string messages that end the loading screen, lock controls during an
 * animation, or report a saved snapshot, which SnapShot then composites into a captioned JPEG.
 * mState decides which controls accept clicks, and ScreenReceiver's static flags let onPause close
 * popups after a screen on or off broadcast.
 */
package com.melnono.smartproject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.FontMetrics;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnono.smartproject.util.ModelInfo;
import com.melnono.smartproject.util.Utils;
import com.melnono.smartproject.view.FeatureLoading1;
import com.melnono.smartproject.view.ImageCaptureView;
import com.melnono.smartproject.view.InformationView;
import com.melnono.smartproject.view.SmartInformationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ti.dfusionmobile.tiComponent;

/**
 * The lifecycle order matters: onCreate registers the screen receiver and shows the splash,
 * onStart builds the engine and loads the scenario, onResume plays it, onPause pauses it, and
 * onStop tears the engine down so the next onStart builds a fresh one.
 */
public class ARActivity extends Activity implements OnClickListener {
	/**
	 * UI states held in mState. Only STATE_INIT turns the control listeners on; every other value
	 * disables them, except the camera button during STATE_ANIMATION.
	 */
	private static final int STATE_FIRST_LOADING = 1;
	private static final int STATE_INIT = 2;
	private static final int STATE_ANIMATION = 3;
	private static final int STATE_LOADING = 4;
	private static final int STATE_POPUP = 5;
	private static final int STATE_SNAPSHOT = 6;
	/**
	 * Appended to the APK's sourceDir in loadScenario, so the engine is given a path that points
	 * inside the package file.
	 */
	private static final String SCENARIO_NAME = "/assets/Scenario/AR_SmartTV.dpd";

	/**
	 * Non-null only between initComponent in onStart and onStop. sendToLua and
	 * sendToLuaForSnapshot check it, so commands issued outside that window are dropped.
	 */
	private tiComponent _tiComponent;
	/**
	 * Set by initComponent only when it created a new engine host layout. The lifecycle methods
	 * consult it before touching _tiComponent or _frameLayout.
	 */
	private boolean _isInitializedCorrectly;
	private FrameLayout _frameLayout;
	/**
	 * Acquired in onStart and released and cleared in onStop, so at most one lock is held at a
	 * time.
	 */
	private WakeLock wakeLock = null;
	private LinearLayout mProgress = null;
	/**
	 * Created along with the activity on the main thread, so runnables posted from setARInfo run
	 * there.
	 */
	private Handler mHandler = new Handler();
	private BroadcastReceiver mReceiver;
	
	/**
	 * Written only through setState after this initial value.
	 */
	private int mState = STATE_FIRST_LOADING;
	/**
	 * Index into the current model's inch list, kept within 0..MaxInch by the arrow visibility in
	 * setModel. MaxInch is the last valid index, so a model with 4 sizes gives MaxInch 3.
	 */
	int CurrentInch;
	int MaxInch;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// 로딩 중 클릭 막기 
		FeatureLoading1 loadView = (FeatureLoading1) findViewById(R.id.featureLoading);
		// The loading overlay gets this activity as its listener directly rather than through
		// setClickListener, so a tap on it still dismisses it while the other controls are
		// disabled.
		loadView.setOnClickListener(this);
		loadView.setVisibility(View.VISIBLE);
		
		// ScreenReceiver 설정 
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		// Unregistered in onDestroy. The receiver only writes ScreenReceiver's static flags, which
		// onResume and onPause read.
		registerReceiver(mReceiver, filter);
		
		// Only a fresh start shows the splash and schedules its removal; a restored instance skips
		// both.
		if(savedInstanceState == null) 
		{
			// 초기 splash 3초간 보여주고 서서히 없어지게
			findViewById(R.id.imageSplash).setVisibility(View.VISIBLE);
			findViewById(R.id.imageSplash).postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs on the main thread 3 seconds after the post, without holding it meanwhile.
					ImageView imgv = (ImageView)findViewById(R.id.imageSplash);
					imgv.setAnimation(AnimationUtils.loadAnimation(ARActivity.this, android.R.anim.fade_out));
					((FrameLayout)imgv.getParent()).removeView(imgv);
				}
			}, 3000);
		}
		
		// 모델 정보 가져와서 기본 설정 
		CurrentInch = ModelInfo.getCurrentInch();
		// Read before setModel so the arrow visibility uses the current model's range.
		// setModel(true) also tries to send, but _tiComponent is still null here, so nothing
		// reaches the engine yet.
		MaxInch = ModelInfo.getCurrentModelInches().length-1;
		setModel();
	}

	/**
	 * Hides the given view and returns to STATE_INIT, which re-enables the controls; this is a
	 * public way to close a popup.
	 */
	public void setNormalState(View v) {
		v.setVisibility(View.GONE);
		setState(STATE_INIT);
	}

	/**
	 * Every state change rewires the listeners through setClickListener, and the STATE_ANIMATION
	 * check there sees the value just stored.
	 */
	private void setState(int state) {
		mState = state;
		
		if (mState == STATE_INIT) {
			setClickListener(true);
		} else {
			setClickListener(false);
		}
	}

	public void saveModel(int modelType, int inch) {
		saveModel(modelType, inch, true);
	}

	/**
	 * Stores the model and inch in ModelInfo first and recomputes MaxInch from the new model
	 * before setModel, so the arrows reflect the new range. With send set to false, only the
	 * screen updates and no ChangeModel is enqueued.
	 */
	public void saveModel(int m, int inch, boolean send) 
	{
		// 모델 정보 저장 
		ModelInfo.setCurrentModel(m);
		ModelInfo.setCurrentInch(inch);
		MaxInch = ModelInfo.getCurrentModelInches().length-1;
		Log.i("LOG", "inches="+MaxInch);
		CurrentInch = inch;	
		setModel(send);
	}
	
	private void setModel() 
	{
		setModel(true);
	}
	
	/**
	 * Refreshes the model name label (its size and top margin), the inch label and the arrows from
	 * ModelInfo and CurrentInch, then optionally forwards the selection to the engine.
	 */
	private void setModel(boolean send) 
	{
		// 모델 명 셋팅 
		TextView txtModel = ((TextView) findViewById(R.id.textModel));
		txtModel.setText(ModelInfo.getCurrentModelName());
		FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) txtModel.getLayoutParams();
		
		// Models 0 and 2 get a smaller font and margin than all others, in pixels. For example, a
		// tablet showing model 2 uses 37 px text 120 px from the top, and a phone showing model 1
		// uses 30 px text 70 px down.
		if( Utils.isTab() )
		{
			// 타블렛일 경우 텍스트 사이즈 및 위치 조절 
			switch (ModelInfo.getCurrentModel())
			{
				case 0:
				case 2:
					{
						txtModel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 37.0F );
						para.topMargin = 120;
						break;
					}
				default:// 그 외 
					{
						txtModel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46.0F );
						para.topMargin = 132;
						break;
					}
			}
		}
		else
		{
			// 스마트폰일 경우 텍스트 사이즈 및 위치 조절 
			switch (ModelInfo.getCurrentModel())
			{
				case 0:
				case 2:
					{
						txtModel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.0F );
						para.topMargin = 67;
						break;
					}
				default:// 그 외 
					{
						txtModel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0F );
						para.topMargin = 70;
						break;
					}
			}
		}
		// The margin edits take effect only once the params are set back on the view.
		txtModel.setLayoutParams(para);
		
		// <> HTML tag 표시하도록
		String value = String.valueOf(ModelInfo.getInch(CurrentInch));
		((TextView) findViewById(R.id.textInch)).setText( Html.fromHtml( value ) );

		// 현재 크기에 따라 화살표 표시 
		if(CurrentInch==0)
		{
			findViewById(R.id.buttonLeft).setVisibility( View.INVISIBLE );
		}
		else
		{
			findViewById(R.id.buttonLeft).setVisibility( View.VISIBLE );
		}
		
		// Hiding an end arrow also stops its clicks, since invisible views receive no touches.
		// This keeps onClick's increments and decrements within 0..MaxInch.
		if(CurrentInch==MaxInch)
		{
			findViewById(R.id.buttonRight).setVisibility( View.INVISIBLE );
		}
		else
		{
			findViewById(R.id.buttonRight).setVisibility( View.VISIBLE );
		}
		
		// Lua 스크립트에 모델 변경 전달 
		if( send )
		{
			sendToLua();
		}
	}
	
	private void sendToLua() 
	{
		if (_tiComponent != null) 
		{
	        // The arguments are positional: the model type first, then the inch value turned into
	        // text.
	        String[] args = { ModelInfo.getCurrentModelType(), "" + ModelInfo.getInch(CurrentInch) };
	        _tiComponent.enqueueCommand("ChangeModel", args);
		}
	}
	
	private void sendToLuaForSnapshot() 
	{
		if (_tiComponent != null) 
		{
			// The snapshot command carries no arguments; the engine answers later through
			// setARInfo with OkSaveSnapshot.
			String args[] = {};
			_tiComponent.enqueueCommand("MakeSnapshot", args);        
		}
	}
	
	/**
	 * Applies one listener and one enabled flag to all eight controls. The camera is exempt during
	 * STATE_ANIMATION, so it stays usable while the animation runs.
	 */
	private void setClickListener(boolean isClickable) 
	{
		OnClickListener listener = isClickable ? this : null;
		
		findViewById(R.id.buttonInfo).setOnClickListener(listener);
		if (mState == STATE_ANIMATION) 
		{
			findViewById(R.id.buttonCamera).setOnClickListener(this);
		}
		else 
		{
			findViewById(R.id.buttonCamera).setOnClickListener(listener);
		}
		
		findViewById(R.id.buttonSetting).setOnClickListener(listener);
		findViewById(R.id.buttonLeft).setOnClickListener(listener);
		findViewById(R.id.buttonRight).setOnClickListener(listener);

		findViewById(R.id.textView1).setOnClickListener(listener);
		findViewById(R.id.textView2).setOnClickListener(listener);
		findViewById(R.id.textView3).setOnClickListener(listener);

		findViewById(R.id.buttonInfo).setEnabled(isClickable);
		if (mState == STATE_ANIMATION) {
			findViewById(R.id.buttonCamera).setEnabled(true);
		} else {
			findViewById(R.id.buttonCamera).setEnabled(isClickable);
		}
		findViewById(R.id.buttonSetting).setEnabled(isClickable);
		findViewById(R.id.buttonLeft).setEnabled(isClickable);
		findViewById(R.id.buttonRight).setEnabled(isClickable);

		findViewById(R.id.textView1).setEnabled(isClickable);
		findViewById(R.id.textView2).setEnabled(isClickable);
		findViewById(R.id.textView3).setEnabled(isClickable);
	}
	
	/**
	 * mProgress doubles as a shown flag, so a second call while the bar is up neither looks it up
	 * again nor changes state.
	 */
	private void showProgressbar() 
	{
		if (mProgress == null) 
		{
			mProgress = (LinearLayout) findViewById(R.id.progressBar1);
			mProgress.setVisibility(View.VISIBLE);
			setState(STATE_LOADING);
		}
	}

	/**
	 * Returns to STATE_INIT only if the bar was showing. SnapShot.onPostExecute then overrides
	 * that with STATE_SNAPSHOT.
	 */
	private void hideProgressbar() 
	{

		if (mProgress != null) 
		{
			mProgress.setVisibility(View.GONE);
			mProgress = null;
			setState(STATE_INIT);
		}
	}

	public void showInformation(int index) 
	{
		ViewStub stub = (ViewStub) findViewById(R.id.stubInformationView);
		// A ViewStub is replaced by its layout on the first inflate, after which the stub id no
		// longer resolves. Later calls therefore find null and just show the existing view.
		if (stub != null)
			stub.inflate();
		else
			findViewById(R.id.informationView).setVisibility(View.VISIBLE);
		((InformationView) findViewById(R.id.informationView)).setTab(index);
		setState(STATE_POPUP);
	}

	public void showPreInformation() 
	{
		ViewStub stub = (ViewStub) findViewById(R.id.stubPreInformationView);
		if (stub != null)
			stub.inflate();
		else
			findViewById(R.id.preInformationView).setVisibility(View.VISIBLE);
		setState(STATE_POPUP);
		
	}

	/**
	 * Popup openers and the camera move to a state other than INIT, which disables the controls.
	 * They stay disabled until a back press, the loading tap or an engine message restores
	 * STATE_INIT.
	 */
	@Override
	public void onClick(View v) 
	{

		switch (v.getId()) {
		case R.id.textView1: 
		{
			// Same inflate-once pattern as showInformation; the three text views differ only in
			// the tab index passed to viewTab.
			ViewStub stub = (ViewStub) findViewById(R.id.stubSmartInformationView);
			if (stub != null)
				stub.inflate();
			((SmartInformationView) findViewById(R.id.smartInformationView)).viewTab(0);
			setState(STATE_POPUP);
			break;
		}
		case R.id.textView2: 
		{
			ViewStub stub = (ViewStub) findViewById(R.id.stubSmartInformationView);
			if (stub != null)
				stub.inflate();
			((SmartInformationView) findViewById(R.id.smartInformationView)).viewTab(1);
			setState(STATE_POPUP);
			break;
		}
		case R.id.textView3: 
		{
			ViewStub stub = (ViewStub) findViewById(R.id.stubSmartInformationView);
			if (stub != null)
				stub.inflate();
			((SmartInformationView) findViewById(R.id.smartInformationView)).viewTab(2);
			setState(STATE_POPUP);
			break;
		}
		case R.id.buttonSetting: 
		{
			ViewStub stub = (ViewStub) findViewById(R.id.stubSelectModelView);
			if (stub != null)
				stub.inflate();
			else
				findViewById(R.id.selectModelView).setVisibility(View.VISIBLE);
			findViewById(R.id.selectModelView).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_up));

			setState(STATE_POPUP);
			break;
		}
		case R.id.buttonLeft: 
		{
			// Writes the new index back to ModelInfo before setModel reads it, so both agree. Only
			// the size step changes, not the model.
			CurrentInch--;
			ModelInfo.setCurrentInch(CurrentInch);
			setModel();
			break;
		}
		case R.id.buttonRight: 
		{
			CurrentInch++;
			ModelInfo.setCurrentInch(CurrentInch);
			setModel();
			break;
		}
		case R.id.buttonCamera: 
		{
			// STATE_SNAPSHOT is set first, then showProgressbar replaces it with STATE_LOADING.
			// Either way the controls are disabled until the composite is shown.
			setState(STATE_SNAPSHOT);
			showProgressbar();
			try 
			{
				// Any earlier capture is deleted before the engine is asked for a new one, and
				// failures are ignored. makeBitmap later reads this same path.
				File targetFile = new File("/sdcard/arSnapshot.jpg");
				targetFile.delete();
			} catch (Exception e) 
			{
			}
			sendToLuaForSnapshot();
			break;
		}
		case R.id.buttonInfo: 
		{
			showPreInformation();
			break;
		}
		case R.id.featureLoading: 
		{
			findViewById(R.id.featureLoading).setVisibility(View.GONE);
			setState(STATE_INIT);
			break;
		}
		}
	}

	/**
	 * Runs on the SnapShot worker thread. It reads the engine's capture, draws it on a black
	 * canvas, and writes the model name, a logo, the inch size and a mounting label in a caption
	 * band below it. The result is saved as /sdcard/arSnapshot1.jpg at JPEG quality 100.
	 */
	private void makeBitmap() 
	{
		// Returns null when the file is absent or cannot be decoded. The drawBitmap call below
		// then throws, which is caught, so the picture area stays black.
		Bitmap arImage = BitmapFactory.decodeFile("/sdcard/arSnapshot.jpg");

		if (Utils.isTab()) 
		{
			// 가로, 세로
			Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			canvas.drawColor(Color.BLACK);
			try 
			{
				canvas.drawBitmap(arImage, 0, 0, null);
			} 
			catch (Exception e) 
			{
			}
			// Moves the origin to y 752, so the caption draws in the bottom 48 px of the 800 px
			// canvas. The phone branch uses y 480 of 520, a 40 px band.
			canvas.translate(0, 752);
						
			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(20);

			FontMetrics fm = textPaint.getFontMetrics();
			float ascent = -fm.ascent;
			// The baseline sits the text's ascent plus 17 px below the band top, putting the top
			// of the glyphs about 17 px into the band. With an ascent of 19 px, the baseline lands
			// at canvas y 752 + 36 = 788.
			canvas.drawText(ModelInfo.getCurrentModelName(), 24, 0 + ascent + 17, textPaint);

			textPaint.setColor(0xffa8a8a8);
			textPaint.setTextSize(16);
			fm = textPaint.getFontMetrics();
			ascent = -fm.ascent;

			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.capture_logo);
			// ARType is set from the OkSaveSnapshot message in setARInfo. A value of 0 gives the
			// Wall-mounted label; any other value gives the Stand label, with the logo and inch
			// text placed further right.
			if( Utils.getARType() == 0 ) 
			{
				canvas.drawBitmap(icon, 655, 14, null);
				canvas.drawText(ModelInfo.getCurrentInchString() + "\"", 785, 0 + ascent + 17, textPaint);
				canvas.drawText("Wall-mounted", 840, 0 + ascent + 17, textPaint);
			} 
			else 
			{
				canvas.drawBitmap(icon, 712, 14, null);
				canvas.drawText(ModelInfo.getCurrentInchString() + "\"", 844, 0 + ascent + 17, textPaint);
				canvas.drawText("Stand", 901, 0 + ascent + 17, textPaint);
			}
			// The composite goes to a separate file, so arSnapshot.jpg is left as it was. Write
			// errors are only printed and do not stop onPostExecute from showing the capture view.
			FileOutputStream fos = null;
			try 
			{
				fos = new FileOutputStream("/sdcard/arSnapshot1.jpg");
				bitmap.compress(CompressFormat.JPEG, 100, fos);
				fos.flush();
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// Closed whether or not the write went through.
				try 
				{
					if (fos != null) fos.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		else 
		{
			Bitmap bitmap = Bitmap.createBitmap(639, 520, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			canvas.drawColor(Color.BLACK);
			try 
			{
				canvas.drawBitmap(arImage, 0, 0, null);
			} 
			catch (Exception e) 
			{
			}
			// Same layout as the tablet branch scaled to the phone canvas, with 14 px offsets from
			// the band top in place of 17.
			canvas.translate(0, 480);

			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(16);

			FontMetrics fm = textPaint.getFontMetrics();
			float ascent = -fm.ascent;
			canvas.drawText(ModelInfo.getCurrentModelName(), 18, 0 + ascent + 14, textPaint);

			textPaint.setColor(0xffa8a8a8);
			textPaint.setTextSize(14);
			fm = textPaint.getFontMetrics();
			ascent = -fm.ascent;

			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.capture_logo);
			if( Utils.getARType() == 0 ) 
			{
				canvas.drawBitmap(icon, 366, 12, null);
				canvas.drawText(ModelInfo.getCurrentInchString() + "\"", 462, 0 + ascent + 14, textPaint);
				canvas.drawText("Wall-mounted", 498, 0 + ascent + 14, textPaint);
			} 
			else 
			{
				canvas.drawBitmap(icon, 426, 12, null);
				canvas.drawText(ModelInfo.getCurrentInchString() + "\"", 519, 0 + ascent + 14, textPaint);
				canvas.drawText("Stand", 555, 0 + ascent + 14, textPaint);
			}

			FileOutputStream fos = null;
			try 
			{
				fos = new FileOutputStream("/sdcard/arSnapshot1.jpg");
				bitmap.compress(CompressFormat.JPEG, 100, fos);
				fos.flush();
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// Closed whether or not the write went through.
				try 
				{
					if (fos != null) fos.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the first visible popup in a fixed order. It checks for null because a view still
	 * behind an uninflated stub does not exist yet. Only when no popup is open does the default
	 * back handling run.
	 */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.selectModelView) != null && findViewById(R.id.selectModelView).getVisibility() == View.VISIBLE) 
		{
			findViewById(R.id.selectModelView).setVisibility(View.GONE);
			findViewById(R.id.selectModelView).setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_down));
			setState(STATE_INIT);
		} 
		else if (findViewById(R.id.imageCaptureView) != null && findViewById(R.id.imageCaptureView).getVisibility() == View.VISIBLE) 
		{
			findViewById(R.id.imageCaptureView).setVisibility(View.GONE);
			setState(STATE_INIT);
		} 
		else if (findViewById(R.id.preInformationView) != null && findViewById(R.id.preInformationView).getVisibility() == View.VISIBLE) 
		{
			findViewById(R.id.preInformationView).setVisibility(View.GONE);
			setState(STATE_INIT);
		} 
		else if (findViewById(R.id.informationView) != null && findViewById(R.id.informationView).getVisibility() == View.VISIBLE) 
		{
			findViewById(R.id.informationView).setVisibility(View.GONE);
			// The detail view goes back to the overview popup instead of to STATE_INIT, and
			// showPreInformation sets STATE_POPUP again.
			showPreInformation();
		} 
		else if (findViewById(R.id.smartInformationView) != null && findViewById(R.id.smartInformationView).getVisibility() == View.VISIBLE) 
		{
			findViewById(R.id.smartInformationView).setVisibility(View.GONE);
			setState(STATE_INIT);
		} 
		else 
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Called from every onStart. Since onStop clears _frameLayout, each start creates a new engine
	 * and a new host layout, adds it to frameLayoutAR, and registers the setARInfo callback.
	 */
	private void initComponent() 
	{
		_isInitializedCorrectly = false;
		_tiComponent = new tiComponent(this);
		// Devices whose model string begins with this prefix get an FSAA request of 8 before
		// initialization.
		if (Build.MODEL.startsWith("SHW-M250")) 
		{
			_tiComponent.postRequest("SET_FSAA", new String[] { "8" });
		}
		if (_frameLayout == null) 
		{
			_frameLayout = new FrameLayout(this);
			_tiComponent.initialize(_frameLayout);					
			FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayoutAR);
			layout.addView(_frameLayout);
			_isInitializedCorrectly = true;
		}
		if (_isInitializedCorrectly) 
		{
			_tiComponent.activateAutoFocusOnDownEvent(true);
			// The engine is told the callback method by its name as a string, so renaming
			// setARInfo would break the callback without a compile error.
			_tiComponent.registerCommunicationCallback("setARInfo", this, "setARInfo");
		}
	}
	
	/**
	 * values[0] selects the message, and OkSaveSnapshot also reads values[1], so that message
	 * needs at least two entries. UI updates go through mHandler, while the snapshot branch starts
	 * an AsyncTask directly.
	 */
	protected void setARInfo(String values[]) { 
		String msg = values[0];
		Log.i("LOG", "setTrackingInfo : " + msg);
		if (msg.equals("initAR")) 
		{ // 초기화 완료
			final FeatureLoading1 loadView = (FeatureLoading1) findViewById(R.id.featureLoading);
			mHandler.post(new Runnable() {
				@Override
				public void run() 
				{
					loadView.loadingDone();
				}
			});
		} 
		else if (msg.equals("startAni")) 
		{ // 애니메이션 시작
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setState(STATE_ANIMATION);
					// The animation forces model 3 at inch index 0 with send set to false, so the
					// screen follows the engine's change without sending ChangeModel back to it.
					saveModel(3, 0, false);
				}
			});
		} 
		else if (msg.equals("endAni")) 
		{ // 애니메이션 끝
			mHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					setState(STATE_INIT);
				}
			});
		} 
		else if (msg.equals("OkSaveSnapshot")) 
		{
			// Any value other than "stand" counts as the wall type.
			String type = values[1];
			Log.d("LOG", "type="+type+",");
			if( type.equals( "stand" ) )
			{
				Utils.setARType( 1 );
				Log.d("LOG", "stand type");
			}
			else
			{
				Utils.setARType( 0 );
				Log.d("LOG", "wall type");
			}
			// Compositing and saving run off the main thread; the task's onPostExecute shows the
			// result.
			new SnapShot().execute();
		}
	}		
	
	/**
	 * Fails fast with a RuntimeException if the package cannot look up its own info, since the
	 * scenario path is built from its sourceDir.
	 */
	private void loadScenario() 
	{
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try 
		{
			ai = pm.getApplicationInfo(getPackageName(), 0);
		} 
		catch (NameNotFoundException e) 
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		_tiComponent.loadScenario(ai.sourceDir + SCENARIO_NAME);
	}
	
	@Override
	public void onStart() 
	{
		Log.i("LOG", "onStart");
		super.onStart();

		// Keep screen awake
		if (wakeLock == null) 
		{
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A screen-bright wake lock keeps the display on while the activity is started.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wakelock");
			wakeLock.acquire();
		}
		
		// Shows the loading overlay on every start, not only the first, because the engine and
		// scenario are rebuilt here each time.
		findViewById(R.id.featureLoading).setVisibility(View.VISIBLE);
		initComponent();
		if (_isInitializedCorrectly) 
		{
			// 씬 임포트
			loadScenario();
		}
	}

	@Override
	public void onResume() 
	{
		Log.i("LOG", "onResume");
		// 화면 꺼짐 후 복귀 처리
		if (ScreenReceiver.ScreenChanged == true && ScreenReceiver.wasScreenOn == false) 
		{
			// Returning after the screen went off only clears the flag, so popups opened before
			// are kept. A change seen while the screen was on is handled in onPause instead.
			ScreenReceiver.ScreenChanged = false;
		}

		super.onResume();
		if (this._isInitializedCorrectly) 
		{
			_tiComponent.onResume();
			_frameLayout.setVisibility(View.VISIBLE);
			_tiComponent.playScenario();
		}
	}

	@Override
	public void onPause() 
	{
		Log.i("LOG", "onPause");
		
		// The engine is paused before the popup cleanup and before super.onPause.
		if (this._isInitializedCorrectly) 
		{
			_tiComponent.pauseScenario();
			_tiComponent.onPause();
		}

		// 화면이 켜진 상태에서 변경되면 열린 팝업을 모두 닫음
		if (ScreenReceiver.ScreenChanged == true && ScreenReceiver.wasScreenOn == true) 
		{
			// Each popup is hidden only if it has been inflated and is visible. The state then
			// returns to STATE_INIT and the flag is consumed, so one broadcast closes the popups
			// once.
			if (findViewById(R.id.selectModelView) != null && findViewById(R.id.selectModelView).getVisibility() == View.VISIBLE) 
			{
				findViewById(R.id.selectModelView).setVisibility(View.GONE);
			}

			if (findViewById(R.id.imageCaptureView) != null && findViewById(R.id.imageCaptureView).getVisibility() == View.VISIBLE) 
			{
				findViewById(R.id.imageCaptureView).setVisibility(View.GONE);
			}

			if (findViewById(R.id.preInformationView) != null && findViewById(R.id.preInformationView).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.preInformationView).setVisibility(View.GONE);
			}

			if (findViewById(R.id.informationView) != null && findViewById(R.id.informationView).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.informationView).setVisibility(View.GONE);
			}

			if (findViewById(R.id.smartInformationView) != null && findViewById(R.id.smartInformationView).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.smartInformationView).setVisibility(View.GONE);
			}
			setState(STATE_INIT);
			ScreenReceiver.ScreenChanged = false;
		}
		super.onPause();
	}
	
	@Override
	public void onStop() 
	{
		Log.i("LOG", "onStop");
		if (this._isInitializedCorrectly) 
		{
			// Terminates the engine and drops both references, which is why initComponent sees a
			// null _frameLayout on the next onStart.
			_tiComponent.terminate();
			FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayoutAR);
			layout.removeAllViews();
			_tiComponent = null;
			_frameLayout = null;
		}
		if (wakeLock != null) 
		{
			wakeLock.release();
			wakeLock = null;
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		Log.i("LOG", "onDestroy");
		// onStop does not reset _isInitializedCorrectly, so this block also runs after a stop and
		// clears views and references that onStop already cleared.
		if (this._isInitializedCorrectly) 
		{
			FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayoutAR);
			layout.removeAllViews();
			_frameLayout = null;
			_tiComponent = null;
		}
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * The static flags are shared across all instances and read by onResume and onPause. Every
	 * screen broadcast sets ScreenChanged, and wasScreenOn records which way it went.
	 */
	private static class ScreenReceiver extends BroadcastReceiver 
	{
		public static boolean wasScreenOn = true;
		public static boolean ScreenChanged = false;
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
			{
				wasScreenOn = false;
			} 
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
			{
				wasScreenOn = true;
			}
			ScreenChanged = true;
		}
	}

	class SnapShot extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{

			try 
			{
				// Waits two seconds before reading the capture file; an interrupt just ends the
				// wait early.
				Thread.sleep(2000);
			} catch (InterruptedException e) 
			{
			}
			makeBitmap();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// Runs on the main thread. hideProgressbar sets STATE_INIT, and STATE_SNAPSHOT then
			// disables the controls again while the capture view is shown, until a back press
			// returns to STATE_INIT.
			hideProgressbar();
			setState(STATE_SNAPSHOT);
			ViewStub stub = (ViewStub) findViewById(R.id.stubImageCaptureView);
			if (stub != null)
				stub.inflate();
			ImageCaptureView view = (ImageCaptureView) findViewById(R.id.imageCaptureView);
			view.setVisibility(View.VISIBLE);
			view.refreshImage();
			super.onPostExecute(result);
		}
	}
}
