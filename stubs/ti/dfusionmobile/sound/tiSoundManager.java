package ti.dfusionmobile.sound;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the D'Fusion Mobile engine's sound manager. The scenario's sounds belong to the
 * native engine, which is not available here, so it only logs the scene's sound state.
 */
public class tiSoundManager {
	private static final String LOGTAG = "tiSoundManager";

	public static boolean _bIsWantedUsingFileDescriptors = false;

	public tiSoundManager(Context ctx) {
	}

	public void init() {
	}

	public void onScenePlay() {
		Log.i(LOGTAG, "scene sounds playing");
	}

	public void onScenePause() {
		Log.i(LOGTAG, "scene sounds paused");
	}

	public void onSceneClose() {
		Log.i(LOGTAG, "scene sounds closed");
	}
}
