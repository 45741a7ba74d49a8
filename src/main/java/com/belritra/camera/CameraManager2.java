/*
 * Drives a legacy android.hardware.Camera. openCamera picks a camera id from settings, then
 * startPreview reads the camera parameters and applies preview and picture size, focus modes,
 * flash and zoom in that order, attaches the preview view and allocates NV21 frame buffers.
 * autoFocus registers previewCallback with those buffers; each delivered frame is wrapped in a
 * ByteFrameSource over the layout built by initRecognizer and passed to listener with a
 * CameraSettings snapshot. Focus requests go through doSetFocus, which sets focus and metering
 * areas and may start a one-shot auto-focus whose completion returns through CameraHandler. The
 * fields focusState, focusPending, focusTimeout and autoFocusReady are shared by the request
 * paths, the preview callback and the auto-focus callback.
 */
package com.belritra.camera;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belritra.camera.FocusParams.FocusArea;
import com.belritra.camera.FocusParams.FocusMode;
import com.belritra.camera.config.CameraConfigurator;
import com.belritra.camera.frame.ByteFrameSource;
import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.CameraSettings.FocusState;
import com.belritra.capture.camera.resolution.CameraSizes.Resolution;
import com.belritra.recognition.FrameBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraManager2 extends CameraController {

    /**
     * Open camera handle; null before openCamera and after stopPreview, and many public methods
     * return early while it is null.
     */
    private Camera hardwareCamera = null;
    /**
     * Id given to Camera.open, or -1 after stopPreview; getSensorRotation and isFrontFacing query
     * camera info only while it is in range.
     */
    private int cameraId = -1;
    /**
     * Set by setupFocus when the filtered focus modes include macro; isFocusSupported reports it.
     */
    protected boolean macroSupported = false;
    /**
     * Preview callback buffers, all of one byte length; they are reused across restarts unless
     * buffersMismatch finds a different count or size.
     */
    private ArrayList<byte[]> frameBuffers = new ArrayList<byte[]>();
    /**
     * Number of callback buffers, 1 or 2, computed from device memory in openCamera.
     */
    private int bufferCount;
    /**
     * Flag set built by FocusModes.toNativeFocusFlags from the filtered focus modes; getCameraId
     * returns this value.
     */
    private int focusModeIndex = 0;
    /**
     * Describes the byte layout of one preview frame for ByteFrameSource; rebuilt whenever a
     * preview size is chosen.
     */
    private FrameBuffer recognizer;
    /**
     * Handed to the listener with every frame and refreshed by syncFrameState just before each
     * onFrame call; a new one is created per chosen preview size.
     */
    private CameraSettings frameState;
    /**
     * Flash mode that settings report for the current parameters; any value other than off makes
     * isFlashEnabled true.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Highest index into the camera's zoom ratio list, used to scale and clamp zoom requests;
     * stays 0 while zoom is unsupported.
     */
    private int maxZoomIndex = 0;
    /**
     * zoomIndex and zoomFactor hold the last zoom request, as an absolute index or as a fraction
     * of maxZoomIndex; each setter clears the other, and setupZoom replays it after a restart.
     */
    private int zoomIndex = 0;
    private float zoomFactor = 0.0f;
    /**
     * False while a one-shot auto-focus runs; set true again by CameraHandler, by setupFocus, or
     * when setupAutoFocusOnArea cancels a scan older than 10 seconds.
     */
    private boolean autoFocusReady = true;
    /**
     * True from the start of a one-shot auto-focus until the next frame arrives; reported to the
     * listener as the locked flag.
     */
    private boolean focusPending = false;
    /**
     * Time in milliseconds of the last infinity focus request, or -1 when none is waiting.
     */
    private long focusTimeout = -1;
    private FocusState focusState = FocusState.INACTIVE;
    /**
     * Start time of the current auto-focus, checked against the 10-second limit in
     * setupAutoFocusOnArea.
     */
    private long focusStartTime = 0;
    /**
     * Created with the constructing thread's looper, so auto-focus completion is handled on that
     * thread.
     */
    private CameraHandler handler = new CameraHandler();

    CameraManager2() {
    }

    /**
     * Stores the requested value in zoomLevel, then setupFlash applies it: 2 keeps the configured
     * flash mode, while any other value with flash available turns flash off and rewrites
     * zoomLevel to 1. If reading or writing the parameters throws, zoomLevel becomes 1. Passing
     * the current value does nothing.
     */
    @Override
    public void setZoomLevel(int zoom) {
        if (zoomLevel.getValue().intValue() != zoom) {
            zoomLevel.setValue(Integer.valueOf(zoom));
            try {
                Camera.Parameters params = hardwareCamera.getParameters();
                setupFlash(params);
                hardwareCamera.setParameters(params);
            } catch (Exception e) {
                zoomLevel.setValue(Integer.valueOf(1));
            }
        }
    }

    /**
     * True whenever a camera is open, without checking whether its parameters support zoom.
     */
    @Override
    public boolean isZoomSupported() {
        return hardwareCamera != null;
    }

    /**
     * Returns focusModeIndex, the focus flag set computed by setupFocus.
     */
    @Override
    public int getCameraId() {
        return this.focusModeIndex;
    }

    @Override
    public boolean isFlashEnabled() {
        return !flashMode.equals(Camera.Parameters.FLASH_MODE_OFF);
    }

    @Override
    public boolean isFocusSupported() {
        return this.macroSupported;
    }

    /**
     * Current zoom as a multiplier: a zoom ratio entry of 150 becomes 1.5. It stays 1.0 until a
     * nonzero zoom is applied and reaches the listener through setFocusDistance.
     */
    private float zoomRatio = 1.0f;

    /**
     * Runs for each preview frame written into a queued buffer. The buffer goes on inside
     * ByteFrameSource and is not re-queued here; the camera delivers frames only while queued
     * buffers remain, and addCallbackBuffer is the public way to return one.
     */
    private Camera.PreviewCallback previewCallback =
        new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The snapshot is taken before focusPending is cleared, so the first frame after
                // an auto-focus starts is reported as locked.
                syncFrameState();
                focusPending = false;

                // Treat the focus as applied one second after an infinity focus request.
                if(focusTimeout >= 0 && System.currentTimeMillis() - focusTimeout >= 1000) {
                    // Resetting to -1 makes this transition happen once per infinity request.
                    focusTimeout = -1;
                    focusState = FocusState.FOCUS_DISTANCE_APPLIED;
                }
                ByteFrameSource source = new ByteFrameSource(data, recognizer, CameraManager2.this);
                listener.onFrame(source, frameState);
            }
    
            // Copies the shared focus, flash and zoom fields into frameState with a nanosecond
            // timestamp; enabled is true only when zoomLevel is 2, the value setupFlash keeps
            // while flash is on.
            private void syncFrameState() {
                frameState.setTimestamp(Long.valueOf(System.nanoTime()));
                frameState.setFocusState(focusState);
                frameState.setLocked(focusPending);
                frameState.setEnabled(zoomLevel.getValue().intValue() == 2);
                frameState.setFocusDistance(zoomRatio);
            }
        };


    /**
     * Static, so it holds no reference to a manager; the target instance travels in msg.obj.
     * Message 0 comes from the auto-focus callback and makes autoFocusOnce usable again.
     */
    private static class CameraHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            CameraManager2 target = (CameraManager2)msg.obj;
            switch(msg.what) {
            case 0: // Auto-focus finished
                target.autoFocusReady = true;
                break;
            }
        }
    }

    /**
     * Does nothing if a camera is already open. Preference order: front when front facing is
     * requested and has an id, else back, else front, else the default camera; defaultFacing
     * records the side chosen. If the preview cannot start, the camera is released before the
     * exception is thrown.
     */
    @Override
    public void openCamera(Context ctx) throws Exception {
        if (this.hardwareCamera == null) {
            // Must be set before startPreview, which allocates that many frame buffers.
            this.bufferCount = getBufferCount(ctx);
            if (this.facing == CameraFacing.FRONT &&
                settings.getFrontCameraId() >= 0) {
                openCameraById(settings.getFrontCameraId());
                defaultFacing = CameraFacing.FRONT;
            } else if (settings.getBackCameraId() >= 0) {
                openCameraById(settings.getBackCameraId());
                defaultFacing = CameraFacing.BACK;
            } else if (settings.getFrontCameraId() >= 0) {
                openCameraById(settings.getFrontCameraId());
                defaultFacing = CameraFacing.FRONT;
            } else {
                openCameraById(-1);
                defaultFacing = CameraFacing.BACK;
            }
            if (this.hardwareCamera == null)
                throw new Exception("The camera could not be opened.");
            if (!startPreview(ctx)) {
                stopPreview();
                throw new Exception("The camera preview could not be started..");
            }
        }
    }

    /**
     * A non-negative id is opened directly. For -1, cameraId becomes the last back-facing index
     * found by the loop (unchanged if there is none), and the no-argument Camera.open() is used.
     */
    private void openCameraById(int newId) {
        if (newId >= 0) {
            this.cameraId = newId;
            this.hardwareCamera = Camera.open(newId);
        } else {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    this.cameraId = i;
            }
            this.hardwareCamera = Camera.open();
        }
    }

    /**
     * Detaches the frame callback, cancels any auto-focus (a failure is only logged) and stops the
     * preview, but keeps the camera open; with running true it also drops the attached preview
     * view.
     */
    @Override
    protected void setRunning(boolean running) {
        if (this.hardwareCamera != null) {
            this.hardwareCamera.setPreviewCallbackWithBuffer(null);
            try {
                this.hardwareCamera.cancelAutoFocus();
            } catch (Exception e) {
                Log.i("BelritraSDK", "cancelAutoFocus failed");
            }
            this.hardwareCamera.stopPreview();
            if (running)
                this.camera = null;
        }
    }

    /**
     * Releases the camera and resets cameraId, so openCamera must run again before most calls have
     * any effect. Listeners get event code 1, where startPreview sends 0.
     */
    @Override
    public void stopPreview() {
        if (this.hardwareCamera != null) {
            this.hardwareCamera.setPreviewCallbackWithBuffer(null);
            this.hardwareCamera.release();
            this.hardwareCamera = null;
            this.cameraId = -1;
            notifyListeners(1, "");
        }
    }

    /**
     * Lays out a frame of the chosen size as a Y plane at offset 0 followed by chroma data with
     * the same row stride, width*height*3/2 bytes in all. For 640x480 the Y plane is 307200 bytes,
     * the chroma offset is 307200 and the total is 460800. A fresh frameState is created as well.
     */
    private void initRecognizer(Resolution optimalSize) {
        this.recognizer = new FrameBuffer();
        this.recognizer.setFormat(FrameBuffer.FORMAT);
        this.recognizer.setWidth(optimalSize.width);
        this.recognizer.setHeight(optimalSize.height);
        this.recognizer.setYRowStride(optimalSize.width);
        this.recognizer.setYPlaneOffset(0);
        this.recognizer.setUvRowStride(optimalSize.width);
        this.recognizer.setUvPlaneOffset(optimalSize.width * optimalSize.height);
        this.recognizer.setDataLength(optimalSize.width * optimalSize.height * 3 / 2);
        this.frameState = new CameraSettings();
    }

    /**
     * Resets the focus state, applies and commits base parameters and exposure, then chooses size,
     * focus, flash and zoom; the size, flash and zoom steps commit their own changes. It then
     * attaches the surface, sets orientation and installs buffers and the frame callback. Returns
     * false without releasing the camera if parameters cannot be read or the surface cannot be
     * attached; openCamera releases it in that case.
     */
    private boolean startPreview(Context ctx) {
        if (this.hardwareCamera == null)
            return false;

        this.focusState = FocusState.INACTIVE;
        this.focusPending = false;
        this.focusTimeout = -1;
        
        Camera.Parameters params;
        try {
            params = this.hardwareCamera.getParameters();
        } catch (Exception e) {
            Log.e("BelritraSDK", "Failed to get camera parameters");
            e.printStackTrace();
            return false;
        }

        settings.applyParameters(params, unsetFloat);
        if (zoom != null) {
            CameraConfigurator.setExposureCompensation(params, zoom);
        }
        this.hardwareCamera.setParameters(params);

        choosePreviewSize(params, ctx);
        setupFocus(params);
        setupFlash(params);
        setupZoom(params);
        
        try {
            if (this.camera != null) {
                this.camera.setPreviewCamera(this.hardwareCamera);
            }
        }
        catch (IOException e) {
            Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
            e.printStackTrace();
            return false;
        }
        catch (RuntimeException e) {
            Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
            e.printStackTrace();
            return false;
        }
        
        // releaseCamera only sets the display orientation here; the camera stays open.
        releaseCamera(ctx);

        // Also installs the frame callback through autoFocus.
        allocateBuffers(params);

        // Preview starts here when auto-focus is unavailable or a view is already attached;
        // otherwise attachPreview starts it once a view arrives.
        if(!settings.isAutoFocusAvailable() || this.camera != null) {
            this.hardwareCamera.startPreview();
        }
        notifyListeners(0, "");
        return true;
    }
    
    /**
     * Among supported picture sizes whose aspect ratio is within 0.001 of the preview's, returns
     * the one whose width is closest to previewWidth; on ties the first wins, and null means none
     * matched. Example: a 640x480 preview with 1280x960 and 2048x1536 gives 1280x960 (width
     * differences 640 and 1408).
     */
    private Camera.Size findPictureSize(Camera.Parameters params, int previewWidth,
        int previewHeight) {
        float previewRatio = (float) previewWidth / (float) previewHeight;
        Camera.Size optimalSize = null;
        int minWidthDiff = Integer.MAX_VALUE;
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            int widthDiff = Math.abs(previewWidth - size.width);
            float ratio = (float) size.width / size.height;
            if (Math.abs(ratio - previewRatio) < 0.001) {
                if (widthDiff < minWidthDiff) {
                    optimalSize = size;
                    minWidthDiff = widthDiff;
                }
            }
        }
        return optimalSize;
    }

    /**
     * resolutionMode picks from all supported preview sizes. The result sets the frame layout, the
     * preview size, a picture size with the same aspect ratio and previewWidth/previewHeight, all
     * committed in a single setParameters call.
     */
    private void choosePreviewSize(Camera.Parameters params, Context ctx) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        List<Resolution> supportedSizes = new LinkedList<Resolution>();
        for (Camera.Size size : sizes) {
            supportedSizes.add(new Resolution(size.width, size.height));
        }
 
        Resolution optimalSize = resolutionMode.selectResolution(ctx, supportedSizes);
 
        // Some device models always get a 640x480 preview.
        if(CameraConfigurator.isSamsungN7000(Build.MODEL) || Build.MODEL.equals("VM670")) {
            optimalSize = new Resolution(640, 480);
        }
        

        this.initRecognizer(optimalSize);
        params.setPreviewSize(optimalSize.width, optimalSize.height);

        // Choose a picture size that has the same aspect ratio.
        Camera.Size size = findPictureSize(params, optimalSize.width, optimalSize.height);
        // With no size of the same aspect ratio, the picture size is left as it was.
        if (size != null) params.setPictureSize(size.width, size.height);

        this.previewWidth = optimalSize.width;
        this.previewHeight = optimalSize.height;
        hardwareCamera.setParameters(params);
    }

    /**
     * Stores the flag set of the filtered focus modes and whether macro is among them, without
     * changing any camera parameter. Resetting autoFocusReady and focusStartTime allows a new
     * one-shot auto-focus right after a restart.
     */
    private void setupFocus(Camera.Parameters params) {
        List<String> flattenedModes = FocusModes.filterFocusModes(params.getSupportedFocusModes(), settings);
        this.focusModeIndex = FocusModes.toNativeFocusFlags(flattenedModes);
        this.macroSupported = flattenedModes.contains(Camera.Parameters.FOCUS_MODE_MACRO);

        this.focusStartTime = System.currentTimeMillis();
        autoFocusReady = true;
    }

    /**
     * zoomLevel holds the flash state: 0 when settings give flash off, 2 when flash is on and was
     * requested, and 1 with flash forced off when it is available but was not requested.
     * Parameters are committed only when flash is available.
     */
    private void setupFlash(Camera.Parameters params) {
        this.flashMode = settings.getFlashMode(params);
        if (isFlashEnabled()) {
            if(zoomLevel.getValue().intValue() == 2) {
                zoomLevel.setValue(Integer.valueOf(2));
                params.setFlashMode(flashMode);
            }
            else {
                zoomLevel.setValue(Integer.valueOf(1));
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            this.hardwareCamera.setParameters(params);
        } 
        else {
            zoomLevel.setValue(Integer.valueOf(0));
        }
    }
    
    /**
     * Index of the last zoom ratio, so ten ratios give 9; it is only called when zoom is
     * supported.
     */
    private int maxZoomIndex(Camera.Parameters params) {
        List<Integer> zoomRatios = params.getZoomRatios();
        return zoomRatios.size() - 1;
    }

    /**
     * Replays the last zoom request: a positive zoomFactor is scaled to an index, otherwise
     * zoomIndex is used, capped at maxZoomIndex. Example: factor 0.5 with maxZoomIndex 30 gives
     * index 15. An index of 0 leaves the zoom untouched and zoomRatio at 1.0.
     */
    private void setupZoom(Camera.Parameters params) {
        if (params.isZoomSupported()) {
            this.maxZoomIndex = maxZoomIndex(params);
            int initial = this.zoomIndex;
            if(this.zoomFactor > 0)
                initial = (int) (this.zoomFactor * this.maxZoomIndex);
            initial = Math.min(this.maxZoomIndex, initial);

            zoomRatio = 1.0f;
            if(initial > 0) {
                params.setZoom(initial);
                zoomRatio = params.getZoomRatios().get(initial) / 100.0f;
                try {
                    this.hardwareCamera.setParameters(params);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sizes each buffer from the preview size at NV21's 12 bits per pixel: 640x480 gives
     * 640*480*12/8 = 460800 bytes, the same as the frame length set in initRecognizer.
     */
    private void allocateBuffers(Camera.Parameters params) {
        Camera.Size previewSize = params.getPreviewSize();
        this.previewWidth  = previewSize.width;
        this.previewHeight = previewSize.height;
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        int bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;
        if(this.buffersMismatch(bufferSize)) {
            this.frameBuffers.clear();
            for(int i = 0; i < this.bufferCount; ++i) {
                byte[] buffer = new byte[bufferSize];
                this.frameBuffers.add(buffer);
            }
        }
        // Installs the frame callback and queues every buffer.
        autoFocus();
    }

    /**
     * True when the list size differs from bufferCount or any buffer has another length; an empty
     * list with bufferCount 1 counts as a mismatch.
     */
    private boolean buffersMismatch(int bufferSize) {
        if(this.frameBuffers.size() != this.bufferCount)
            return true;
        for(byte[] buffer : this.frameBuffers)
            if(buffer.length != bufferSize)
                return true;
        return false;
    }

    /**
     * Two buffers only on API 14 or later, with a primary ABI other than armeabi and a memory
     * class of at least 64 MB; one in every other case.
     */
    private int getBufferCount(Context ctx) {
        if(android.os.Build.VERSION.SDK_INT >= 14 && !Build.CPU_ABI.equals("armeabi")) {
            ActivityManager activityManager = 
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = activityManager.getMemoryClass();
            if(memClass >= 64)
                return 2;
        }
        return 1;
    }

    /**
     * Sets the preview display orientation from getDisplayOrientation, only logging a runtime
     * failure; does nothing while no camera is open.
     */
    @Override
    public void releaseCamera(Context ctx) {
        if (this.hardwareCamera != null) {
            try {
                int rotation = getDisplayOrientation(ctx);
                this.hardwareCamera.setDisplayOrientation(rotation);
            } catch(RuntimeException e) {
                Log.w("BelritraSDK", "Failed to set display orientation");
            }
        }
   }

    /**
     * Stores the view even with no camera open, so startPreview can attach it later. With a camera
     * open it attaches the view and starts preview when auto-focus is available, the case
     * startPreview left unstarted. A waiting pendingFocus is applied after the surface is attached
     * and then cleared. Returns false only if attaching fails.
     */
    @Override
    public boolean attachPreview(CameraPreview preview) {
        this.camera = preview;
        if (this.hardwareCamera == null)
            return true; 
        
        try {
            if (this.camera != null) {
                this.camera.setPreviewCamera(this.hardwareCamera);
                if (settings.isAutoFocusAvailable())
                    this.hardwareCamera.startPreview();
            }
        }
        catch (IOException e) {
            Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
            e.printStackTrace();
            return false;
        }
        catch (RuntimeException e) {
            Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
            e.printStackTrace();
            return false;
        }
    
        if (pendingFocus != null) {
            applyFocus(pendingFocus);
            pendingFocus = null;
        }

        return true;
    }

    /**
     * Returns a consumed frame buffer to the camera so another frame can be written into it;
     * ignored once the camera is released.
     */
    public void addCallbackBuffer(byte[] buffer) {
        if (this.hardwareCamera != null)
            this.hardwareCamera.addCallbackBuffer(buffer);
    }

    /**
     * Installs previewCallback and queues every frame buffer; the null call first clears any
     * earlier registration.
     */
    @Override
    public void autoFocus() {
        if (this.hardwareCamera != null) {
            this.hardwareCamera.setPreviewCallbackWithBuffer(null);
            this.hardwareCamera.setPreviewCallbackWithBuffer(previewCallback);
            for (byte[] buffer : frameBuffers)
                this.hardwareCamera.addCallbackBuffer(buffer);
        }
    }

    /**
     * OFF maps to auto, like AUTO; CONTINUOUS uses the picture variant from API 14 and the video
     * variant below that.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private String toNativeFocusMode(FocusMode mode) {
        String nativeMode;
        switch (mode) {
        case MACRO:
            nativeMode = Camera.Parameters.FOCUS_MODE_MACRO;
            break;
        case INFINITY:
            nativeMode = Camera.Parameters.FOCUS_MODE_INFINITY;
            break;
        case OFF:
        case AUTO:
            nativeMode = Camera.Parameters.FOCUS_MODE_AUTO;
            break;
        case CONTINUOUS:
            if (Build.VERSION.SDK_INT >= 14)
                nativeMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            else
                nativeMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            break;
        default:
            throw new RuntimeException("Should not happen");
        }

        return nativeMode;
    }

    /**
     * With a focus area the area path applies it; without one, any running auto-focus is cancelled
     * and centre metering is applied. A one-shot auto-focus starts only when params.ready is set
     * and started is false. Every call clears focusTimeout, and infinity sets it again so the
     * preview callback reports the distance as applied one second later.
     */
    @Override
    public void doSetFocus(FocusParams params) {
        if (params.hasFocusArea()) {
            setupAutoFocusOnArea(params.mode, params.focusArea);
        } else {
            setupAutoFocusGeneral(params.mode);
        }
        if(params.ready && !started) {
            autoFocusOnce();
        }
        this.focusTimeout = -1;
        if(params.mode == FocusMode.INFINITY) {
            this.focusTimeout = System.currentTimeMillis();
            // Notify that we are starting an automatic focusing.
            this.focusState = FocusState.ACTIVE_SCAN;
        }
    }

    /**
     * Starts one focus scan unless one is already running. focusPending is set only after
     * autoFocus accepted the callback; if starting throws, readiness and focus state are restored.
     * The callback records FOCUSED_LOCKED or NOT_FOCUSED_LOCKED and posts message 0 so the handler
     * resets autoFocusReady.
     */
    private void autoFocusOnce() {
        if(this.autoFocusReady) {
            try {
                this.autoFocusReady = false;
                focusStartTime = System.currentTimeMillis();
                this.focusState = FocusState.ACTIVE_SCAN;
                
                Camera.AutoFocusCallback callback = new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        CameraManager2.this.focusState = 
                            success ? FocusState.FOCUSED_LOCKED
                                : FocusState.NOT_FOCUSED_LOCKED;
                        handler.sendMessage(handler.obtainMessage(0, CameraManager2.this));
                    }
                };
                this.hardwareCamera.autoFocus(callback);
                this.focusPending = true;
            } catch(Exception e) {
                this.autoFocusReady = true;
                this.focusState = FocusState.INACTIVE;
                Log.e("BelritraSDK", "setupAutoFocusOnArea: auto focus failed");
            }
        }
    }
    
    /**
     * Maps each area value v to v*2000-1000, so 0 and 1 reach -1000 and 1000; the area's top and
     * height give the rectangle's left and right, its left and width give top and bottom. Example:
     * top 0.25 with height 0.5 gives -500 to 500. While a scan runs, nothing changes unless it is
     * older than 10 seconds. Areas are set only on API 14 or later, when supported and
     * settings.isEnabled() is true; the focus mode is set regardless.
     */
    private void setupAutoFocusOnArea(FocusMode mode, FocusArea area) {
        if (this.hardwareCamera == null)
            return;
        Rect focusRect;
        focusRect = new Rect(
            (int)(area.getTop() * 2000) - 1000, (int)(area.getLeft() * 2000) - 1000,
            (int)((area.getTop() + area.getHeight()) * 2000) - 1000, (int)((area.getLeft() + area.getWidth()) * 2000) - 1000);

        if (System.currentTimeMillis() - this.focusStartTime > 10000 && !autoFocusReady) {
            // Force-cancel an auto-focus that has been running for more than 10 seconds.
            this.hardwareCamera.cancelAutoFocus();
            this.autoFocusReady = true;
        }
        if(this.autoFocusReady) {
            Camera.Parameters params;
            try {
                params = this.hardwareCamera.getParameters();
            } catch(Exception e) {
                e.printStackTrace();
                Log.e("BelritraSDK", "setupAutoFocusOnArea: get parameters failed");
                return;
            }
            params.setFocusMode(toNativeFocusMode(mode));
            
            if(Build.VERSION.SDK_INT >= 14){
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(focusRect, 1));
                if(params.getMaxNumFocusAreas() > 0 && 
                    settings.isEnabled()) {
                    params.setFocusAreas(areas);
                }
                if(params.getMaxNumMeteringAreas() > 0 && 
                    settings.isEnabled()) {
                    params.setMeteringAreas(areas);
                }
            }

            try {
                this.hardwareCamera.setParameters(params);
            } catch(Exception e) {
                e.printStackTrace();
                Log.e("BelritraSDK", "setupAutoFocusOnArea: set parameters failed");
            }
        }
    }

    /**
     * Cancels any auto-focus first, printing but ignoring errors and leaving autoFocusReady as it
     * is, then sets the mode and centre metering in one commit.
     */
    public void setupAutoFocusGeneral(FocusMode mode) {
        if (this.hardwareCamera == null)
            return;
        try {
            this.hardwareCamera.cancelAutoFocus();
        } catch(Exception e) {
            e.printStackTrace();
        }

        Camera.Parameters params;
        try {
            params = this.hardwareCamera.getParameters();
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("BelritraSDK", "setupAutoFocusGeneral: get parameters failed");
            return;
        }
        params.setFocusMode(toNativeFocusMode(mode));
        setupMetering(params);

        try {
           this.hardwareCamera.setParameters(params);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("BelritraSDK", "setupAutoFocusGeneral: set parameters failed");
        }
    }

    /**
     * On API 14 or later, clears the focus areas and, when metering areas are supported, meters on
     * a centred box of ±300 in the -1000..1000 range with weight 1000.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupMetering(Camera.Parameters params) {
        if(Build.VERSION.SDK_INT >= 14) {
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(new Rect(-300, -300, 300, 300), 1000));
            params.setFocusAreas(null);
            if(params.getMaxNumMeteringAreas() > 0)
                params.setMeteringAreas(areas);
        }
    }

    /**
     * Treats ratio as a fraction of the zoom range, truncated: with maxZoomIndex 30, 0.5 gives
     * index 15. Stored in zoomFactor so setupZoom can replay it; getMaxZoom returns the stored
     * value.
     */
    @Override
    public void setZoomRatio(float ratio) {
        this.zoomFactor = ratio;
        this.zoomIndex = 0;
        applyZoom((int) (this.maxZoomIndex * ratio));
    }

    @Override
    public float getMaxZoom() {
        return this.zoomFactor;
    }

    @Override
    public boolean isCapturing() {
        return settings.isLockedExposure();
    }

    /**
     * Uses orientation as an absolute zoom index: stored in zoomIndex, with zoomFactor cleared so
     * setupZoom replays the index, then applied clamped.
     */
    @Override
    public void setPreviewOrientation(int orientation) {
        this.zoomIndex = orientation;
        this.zoomFactor = 0.0f;
        applyZoom(orientation);
    }

    /**
     * Clamps to 0..maxZoomIndex first, so 40 with maxZoomIndex 30 becomes 30 and -2 becomes 0;
     * errors while reading parameters are only logged.
     */
    private void applyZoom(int zoom) {
        if (this.hardwareCamera != null) {
            zoom = Math.max(0, Math.min(zoom, this.maxZoomIndex));
            try {
                Camera.Parameters params = this.hardwareCamera.getParameters();
                if(params.isZoomSupported()) {
                    params.setZoom(zoom);
                    zoomRatio = params.getZoomRatios().get(zoom) / 100.0f;
                    try {
                        this.hardwareCamera.setParameters(params);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception e) {
                Log.e("BelritraSDK", "failed to change zoom.");
            }
        }
    }

    /**
     * Defaults to 90 while cameraId is out of range; otherwise uses the sensor orientation unless
     * an override is set, targetHeight for a front camera and targetWidth for a back one, each
     * ignored when -1.
     */
    @Override
    public int getSensorRotation() {
        int sensorOrientation = 90;
        if(this.cameraId >= 0 && this.cameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, cameraInfo);
            sensorOrientation = cameraInfo.orientation;
            
            boolean frontFacing = isFrontFacing();
            if (frontFacing && this.targetHeight != -1) {
                sensorOrientation = this.targetHeight;
            } else if (!frontFacing && this.targetWidth != -1) {
                sensorOrientation = this.targetWidth;
            }
        }
        return sensorOrientation;
    }

    /**
     * False while no valid camera id is recorded, for example after stopPreview.
     */
    @Override
    public boolean isFrontFacing() {
        boolean frontFacing = false;
        if(this.cameraId >= 0 && this.cameraId < Camera.getNumberOfCameras()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, cameraInfo);
            frontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return frontFacing;
    }
}
