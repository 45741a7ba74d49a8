/*
 * Connects the engine's camera interface to the Camera2 wrapper held in camera2. Camera events
 * arrive through the inner CameraCallbacks. On open, it sets focus, exposure and noise settings.
 * On configure, it records the preview size and applies any pending focus. For a captured image
 * that the frame source can take, it records the flash state, hands the frame to the listener,
 * then submits a request that may advance the manual focus sweep. Torch and zoom changes go
 * through the TorchController and ZoomController adjusters, while focus changes are posted to
 * camera2 and compared against the last applied FocusParams.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import com.belritra.engine.DefaultFocusStateMachine;
import com.belritra.recognition.Native;
import com.belritra.camera.CameraPreview;
import com.belritra.camera.FocusParams;
import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.ImageFrameSource;
import com.belritra.capture.camera.resolution.CameraSizes;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class Camera2Controller extends com.belritra.camera.CameraController {

    /**
     * This field and the next two hold the focus sweep state: the time of the previous step in
     * milliseconds (0 means no step yet), the current fraction of the minimum focus distance, and
     * the signed speed in fractions per second.
     */
    private long lastUpdateTime = 0;
    private float focusPosition = 0.4f;
    private float focusStep = 1.0f;

    /**
     * Gates applyContinuousFocus; while it is false, the per-frame request leaves the focus
     * settings untouched.
     */
    private boolean autoFocusEnabled = false;

    private CameraController camera2;

    /**
     * Last FocusParams applied by applyFocusConfig, compared there by reference to decide whether
     * the AF mode is written again.
     */
    private FocusParams focusConfig = DefaultFocusStateMachine.defaultResult();

    private TorchController torchController = new TorchController();
    private ZoomController zoomController = new ZoomController();
    /**
     * Created in onOpened from the camera characteristics and null before that, so onFrameCaptured
     * relies on onOpened having run first.
     */
    private ParameterAdjuster exposureStrategy = null;
    private final CameraCallbacks callbacks = new CameraCallbacks();

    /**
     * Holds one frame at a time; while it reports isLoaded, newly captured images are closed and
     * dropped.
     */
    private ImageFrameSource imageBuffer = new ImageFrameSource();


    /**
     * Submits a request change that turns off edge enhancement and noise reduction; called once
     * the camera has opened.
     */
    private void disableNoiseReduction() {
        camera2.submitRequest(new CameraController.RequestConfigurer() {
            @Override
            public void configure(CaptureRequest.Builder builder) {
                builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
            }
        });
    }

    @Override
    public float getMaxZoom() {
        // Returns the ratio last passed to setZoomRatio, which is 0 until one is set.
        return zoomController.zoomRatio;
    }

    private final class CameraCallbacks implements CameraListener {

        @Override
        public void onError(int errno, String reason) {
            notifyListeners(errno, reason);
        }

        @Override
        public void onOpened() {
            // A fresh FocusParams is never the same reference as focusConfig, so the AF mode is
            // written on every open.
            applyFocusConfig(new FocusParams());
            // Picks the exposure adjuster for this camera's characteristics, then applies it with
            // the inherited zoom value as its Float argument.
            exposureStrategy = AdjusterFactory.createAdjuster(camera2.getCameraCharacteristics());
            exposureStrategy.applyExposureCompensation(camera2, zoom);
            disableNoiseReduction();
        }

        @Override
        public void onConfigured(CameraSizes.Resolution resolution) {
            previewWidth = resolution.width;
            previewHeight = resolution.height;
            notifyListeners(0, "");

            // Focus requested before the session was configured is applied now and cleared, so it
            // runs only once.
            if (pendingFocus != null) {
                applyFocus(pendingFocus);
                pendingFocus = null;
            }
        }


        @Override
        public void onFrameCaptured(CaptureRequest request, long timestamp) {
            exposureStrategy.onCaptureStarted(request, timestamp);
        }

        @Override
        public void onImageCaptured(Image image, TotalCaptureResult result) {

            // Records the torch state for isFlashEnabled and getZoomLevel: 0 when the result has
            // no flash state or flash is unavailable, 2 when the flash fired, and 1 for any other
            // state.
            Integer flashState = result.get(CaptureResult.FLASH_STATE);
            if (flashState == null || flashState == CaptureResult.FLASH_STATE_UNAVAILABLE) {
                zoomLevel.setValue(0);
            } else {
                boolean isTorchOn = flashState == CaptureResult.FLASH_STATE_FIRED;
                zoomLevel.setValue(isTorchOn ? 2 : 1);
            }

            // Metadata is built while the image is still open; the image is then closed in both
            // branches, right after loadImage when the frame is kept.
            CameraSettings settings = CaptureMetadataFactory.createMetadata(image, camera2, result);
            if (imageBuffer.isLoaded()) {
                image.close();
            } else {
                imageBuffer.loadImage(image);
                image.close();
                try {
                    listener.onFrame(imageBuffer, settings);
                    // Once the listener has the frame, a request goes through
                    // applyContinuousFocus, so the focus sweep advances at most once per delivered
                    // frame.
                    camera2.submitRequest(new CameraController.RequestConfigurer() {
                        @Override
                        public void configure(CaptureRequest.Builder builder) {
                            applyContinuousFocus(builder);
                        }
                    });
                } catch (IllegalStateException e) {
                    Log.w("BelritraSDK", "the image has already been closed");
                }
            }
        }

        @Override
        public void onWarning(int errno, String reason) {
            notifyListeners(errno, reason);
        }

        @Override
        public void onClosed() {
            notifyListeners(1, "");
        }
    }

    public Camera2Controller() {
        Log.w("BelritraSDK", "Camera is instantiated using Camera2 API.");
        // Builds the camera2 wrapper around the callbacks, then attaches the torch and zoom
        // adjusters to it.
        camera2 = new CameraController(callbacks);
        torchController.attach(camera2);
        zoomController.attach(camera2);
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public boolean isZoomSupported() {
        return camera2.isSessionOpen();
    }

    @Override
    public void openCamera(Context context) {

        // The resolution selector and preview texture are set before open. The texture is set only
        // if a preview was attached.
        camera2.setResolutionSelector(resolutionMode);
        if (camera != null) {
            camera2.setPreviewTexture((TextureView) camera.getView());
        }
        camera2.open(facing, context);
    }

    @Override
    public void setRunning(boolean isActive) {
        // Stops camera2 whatever value isActive has.
        camera2.stop();
    }

    @Override
    public void stopPreview() {
        // As with Camera1, the engine's pause and release close the camera here.
        camera2.stop();
    }

    @Override
    public void releaseCamera(final Context context) {
        // Reapplies the preview transform for the current display orientation by running
        // updateRotation through camera2.post.
        camera2.post(new Runnable() {
            @Override
            public void run() {
                updateRotation(context);
            }
        });
    }

    private void updateRotation(Context context) {
        if (camera2 != null) {
            int rotation = getDisplayOrientation(context);
            camera2.configureTransform(rotation);
        }
    }

    // camera modes
    private static int toCameraFocusMode(int mode) {
        // Maps a Camera2 AF mode to the engine's native focus-mode constant: OFF to fixed, both
        // continuous modes to auto, and AUTO to manual. Any other mode gives 0, which adds nothing
        // when getCameraId ORs the results.
        switch (mode) {
            case CaptureRequest.CONTROL_AF_MODE_OFF:
                return Native.SC_CAMERA_FOCUS_MODE_FIXED_get();
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                return Native.SC_CAMERA_FOCUS_MODE_AUTO_get();
            case CaptureRequest.CONTROL_AF_MODE_AUTO:
                return Native.SC_CAMERA_FOCUS_MODE_MANUAL_get();
        }
        return 0;
    }

    // returns true if values contains the specific afMode.
    private boolean containsValue(int[] values, int afMode) {
        boolean result = false;
        for (int value : values) {
            if (value == afMode) {
                result = true;
                break;
            }
        }
        return result;
    }

    // Picks continuous picture focus if it is allowed and available, else auto focus. Will
    // return an empty array if none of the modes could have been found.
    private int[] selectAfModes(int[] afModes) {
        // Continuous picture is chosen only when Camera2Config.isContinuousFocus() returns false
        // and the camera lists that mode. For example, modes {AUTO, CONTINUOUS_PICTURE} give
        // {CONTINUOUS_PICTURE} with the flag false and {AUTO} with it true.
        if (!Camera2Config.isContinuousFocus() && containsValue(afModes,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            return new int[]{CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE};
        } else if (containsValue(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            return new int[]{CaptureRequest.CONTROL_AF_MODE_AUTO};
        }
        return new int[]{};
    }

    @Override
    public int getCameraId() {
        // Builds a bitmask of native focus modes from the AF mode that selectAfModes chooses, or
        // returns 0 when reading the characteristics throws NullPointerException. For example,
        // AUTO alone yields the manual constant.
        int result = 0;
        int[] availableModes;
        try {
            availableModes =
                    camera2.getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        } catch (NullPointerException e) {
            return result;
        }
        for (int mode : selectAfModes(availableModes)) {
            result |= toCameraFocusMode(mode);
        }
        return result;
    }

    // torch
    @Override
    public boolean isFlashEnabled() {
        // True when the last captured frame reported a flash state other than unavailable, that is
        // a stored value of 1 or 2.
        return zoomLevel.getValue() != 0;
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel.getValue();
    }

    @Override
    public void setZoomLevel(int level) {
        // Level 2 turns the torch on and any other level turns it off, matching the value 2 stored
        // when the flash fired.
        torchController.setTorch(level == 2);
    }

    @Override
    public boolean isFocusSupported() {
        // Reports true only while camera2 is started and its AF modes include macro.
        if (camera2 != null && camera2.isStarted()) {
            int[] afModes = camera2.getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            for (int mode : afModes) {
                if (mode == CaptureRequest.CONTROL_AF_MODE_MACRO) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean attachPreview(CameraPreview cameraPreview) {
        this.camera = cameraPreview;
        camera2.setPreviewTexture((TextureView) cameraPreview.getView());
        return true;
    }

    @Override
    public void autoFocus() {
        /* ignore, done in set focus */
    }

    /**
     * INFINITY and FIXED_DISTANCE use AF off because applyFocusConfig then sets the lens distance
     * directly; an unknown mode throws.
     */
    private int toAfMode(FocusParams.FocusMode mode) {
        switch (mode) {
            case OFF:
            case INFINITY:
            case FIXED_DISTANCE:
                return CaptureRequest.CONTROL_AF_MODE_OFF;
            case AUTO:
                return CaptureRequest.CONTROL_AF_MODE_AUTO;
            case CONTINUOUS:
                return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            case MACRO:
                return CaptureRequest.CONTROL_AF_MODE_MACRO;
            default:
                throw new RuntimeException("Invalid focus mode.");
        }
    }

    @Override
    public void doSetFocus(final FocusParams focus) {
        // Focus changes are run through camera2.post rather than applied directly in the caller.
        camera2.post(new Runnable() {
            @Override
            public void run() {
                applyFocusConfig(focus);
            }
        });
    }

    /**
     * Writes only what differs from focusConfig, refreshes the preview if anything was written,
     * triggers an AF scan when focus.ready is set, and then stores focus as the new baseline.
     */
    private void applyFocusConfig(FocusParams focus) {
        boolean applied = false;
        // This is a reference comparison, so an equal but separate FocusParams still rewrites the
        // AF mode.
        if (focus != focusConfig) {
            camera2.setRequestParameter(CaptureRequest.CONTROL_AF_MODE, toAfMode(focus.mode));
            if (focus.mode == FocusParams.FocusMode.INFINITY) {
                // In Camera2, a lens focus distance of 0 means focus at infinity.
                camera2.setRequestParameter(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
                applied = true;
            } else if (focus.mode == FocusParams.FocusMode.FIXED_DISTANCE) {
                camera2.setRequestParameter(CaptureRequest.LENS_FOCUS_DISTANCE, focus.focusDistance);
                applied = true;
            } else {
                applied = true;
            }
        }
        // The area is reapplied when only one side has an area, or when both have areas that
        // differ by equals.
        if (focus.hasFocusArea() != focusConfig.hasFocusArea() ||
                (focus.hasFocusArea() && !focus.focusArea.equals(focusConfig.focusArea))) {
            applyFocusArea(focus);
            applied = true;
        }
        if (applied) {
            camera2.refreshPreview();
        }
        if (focus.ready) {
            camera2.triggerAutoFocus();
        }
        focusConfig = focus;
    }

    /**
     * Scales the focus area by the sensor pixel array size. For example, a 4000x3000 array with
     * left 0.25, top 0.25, width 0.5 and height 0.5 gives a 2000x1500 rectangle at (1000, 750)
     * with weight 1.
     */
    private void applyFocusArea(FocusParams focus) {
        Integer maxFocus = camera2.getCameraCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // A camera that reports no AF regions gets no region change at all, not even a reset.
        if (maxFocus == null || maxFocus <= 0) {
            Log.d("BelritraSDK", "Camera does not support focus on area.");
            return;
        }

        if (!focus.hasFocusArea()) {
            Log.d("BelritraSDK", "Resetting focus area.");
            camera2.setRequestParameter(CaptureRequest.CONTROL_AF_REGIONS, null);
        } else {
            Log.d("BelritraSDK", "Setting auto focus region: " + focus.focusArea.toString());
            Size sensorArraySize = camera2.getCameraCharacteristics().get(
                    CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

            if (null != sensorArraySize) {
                float left = sensorArraySize.getWidth() * focus.focusArea.getLeft();
                float top = sensorArraySize.getHeight() * focus.focusArea.getTop();
                float width = sensorArraySize.getWidth() * focus.focusArea.getWidth();
                float height = sensorArraySize.getHeight() * focus.focusArea.getHeight();

                MeteringRectangle[] rectangles = {new MeteringRectangle((int) left, (int) top, (int) width,
                        (int) height, 1)};
                camera2.setRequestParameter(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
            }
        }
    }

    @Override
    public void setZoomRatio(float ratio) {
        zoomController.setZoomRatio(ratio);
    }

    @Override
    public void setPreviewOrientation(int degrees) {
        // The degrees value goes to ZoomController.setZoomLevel, which switches to level mode and
        // uses the value divided by 100 as the zoom factor.
        zoomController.setZoomLevel(degrees);
    }

    // sweeps the lens focus distance back and forth between 40% and 70% of the minimum focus distance
    private void applyContinuousFocus(CaptureRequest.Builder builder) {
        // Called from the per-frame request in onImageCaptured; without a minimum focus distance
        // it falls back to continuous-picture AF.
        if (autoFocusEnabled) {
            Float minFocalDistance =
                    camera2.getCameraCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

            if (null == minFocalDistance) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                long time = System.currentTimeMillis();
                // Elapsed seconds since the previous call, or 0 on the first call. For example,
                // from 0.4 with step +1, 150 ms later the position is 0.55; 200 ms after that it
                // would be 0.75, so it is clamped to 0.7 and the step becomes -1.
                float elapsed = lastUpdateTime > 0 ? 0.001f * (time - lastUpdateTime) : 0;
                lastUpdateTime = time;
                focusPosition += elapsed * focusStep;
                if (focusPosition > 0.7f) {
                    focusPosition = 0.7f;
                    focusStep = -focusStep;
                }
                if (focusPosition < 0.4f) {
                    focusPosition = 0.4f;
                    focusStep = -focusStep;
                }
                // AF is switched off so the camera keeps the requested distance, which is the
                // minimum focus distance times the current position.
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, minFocalDistance * focusPosition);
            }
        }
    }

    @Override
    public int getSensorRotation() {
        return camera2.getSensorOrientation();
    }

    @Override
    public boolean isFrontFacing() {
        return camera2.isFrontFacing();
    }
}
