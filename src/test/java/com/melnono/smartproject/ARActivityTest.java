/*
 * Each test builds the activity through start() or startAR(), then drives it by clicks and by
 * engine(), which injects setARInfo messages as the engine would send them. Because no scenario
 * loads, every command the app sends to the engine is logged as dropped; commands() reads those
 * log lines back, in order, as the commands sent. nextStarted() pops the intents the activity
 * launched. snapshot() plays both sides of a capture: it taps the camera, writes the image file
 * the engine would write, then reports the mount.
 */
package com.melnono.smartproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melnono.smartproject.util.ModelInfo;
import com.melnono.smartproject.view.FeatureLoading1;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ti.dfusionmobile.render.tiSurfaceView;
import ti.dfusionmobile.tiInterface;

/**
 * The main screen as the app and the engine join it. The engine's licence check refuses at
 * load, so each feature is tried behind it: the test calls setARInfo as the engine would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ARActivityTest {
	private ActivityController<ARActivity> controller;
	private ARActivity activity;

	/**
	 * ModelInfo keeps model and size in static fields, so each test begins at model 0 and size
	 * index 0, which is ES8000 at 46 inches. Removing both snapshot files keeps an earlier test's
	 * framed image from being decoded.
	 */
	@Before
	public void resetModel() {
		ModelInfo.setCurrentModel(0);
		ModelInfo.setCurrentInch(0);
		new File("/sdcard/arSnapshot.jpg").delete();
		new File("/sdcard/arSnapshot1.jpg").delete();
	}

	@After
	public void endLoadingAnimation() {
		// its background loop would otherwise hold AsyncTask's serial executor for later tests
		((FeatureLoading1) activity.findViewById(R.id.featureLoading)).loadingDone();
	}

	private void start(Bundle savedState) {
		controller = Robolectric.buildActivity(ARActivity.class);
		// A null bundle means no saved state; startAR passes an empty bundle, which onCreate
		// receives as saved state.
		if (savedState == null) {
			controller.setup();
		} else {
			controller.setup(savedState);
		}
		activity = controller.get();
		Wait.idle(3000);
	}

	/** The engine's scenario is ready, and the user taps Start. */
	private void startAR() throws Exception {
		start(new Bundle());
		// The scenario-ready message must come first; the test then waits for Start to show before
		// tapping it.
		engine("initAR");
		Wait.until(() -> view(R.id.buttonStart).isShown());
		view(R.id.buttonStart).performClick();
	}

	private static void engine(String... values) {
		// The same entry point the engine calls, so the app reacts exactly as it would to a real
		// engine message.
		tiInterface.getInstance().callAppFunction("setARInfo", values);
		Wait.idle(0);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		Wait.idle(0);
	}

	private static List<String> commands() {
		List<String> commands = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tiInterface")) {
			// The prefix "no scenario loaded, command dropped: " is 37 characters, so
			// substring(37) leaves the command itself, e.g. "ChangeModel [ES8000, 55]".
			if (item.msg.startsWith("no scenario loaded, command dropped: ")) {
				commands.add(item.msg.substring(37));
			}
		}
		return commands;
	}

	private Intent nextStarted() {
		// Each call consumes one started intent, so consecutive calls see successive launches.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsMainScreenAndLoadingPanelAndTheLicenceRefusal() {
		start(null);
		assertNull(view(R.id.imageSplash));
		assertEquals(View.VISIBLE, view(R.id.featureLoading).getVisibility());
		assertEquals("STEP. 1", text(R.id.textTitle1));
		assertEquals("ES8000", text(R.id.textModel));
		assertEquals("46", text(R.id.textInch));
		// Size index 0 is the first size, so there is nothing to the left.
		assertEquals(View.INVISIBLE, view(R.id.buttonLeft).getVisibility());
		ViewGroup ar = (ViewGroup) ((ViewGroup) view(R.id.frameLayoutAR)).getChildAt(0);
		assertTrue(ar.getChildAt(0) instanceof tiSurfaceView);
		// The licence refusal shows as the latest alert dialog, naming this application id.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("No licence key was found for the application id com.melnono.smartproject"));
		// controls stay locked while loading
		assertFalse(view(R.id.buttonSetting).performClick());
	}

	@Test
	public void engineMessagesEndLoadingAndLockControlsDuringTheAnimation() throws Exception {
		startAR();
		assertEquals(View.GONE, view(R.id.featureLoading).getVisibility());
		assertTrue(view(R.id.buttonSetting).isEnabled());

		// startAni locks the settings while the camera stays enabled; one command has been logged
		// by this point.
		click(R.id.buttonRight);
		engine("startAni");
		assertFalse(view(R.id.buttonSetting).isEnabled());
		assertTrue(view(R.id.buttonCamera).isEnabled());
		assertEquals("EH5300", text(R.id.textModel));
		assertEquals("32", text(R.id.textInch));
		assertEquals(1, commands().size());

		// endAni unlocks the controls again.
		engine("endAni");
		assertTrue(view(R.id.buttonSetting).isEnabled());
	}

	@Test
	public void arrowsChangeTheSizeAndSendChangeModel() throws Exception {
		startAR();
		// ES8000's sizes are 46, 55, 60, 65 and 75, so one step right from index 0 gives 55 and
		// sends ChangeModel with the model and inches.
		click(R.id.buttonRight);
		assertEquals("55", text(R.id.textInch));
		assertEquals(View.VISIBLE, view(R.id.buttonLeft).getVisibility());
		assertEquals("ChangeModel [ES8000, 55]", commands().get(0));
		click(R.id.buttonRight);
		click(R.id.buttonRight);
		click(R.id.buttonRight);
		// Three more steps reach index 4, the last size, where the right arrow hides.
		assertEquals("75", text(R.id.textInch));
		assertEquals(View.INVISIBLE, view(R.id.buttonRight).getVisibility());
		click(R.id.buttonLeft);
		assertEquals("65", text(R.id.textInch));
	}

	@Test
	public void modelSelectionCommitsOnViewARAndDiscardsOnClose() throws Exception {
		startAR();
		click(R.id.buttonSetting);
		// ES7000 has three sizes (46, 55, 60), so the fourth size radio hides and the third reads
		// "60 inch".
		click(R.id.radio_model1);
		assertEquals(View.INVISIBLE, view(R.id.radio_inch3).getVisibility());
		assertEquals("60 inch", ((TextView) view(R.id.radio_inch2)).getText().toString());
		click(R.id.radio_inch2);
		// Close discards the pending choice: the model stays ES8000 and no command is sent.
		click(R.id.buttonClose);
		assertEquals(View.GONE, view(R.id.selectModelView).getVisibility());
		assertEquals("ES8000", text(R.id.textModel));
		assertTrue(commands().isEmpty());

		click(R.id.buttonSetting);
		// Reopening shows the committed model checked, not the discarded one.
		assertTrue(((android.widget.RadioButton) view(R.id.radio_model0)).isChecked());
		click(R.id.radio_model1);
		click(R.id.radio_inch2);
		// View AR commits: ES7000 at 60 inches, the last of its three sizes, so the right arrow
		// hides.
		click(R.id.buttonViewAR);
		assertEquals("ES7000", text(R.id.textModel));
		assertEquals("60", text(R.id.textInch));
		assertEquals(View.INVISIBLE, view(R.id.buttonRight).getVisibility());
		assertEquals("ChangeModel [ES7000, 60]", commands().get(0));

		click(R.id.buttonSetting);
		click(R.id.buttonMoreInfo);
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The more-info page URL ends with the current model's name.
		assertTrue(page.getDataString().endsWith("ES7000"));
	}

	@Test
	public void smartInformationFlipsTabsAndPlaysTheChosenClip() throws Exception {
		startAR();
		click(R.id.textView3);
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.smartInformationView).findViewById(R.id.viewFlipper1);
		// The third tab opens at flipper child 2, and the settings lock while the panel is open.
		assertEquals(2, flipper.getDisplayedChild());
		assertFalse(view(R.id.buttonSetting).isEnabled());
		click(R.id.buttonClose);
		click(R.id.textView2);
		assertEquals(1, flipper.getDisplayedChild());
		click(R.id.radioSmartButton5);
		click(R.id.buttonPlay2);
		Intent play = nextStarted();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The played clip's URL ends with the chosen clip's id.
		assertTrue(play.getDataString().endsWith("1439756864001"));
	}

	@Test
	public void appInformationOpensPagesMailAndSharing() throws Exception {
		startAR();
		click(R.id.buttonInfo);
		click(R.id.buttonMoreInfo3);
		// More info replaces the small info panel with the full one, opening on page 2.
		assertEquals(View.GONE, view(R.id.preInformationView).getVisibility());
		View info = view(R.id.informationView);
		ViewFlipper flipper = (ViewFlipper) info.findViewById(R.id.viewFlipper1);
		assertEquals(2, flipper.getDisplayedChild());
		info.findViewById(R.id.buttonNext).performClick();
		assertEquals(3, flipper.getDisplayedChild());
		// Page 3 is the last, so Next hides.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.buttonNext).getVisibility());
		info.findViewById(R.id.buttonPrev).performClick();
		info.findViewById(R.id.buttonPrev).performClick();
		info.findViewById(R.id.buttonEMail).performClick();
		// The mail button on the info pages shares the download text.
		assertEquals(activity.getString(R.string.info2_download), nextStarted().getStringExtra(Intent.EXTRA_TEXT));
		info.findViewById(R.id.buttonBack).performClick();
		assertEquals(View.VISIBLE, view(R.id.preInformationView).getVisibility());

		View pre = view(R.id.preInformationView);
		pre.findViewById(R.id.buttonMail).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The panel's mail button sends the SNS message, and Facebook and Twitter open the
		// text-only posting screens.
		assertEquals(activity.getString(R.string.sns_message), mail.getStringExtra(Intent.EXTRA_TEXT));
		click(R.id.buttonInfo);
		pre.findViewById(R.id.buttonFacebook).performClick();
		assertEquals(PostOnFacebookActivity2.class.getName(), nextStarted().getComponent().getClassName());
		click(R.id.buttonInfo);
		pre.findViewById(R.id.buttonTwitter).performClick();
		assertEquals(PostOnTwitterActivity2.class.getName(), nextStarted().getComponent().getClassName());
		// Each share closes the panel, so buttonInfo is tapped again before the next share, and
		// the controls end up unlocked.
		assertTrue(view(R.id.buttonInfo).isEnabled());
	}

	/** The camera button, then the engine: it writes arSnapshot.jpg (unless null) and reports the mount. */
	private void snapshot(String mount, Bitmap captured) throws Exception {
		// The camera tap shows the progress bar, locks the controls and sends MakeSnapshot as the
		// newest command.
		click(R.id.buttonCamera);
		assertEquals(View.VISIBLE, view(R.id.progressBar1).getVisibility());
		assertFalse(view(R.id.buttonSetting).isEnabled());
		assertEquals("MakeSnapshot []", commands().get(commands().size() - 1));
		if (captured != null) {
			// Quality 100 keeps JPEG loss small enough for the colour checks below.
			FileOutputStream out = new FileOutputStream("/sdcard/arSnapshot.jpg");
			captured.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		}
		// The mount word becomes the card's style label: "stand" gives Stand and "wall" gives
		// Wall-mounted.
		engine("OkSaveSnapshot", mount);
		Wait.until(() -> view(R.id.imageCaptureView) != null && view(R.id.imageCaptureView).isShown());
	}

	@Test
	public void snapshotIsFramedWithTheModelAndShownForSharing() throws Exception {
		startAR();
		click(R.id.buttonRight);
		Bitmap captured = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		captured.eraseColor(0xff3060c0);
		snapshot("stand", captured);

		Bitmap framed = BitmapFactory.decodeFile("/sdcard/arSnapshot1.jpg");
		// A 640x480 capture comes back framed at 639x520, the extra height holding the footer.
		assertEquals(639, framed.getWidth());
		assertEquals(520, framed.getHeight());
		// The fill 0xff3060c0 has red byte 0x30; the tolerance of 8 allows for JPEG loss.
		assertEquals(0x30, (framed.getPixel(100, 100) >> 16) & 0xff, 8);
		assertEquals(0, framed.getPixel(5, 515) & 0xffffff);
		int footerText = 0;
		for (int x = 0; x < 639; x++) {
			// Counts footer pixels in row 500 whose blue byte exceeds 0x80; more than 10 means
			// footer text was drawn.
			footerText += (framed.getPixel(x, 500) & 0xff) > 0x80 ? 1 : 0;
		}
		assertTrue(footerText > 10);
		View card = view(R.id.imageCaptureView);
		assertEquals("ES8000", ((TextView) card.findViewById(R.id.textModel)).getText().toString());
		// One step right was taken, so the card shows 55".
		assertEquals("55\"", ((TextView) card.findViewById(R.id.textInch)).getText().toString());
		assertEquals("Stand", ((TextView) card.findViewById(R.id.textARStyle)).getText().toString());
		assertNotNull(card.findViewById(R.id.imageBitmap).getBackground());
		assertEquals(View.GONE, view(R.id.progressBar1).getVisibility());
		// The controls stay locked while the card is showing, and closing the card unlocks them.
		assertFalse(view(R.id.buttonSetting).isEnabled());

		card.findViewById(R.id.buttonFacebook).performClick();
		assertEquals(PostOnFacebookActivity.class.getName(), nextStarted().getComponent().getClassName());
		card.findViewById(R.id.buttonTwitter).performClick();
		assertEquals(PostOnTwitterActivity.class.getName(), nextStarted().getComponent().getClassName());
		card.findViewById(R.id.buttonClose).performClick();
		assertEquals(View.GONE, card.getVisibility());
		assertTrue(view(R.id.buttonSetting).isEnabled());
	}

	@Test
	public void snapshotWithoutCaptureIsFramedOnBlack() throws Exception {
		startAR();
		snapshot("wall", null);
		Bitmap framed = BitmapFactory.decodeFile("/sdcard/arSnapshot1.jpg");
		assertEquals(639, framed.getWidth());
		// With no capture file, the framed image is black where the picture would be.
		assertEquals(0, framed.getPixel(300, 200) & 0xffffff);
		View card = view(R.id.imageCaptureView);
		assertEquals("Wall-mounted", ((TextView) card.findViewById(R.id.textARStyle)).getText().toString());
		// Back closes the card like its close button does.
		activity.onBackPressed();
		assertEquals(View.GONE, card.getVisibility());
		assertTrue(view(R.id.buttonSetting).isEnabled());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void snapshotOnATabletIsLarger() throws Exception {
		startAR();
		snapshot("wall", null);
		// The xlarge qualifier raises the framed width from 639 to 1000.
		assertEquals(1000, BitmapFactory.decodeFile("/sdcard/arSnapshot1.jpg").getWidth());
	}

	@Test
	public void backClosesOnePopupAtATime() throws Exception {
		startAR();
		click(R.id.buttonInfo);
		click(R.id.buttonMoreInfo1);
		// Each back press closes only the topmost panel; the activity finishes only when none is
		// open.
		activity.onBackPressed();
		assertEquals(View.GONE, view(R.id.informationView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.preInformationView).getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, view(R.id.preInformationView).getVisibility());
		assertTrue(view(R.id.buttonSetting).isEnabled());
		click(R.id.buttonSetting);
		activity.onBackPressed();
		assertEquals(View.GONE, view(R.id.selectModelView).getVisibility());
		click(R.id.textView1);
		activity.onBackPressed();
		assertEquals(View.GONE, view(R.id.smartInformationView).getVisibility());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenOffAndOnClosesOpenPopupsAtPause() throws Exception {
		startAR();
		click(R.id.buttonSetting);
		// The screen broadcasts are handled first; pausing then closes the open model panel, and
		// resuming leaves the controls enabled.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Wait.idle(0);
		controller.pause();
		assertEquals(View.GONE, view(R.id.selectModelView).getVisibility());
		controller.resume();
		assertTrue(view(R.id.buttonSetting).isEnabled());
	}

	@Test
	public void aLaunchAfterBackShowsStartOnceLoaded() throws Exception {
		start(null);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// A fresh launch after back and destroy must still reach Start once loaded.
		controller.pause().stop().destroy();
		startAR();
	}

	@Test
	public void stopAndStartRebuildTheARComponent() throws Exception {
		startAR();
		ViewGroup ar = (ViewGroup) view(R.id.frameLayoutAR);
		View first = ar.getChildAt(0);
		// Stopping removes the AR view and closes the SDK instance.
		controller.pause().stop();
		assertEquals(0, ar.getChildCount());
		assertFalse(tiInterface.getInstance().SDK_instanceIsOpened());
		controller.restart().resume();
		Wait.idle(500);
		assertEquals(1, ar.getChildCount());
		// Restarting adds a new AR view rather than reusing the old one.
		assertTrue(ar.getChildAt(0) != first);
		assertTrue(tiInterface.getInstance().SDK_instanceIsOpened());
		engine("initAR");
		click(R.id.buttonRight);
		// After initAR the rebuilt component takes commands again.
		assertEquals("ChangeModel [ES8000, 55]", commands().get(0));
	}
}
