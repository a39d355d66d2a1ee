/*
 * Reports a fixed 640x480 NV21 back-camera preview with an empty region of interest and one blank
 * frame buffer; lifecycle calls do nothing. Static forced values are shared by all instances, and
 * only a forced orientation of zero or more replaces the 90-degree default.
 */
package ti.dfusionmobile.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.widget.FrameLayout;

import ti.dfusionmobile.render.tiSurfaceView;

/**
 * Stand-in for the D'Fusion Mobile engine's camera handler; there is no camera device here. It
 * reports a 640x480 NV21 preview of the back camera with no region of interest, at 90 degrees
 * unless an orientation is forced, and hands out a blank frame of that size.
 */
public class tiCameraHandler {
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;

	private static int _cameraForcedOrientation = -1;
	private static int[] _cameraForcedRawValues = null;
	private static boolean _useCameraZoomFeature = false;

	private final byte[] _frame = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];

	public static void resetCameraForcedRawValues() {
		_cameraForcedRawValues = null;
		_useCameraZoomFeature = false;
	}

	public static void setCameraForcedOrientation(int cameraForcedOrientation) {
		_cameraForcedOrientation = cameraForcedOrientation;
	}

	public static void setCameraForcedRawValues(int resetFrontCamDataRaw, int anglePreviewCameraWRTNaturalOrientation,
			int anglePictureCameraWRTNaturalOrientation, int anglePreviewCameraWRTPortraitOrientation,
			int anglePictureCameraWRTPortraitOrientation, int anglePreviewCameraWRTLandscapeOrientation,
			int anglePictureCameraWRTLandscapeOrientation, int cameraNaturalOrientation, boolean useCameraZoomFeature) {
		_cameraForcedRawValues = new int[] { resetFrontCamDataRaw, anglePreviewCameraWRTNaturalOrientation,
				anglePictureCameraWRTNaturalOrientation, anglePreviewCameraWRTPortraitOrientation,
				anglePictureCameraWRTPortraitOrientation, anglePreviewCameraWRTLandscapeOrientation,
				anglePictureCameraWRTLandscapeOrientation, cameraNaturalOrientation };
		_useCameraZoomFeature = useCameraZoomFeature;
	}

	public void intialize(Context ctx) {
	}

	public boolean createCamera(FrameLayout frameLayout) {
		return true;
	}

	public void setNotificatorForRenderRequest(tiSurfaceView surfaceView) {
	}

	public void destroyCamera() {
	}

	public void release() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void startCamera() {
	}

	public void stopCamera() {
	}

	public void doCameraFocusNow() {
	}

	public boolean isUsingFrontCamera() {
		return false;
	}

	public int getCameraOrientation() {
		return _cameraForcedOrientation >= 0 ? _cameraForcedOrientation : 90;
	}

	public int getCameraROIx() {
		return 0;
	}

	public int getCameraROIy() {
		return 0;
	}

	public int getCameraROIwidth() {
		return 0;
	}

	public int getCameraROIheight() {
		return 0;
	}

	public int getCameraPreviewWidth() {
		return PREVIEW_WIDTH;
	}

	public int getCameraPreviewHeight() {
		return PREVIEW_HEIGHT;
	}

	public int getCameraPreviewFormat() {
		return ImageFormat.NV21;
	}

	public byte[] getFrame() {
		return _frame;
	}
}
