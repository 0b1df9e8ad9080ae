/* Stand-in for the Java half of the WebRTC video engine (capture device info): picks a camera's supported preview size. */
package org.webrtc.videoengine;

import android.hardware.Camera;

public class VideoCaptureDeviceInfoAndroid {
    /** The supported preview size of the camera closest in area to width x height, or null. */
    public static Camera.Size findNearestCamSize(int cameraId, int width, int height) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            Camera.Size best = null;
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                if (best == null || Math.abs(size.width * size.height - width * height)
                        < Math.abs(best.width * best.height - width * height)) {
                    best = size;
                }
            }
            return best;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
