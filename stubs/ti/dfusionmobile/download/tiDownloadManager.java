package ti.dfusionmobile.download;

import android.view.View;

/**
 * Stand-in for the D'Fusion Mobile engine's download manager: with no scenario loaded, nothing
 * is downloaded.
 */
public class tiDownloadManager {
	public void register(View view) {
	}

	public void stopAllTasks() {
	}
}
