/*
 * Wraps one legacy android.hardware.Camera: openCamera opens the device matching cameraFacing on a
 * background thread, and nearly every other method first joins that thread before reading camera,
 * cameraId or cameraFacing. A typical order is openCamera, applyParameters, attachPreviewTexture,
 * optionally setPreviewCallbackBuffer, then startPreview; stopPreview and releaseCamera undo it.
 * switchCamera flips cameraFacing, releases the device and reopens it asynchronously.
 * applyParameters picks the preview size, display rotation and focus mode; the torch methods only
 * act on a back-facing camera whose device reports a flash.
 */
package cn.lanrabex.social.video.record.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Encapsulation of the functions associated with the camera,
 * in particular the initialization of the camera (open, release, switch, preview),
 * automatic focusing, flashlights, etc.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    /**
     * Used for the package manager in hasFlash and for the screen rotation in applyParameters.
     */
    private Activity activity;

    /**
     * Is using the camera
     */
    Camera camera = null;
    /**
     * Is the preview enabled
     */
    private boolean previewStarted = false;
    /**
     * Camera ID
     */
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * ID of the opened camera
     */
    int cameraId = 0;
    /**
     * Preview size index, -1 picks one automatically
     */
    private int sizeIndex = -1;
    /**
     * Preview size
     */
    private int[] previewSize = new int[2];

    /**
     * Thread that opens the camera
     */
    Thread cameraThread;

    /**
     * Set and cleared together with previewStarted; this copy is what isPreviewing reports to
     * callers.
     */
    boolean previewing = false;

    public CameraManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Turn on the camera
     */
    public void openCamera() {
        // Opening runs off the calling thread, so camera and cameraId are only meaningful after
        // awaitCameraThread has joined this thread.
        cameraThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int mNumberOfCameras = Camera.getNumberOfCameras();

                try {
                    // With several cameras, the first one whose facing equals cameraFacing is
                    // opened; if none matches, camera stays null and later null checks skip their
                    // work.
                    if (mNumberOfCameras > 1) {
                        for (int i = 0; i < mNumberOfCameras; i++) {
                            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                            Camera.getCameraInfo(i, cameraInfo);
                            if (cameraInfo.facing == cameraFacing) {
                                cameraId = i;
                                camera = Camera.open(i);
                                break;
                            }
                        }
                    } else {
                        cameraId = 0;
                        camera = Camera.open();
                        // A single-camera device is always treated as back-facing, whatever facing
                        // was requested, which also makes hasFlash possible.
                        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }
                } catch (RuntimeException e) {
                    // A failed open is only logged, leaving camera null (or its previous value)
                    // for the caller to discover.
                    Log.e("video", "Failed to open camera", e);
                }
            }
        });
        cameraThread.start();
    }

    /**
     * Is there a flashlight available
     *
     * @return
     */
    public boolean hasFlash() {
        PackageManager pm = activity.getPackageManager();
        boolean hasSystemFeatures = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // A flash counts only for the back camera, so the front camera never reports a torch even
        // if the device has one.
        boolean f = hasSystemFeatures && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
        return f;
    }

    private void awaitCameraThread() {
        if (cameraThread != null) {
            try {
                // join blocks until opening has finished; an interrupt is swallowed and the caller
                // proceeds without waiting.
                cameraThread.join();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Set preview view
     *
     * @param surfaceTexture
     */
    public void attachPreviewTexture(SurfaceTexture surfaceTexture) {
        try {
            awaitCameraThread();
            camera.setPreviewTexture(surfaceTexture);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to bind the texture, including a null camera, surfaces as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }


    public boolean isPreviewing() {
        return previewing;
    }


    /**
     * Does the device has multiple cameras
     *
     * @return
     */
    public boolean hasMultipleCameras() {
        int mNumberOfCameras = Camera.getNumberOfCameras();
        return mNumberOfCameras > 1;
    }

    /**
     * Set preview callback buffer
     *
     * @param w
     * @param h
     */
    public void setPreviewCallbackBuffer(int w, int h, Camera.PreviewCallback callback) {
        // NV21 uses 12 bits per pixel, so a 640x480 frame needs 640*480*12/8 = 460800 bytes; one
        // buffer of that size is queued for frames.
        byte[] callbackBuffer = new byte[w * h * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        awaitCameraThread();
        camera.addCallbackBuffer(callbackBuffer);
        camera.setPreviewCallbackWithBuffer(callback);

    }

    /**
     * Start the preview
     */
    public void startPreview() {
        // previewStarted makes repeated starts no-ops until stopPreview clears it.
        if (previewStarted) {
            return;
        }
        // `camera` is checked after waiting for the opening thread, so a call made while the
        // camera is still opening waits for it to finish.
        awaitCameraThread();
        if (camera == null) {
            return;
        }
        previewStarted = true;
        camera.startPreview();
        previewing = true;

    }

    /**
     * Stop the preview
     */
    public void stopPreview() {
        // Without a prior successful startPreview there is nothing to stop.
        if (!previewStarted) {
            return;
        }
        if (camera == null) {
            return;
        }
        previewStarted = false;
        camera.stopPreview();
        previewing = false;

    }

    /**
     * Release camera resources
     */
    public void releaseCamera() {
        awaitCameraThread();
        if (camera != null) {
            // Preview is stopped and the frame callback cleared before release so the device is
            // not released while still delivering frames.
            stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            // Clearing the reference lets openCamera and the null checks elsewhere tell that no
            // device is held.
            camera = null;
        }
    }

    /**
     * Does this camera support focus area
     *
     * @return
     */
    public boolean supportsFocusArea() {
        Camera.Parameters cameraParameters = camera.getParameters();
        return cameraParameters.getMaxNumFocusAreas() > 0;
    }

    /**
     * Is the front camera selected
     *
     * @return
     */
    public boolean isFrontCamera() {
        awaitCameraThread();
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Is the back camera selected
     *
     * @return
     */
    public boolean isBackCamera() {
        awaitCameraThread();
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Use the back camera
     */
    public void useBackCamera() {
        // Only the facing is recorded; the open device is unchanged until releaseCamera and
        // openCamera run, as switchCamera does.
        awaitCameraThread();
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Use the front camera
     */
    public void useFrontCamera() {
        awaitCameraThread();
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Switch cameras
     */
    public void switchCamera() {
        // A facing value other than front or back is left as is, and the same camera is simply
        // reopened.
        awaitCameraThread();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            useFrontCamera();
        } else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            useBackCamera();
        }
        releaseCamera();
        // Reopening is asynchronous again, so applyParameters and attachPreviewTexture must be
        // called afterwards to set up the new device.
        openCamera();
    }

    /**
     * Save camera properties
     */
    public void applyParameters() {
        awaitCameraThread();

        // Parameters are read once and sent back in a single setParameters call at the end, so the
        // size, orientation and focus choices below apply together.
        Camera.Parameters params = camera.getParameters();

        //Set the preview resolution, auto-acquisition instead of setting the given value
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes != null && sizes.size() > 0) {
            Camera.Size previewResolution = null;
            // Sorting ascending by height then width makes index-based choices deterministic, e.g.
            // 320x240, 640x480, 1280x720.
            Collections.sort(sizes, new ResolutionComparator());

            // In automatic mode 640x480 is used when offered; otherwise the middle of the sorted
            // list is taken.
            if (sizeIndex == -1) {
                boolean has640_480 = false;
                for (Camera.Size size : sizes) {
                    if (null == size) {
                        continue;
                    }

                    if (size.width == 640 && size.height == 480) {
                        previewResolution = size;
                        has640_480 = true;
                        break;
                    }

                }

                if (!has640_480) {
                    // With sizes non-empty the half index is always in range, so for 7 sizes index
                    // 3 is chosen, and for 1 size index 0.
                    previewResolution = sizes.get(sizes.size() / 2 >= sizes.size() ? sizes.size() - 1 : sizes.size() / 2);
                }
            } else {
                int sizeCount = sizes.size();
                // An index beyond the list is clamped to the last, largest size and kept, so a
                // requested 5 with 3 sizes becomes 2.
                if (sizeIndex >= sizeCount) {
                    sizeIndex = sizeCount - 1;
                }
                previewResolution = sizes.get(sizeIndex);
            }

            // previewSize is updated only when a size was picked, so getPreviewSize keeps the last
            // applied value otherwise.
            if (null != previewResolution) {
                previewSize[0] = previewResolution.width;
                previewSize[1] = previewResolution.height;
                params.setPreviewSize(previewSize[0], previewSize[1]);
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            // Rotation is computed from the opened cameraId and the current screen rotation so the
            // preview appears upright.
            camera.setDisplayOrientation(getDisplayOrientation(activity, cameraId));
            List<String> focusModes = params.getSupportedFocusModes();

            // Focus mode is set only for the back camera, falling back to fixed focus, when
            // offered, if continuous video focus is not offered.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && focusModes != null) {
                Log.i("video", Build.MODEL);
                // Some models use continuous-picture focus instead of continuous-video
                if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3")) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }
        } else {
            // On very old platforms a fixed 90-degree rotation is used instead of one computed
            // from camera info.
            camera.setDisplayOrientation(90);
        }

        camera.setParameters(params);
    }

    /**
     * Setting Area Focus
     */
    public void applyFocusAreas(List<Camera.Area> focusAreas) {

        Camera.Parameters p = camera.getParameters();
        p.setFocusAreas(focusAreas);
        // The same areas drive metering as well as focus.
        p.setMeteringAreas(focusAreas);

        try {
            camera.setParameters(p);
        } catch (Exception e) {

            // If the device rejects the areas, a one-off autofocus run is started instead, with no
            // completion callback.
            camera.autoFocus(null);
        }

    }

    /**
     * Toggle the torch, returns whether it is now on
     */
    public boolean toggleTorch() {
        boolean isOn = false;

        awaitCameraThread();
        // The torch is toggled only when a back camera with a flash is open; otherwise false is
        // returned and nothing changes.
        if (hasFlash() && camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = parameters.getFlashMode();

            // Any mode other than torch, including null or auto, switches the torch on.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                isOn = true;
            }

            camera.setParameters(parameters);
        }

        return isOn;
    }

    /**
     * Turn off flash
     */
    public void turnOffTorch() {
        if (hasFlash() && camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = parameters.getFlashMode();

            // setParameters is called only when the torch is currently on, so turning it off twice
            // costs nothing.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
    }

    public int[] getPreviewSize() {
        awaitCameraThread();
        // The array itself is returned, so later applyParameters calls change what the caller
        // holds.
        return previewSize;
    }

    /**
     * Compare the height of two sizes first, if they are equal, compare the width
     */
    class ResolutionComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            Camera.Size size1 = (Camera.Size) object1;
            Camera.Size size2 = (Camera.Size) object2;
            return compareSizes(size1, size2);
        }

        public int compareSizes(Camera.Size size1, Camera.Size size2) {
            if (size1.height != size2.height) {
                // Subtraction yields negative, zero or positive for ascending order; camera
                // dimensions are small enough that it cannot overflow.
                return size1.height - size2.height;
            } else {
                return size1.width - size2.width;
            }

        }
    }

    /**
     * Returns the clockwise degrees to pass to setDisplayOrientation for this camera and screen
     * rotation.
     */
    public static int getDisplayOrientation(Activity activity, int cameraId) {
        int result = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            int degrees = getScreenRotation(activity);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                // The front image is mirrored, so the sum is negated: orientation 270 at rotation
                // 0 gives 270, then (360-270)%360 = 90.
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Adding 360 keeps the result non-negative: orientation 90 at rotation 180 gives
                // (90-180+360)%360 = 270.
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        return result;
    }

    public static int getScreenRotation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // Any unrecognised rotation value is treated as unrotated.
        return 0;
    }


}
