/*
 * Answers camera count and facing checks from android.hardware.Camera's listed cameras.
 */
package ti.dfusionmobile.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

/**
 * Stand-in for the D'Fusion Mobile engine's camera enumeration, answered from
 * android.hardware.Camera.
 */
public class tiCamera {
	public static int getNumberOfDisponibleCameras() {
		return Camera.getNumberOfCameras();
	}

	public static boolean hasFrontCamera() {
		return hasCamera(CameraInfo.CAMERA_FACING_FRONT);
	}

	public static boolean hasBackCamera() {
		return hasCamera(CameraInfo.CAMERA_FACING_BACK);
	}

	private static boolean hasCamera(int facing) {
		CameraInfo info = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return true;
			}
		}
		return false;
	}
}
