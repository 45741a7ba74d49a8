/*
 * Abstract base for the camera back ends: the static factories choose Camera1 or Camera2 from the
 * SDK level and a scan setting, then build a matching controller and preview. Shared state here
 * covers the capture options, preview size, facing, flash mode, zoom and a focus request held
 * until a camera exists. startCamera halts frame delivery and the preview before the subclass's
 * openCamera runs, and any failure is reported to listeners. CameraListeners are held weakly and
 * told of start, stop and error events through notifyListeners codes 0, 1 and 2.
 */
package com.belritra.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.belritra.camera2.Camera2Controller;
import com.belritra.camera.config.CameraConfigurator;
import com.belritra.capture.camera.resolution.BasicCaptureOptions;
import com.belritra.capture.camera.resolution.CameraSizes;
import com.belritra.capture.camera.resolution.FullResolutionMode;
import com.belritra.capture.camera.resolution.GlassCaptureOptions;
import com.belritra.observable.ObservableValue;
import com.belritra.observable.ValueListener;
import com.belritra.picker.ScanSettings;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public abstract class CameraController {

    static float unsetFloat = -1.0f;
    protected CameraConfigurator settings;
    protected FrameListener listener;
    protected int previewWidth;
    protected int previewHeight;
    /**
     * Starts as the Camera1 off constant; isFlashEnabled treats any other string as on.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Null until configure or setResolutionMode assigns one.
     */
    protected CameraSizes resolutionMode = null;
    protected CameraFacing facing = CameraFacing.BACK;

    /**
     * The facing that Camera1 opened; onCameraStarted reports the opened camera's facing.
     */
    CameraFacing defaultFacing = CameraFacing.BACK;

    protected CameraPreview camera = null;
    protected FocusParams pendingFocus = null;
    /**
     * Null until setZoom is called; this class only stores the requested factor.
     */
    protected Float zoom = null;
    boolean started = false;
    /**
     * -1 in both target fields means no target size until setTargetSize is called.
     */
    int targetHeight = -1;
    int targetWidth = -1;
    /**
     * Observable zoom step starting at 0; ValueListeners added through addListener(ValueListener)
     * subscribe here, separately from CameraListeners.
     */
    protected ObservableValue<Integer> zoomLevel = new ObservableValue(0);
    /**
     * Weak references mean registering does not keep a listener alive; cleared references are
     * skipped during notification but stay in the set.
     */
    private HashSet<WeakReference<CameraListener>> listeners = new HashSet<>();

    public void setTargetSize(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

    public void addListener(ValueListener<Integer> listener) {
        zoomLevel.addListener(listener);
    }

    public void removeListener(ValueListener<Integer> listener) {
        zoomLevel.removeListener(listener);
    }

    /**
     * Replaces any resolution mode chosen earlier with the configurator's capture options; a later
     * setResolutionMode call swaps it again only if the type differs.
     */
    public void configure(CameraConfigurator settings, FrameListener listener) {
        this.settings = settings;
        this.resolutionMode = settings.createCaptureOptions();
        this.listener = listener;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Frame delivery and preview are stopped before reopening. A failure in openCamera is
     * printed and reported to listeners as an error.
     */
    public void startCamera(Context context) {
        setRunning(false);
        stopPreview();
        try {
            openCamera(context);
        } catch (Exception e) {
            e.printStackTrace();
            notifyListeners(2, e.toString());
        }
    }

    /**
     * Code 0 calls onCameraStarted, 1 onCameraStopped and 2 onCameraError with the error text; any
     * other code does nothing. Each case returns once its iterator runs out, so no case falls
     * through into the next. Holding the set's lock keeps addListener from changing it
     * mid-iteration.
     */
    protected void notifyListeners(int what, String error) {
        switch (what) {
            case 0:
                synchronized (this.listeners) {
                    Iterator it = this.listeners.iterator();
                    while(true) {
                        if(!it.hasNext()) {
                            return;
                        }

                        WeakReference currentRef = (WeakReference)it.next();
                        // The facing passed comes from isFrontFacing rather than the facing field,
                        // together with the current previewWidth and previewHeight.
                        if(currentRef != null && currentRef.get() != null) {
                            ((CameraListener)currentRef.get()).onCameraStarted(this, isFrontFacing() ? CameraFacing.FRONT : CameraFacing.BACK, previewWidth, previewHeight);
                        }
                    }
                }
            case 1:
                synchronized (this.listeners) {
                    Iterator it = this.listeners.iterator();
                    while(true) {
                        if(!it.hasNext()) {
                            return;
                        }

                        WeakReference currentRef = (WeakReference)it.next();
                        if(currentRef != null && currentRef.get() != null) {
                            ((CameraListener)currentRef.get()).onCameraStopped(this);
                        }
                    }
                }
            case 2:
                synchronized (this.listeners) {
                    Iterator it = this.listeners.iterator();
                    while(true) {
                        if(!it.hasNext()) {
                            return;
                        }

                        WeakReference currentRef = (WeakReference)it.next();
                        if(currentRef != null && currentRef.get() != null) {
                            ((CameraListener)currentRef.get()).onCameraError(error);
                        }
                    }
                }
        }
    }

    /**
     * Only restarts frame delivery through setRunning(true); it neither opens the camera nor
     * restarts the preview.
     */
    public void resume() {
        setRunning(true);
    }

    /**
     * Deduplicates by identity: a listener already held by a live reference is not added a second
     * time.
     */
    public void addListener(CameraListener listener) {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();

            while (it.hasNext()) {
                WeakReference currentRef = (WeakReference) it.next();
                if (currentRef.get() != null && currentRef.get() == listener) {
                    return;
                }
            }

            this.listeners.add(new WeakReference(listener));
        }
    }

    public int getPreviewWidth() {
        return this.previewWidth;
    }

    public int getPreviewHeight() {
        return this.previewHeight;
    }

    public CameraFacing getFacing() {
        return this.facing;
    }

    public void setFacing(CameraFacing newFacing) {
        facing = newFacing;
    }

    /**
     * Combines sensor and display rotation into the preview rotation; front cameras use 360 minus
     * the sum. Example: back sensor 90 with display 90 gives 0; front sensor 270 with display 90
     * gives 360 - 360 = 0; back sensor 90 with display 180 gives -90, normalized to 270.
     */
    public int getDisplayOrientation(Context context) {
        int sensorRotation = getSensorRotation();

        int rotation = 0;
        rotation = getDisplayRotation(context);

        int orientation;
        if (isFrontFacing()) {
            orientation = 360 - (sensorRotation + rotation);
        } else {
            orientation = sensorRotation - rotation;
        }

        orientation = normalizeAngle(orientation);

        return orientation;
    }

    public abstract boolean isFrontFacing();

    public abstract int getSensorRotation();

    /**
     * Maps any int, negatives included, into [0, 360): -90 gives (-90 + 360) % 360 = 270, and 450
     * gives 90.
     */
    public static int normalizeAngle(int angle) {
        return ((angle % 360) + 360) % 360;
    }

    /**
     * Converts the default display's Surface rotation constant to degrees; a null context or an
     * unlisted value yields 0.
     */
    public static int getDisplayRotation(Context context) {
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    return 0;
                case Surface.ROTATION_90:
                    return 90;
                case Surface.ROTATION_180:
                    return 180;
                case Surface.ROTATION_270:
                    return 270;
            }
        }

        return 0;
    }

    public abstract void setPreviewOrientation(int rotation);

    public abstract boolean attachPreview(CameraPreview preview);

    public abstract void openCamera(Context context) throws Exception;

    public void setZoom(Float zoomFactor) {
        zoom = zoomFactor;
    }



    /**
     * Codes 0, 1 and 2 select basic, glass and full-resolution options. An existing instance of
     * the same type is kept rather than rebuilt, and any other code throws.
     */
    public void setResolutionMode(int resolutionMode) {
        switch (resolutionMode) {
            case 0:
                if (this.resolutionMode == null || !(this.resolutionMode instanceof BasicCaptureOptions)) {
                    this.resolutionMode = new BasicCaptureOptions();
                }
                break;
            case 1:
                if (this.resolutionMode == null || !(this.resolutionMode instanceof GlassCaptureOptions)) {
                    this.resolutionMode = new GlassCaptureOptions();
                }
                break;
            case 2:
                if (this.resolutionMode == null || !(this.resolutionMode instanceof FullResolutionMode)) {
                    this.resolutionMode = new FullResolutionMode();
                }
                break;
            default:
                throw new RuntimeException("Unknown resolution mode: " + resolutionMode);
        }
    }

    public abstract void stopPreview();

    public abstract void releaseCamera(Context context);
    public abstract boolean isCapturing();

    public abstract boolean isZoomSupported();

    public abstract float getMaxZoom();

    public abstract int getCameraId();

    public abstract boolean isFocusSupported();

    public boolean isFlashEnabled() {
        return !flashMode.equals(Camera.Parameters.FLASH_MODE_OFF);
    }

    public int getZoomLevel() {
        return zoomLevel.getValue();
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel.setValue(zoomLevel);
    }

    public abstract void setZoomRatio(float ratio);



    public abstract void autoFocus();

    /**
     * With no attached camera the request is parked in pendingFocus. Otherwise the parked request
     * is dropped, and the new one goes to doSetFocus unless its mode is IGNORE.
     */
    public final void applyFocus(FocusParams focusParams) {
        if (camera == null) {
            pendingFocus = focusParams;
        } else {
            pendingFocus = null;
            if (focusParams.mode != FocusParams.FocusMode.IGNORE) {
                doSetFocus(focusParams);
            }
        }
    }

    protected abstract void setRunning(boolean runing);

    protected abstract void doSetFocus(FocusParams focusParams);

    /**
     * Below API 21, Camera1 is forced. Otherwise the enable_camera2_api parameter decides: 1 picks
     * Camera2, 0 picks Camera1, and any other value picks Camera2 only when
     * CameraConfigurator.isUnsupported() returns true.
     */
    public static CameraApi getCameraApi(ScanSettings settings) {
        CameraApi targetApi;
        if (Build.VERSION.SDK_INT < 21) {
            targetApi = CameraApi.CAMERA1;
        } else {
            int config = settings.getIntParam("enable_camera2_api");
            if (config == 1) {
                targetApi = CameraApi.CAMERA2;
            } else if (config == 0) {
                targetApi = CameraApi.CAMERA1;
            } else if (CameraConfigurator.isUnsupported()) {
                targetApi = CameraApi.CAMERA2;
            } else {
                targetApi = CameraApi.CAMERA1;
            }
        }
        return targetApi;
    }

    /**
     * Uses the same API choice as createCameraController, so the preview type matches the
     * controller built from the same settings. Camera1 gets a TexturePreview only when autofocus
     * is available, else a SurfacePreview; Camera2 always gets a TexturePreview.
     */
    public static CameraPreview createCamera(Context context, CameraPreview.PreviewListener listener, CameraConfigurator config, ScanSettings settings) {
        CameraPreview preview;

        CameraApi targetApi = CameraController.getCameraApi(settings);
        switch (targetApi) {
            case CAMERA1:
                if (config.isAutoFocusAvailable()) {
                    preview = new TexturePreview(context, listener);
                } else {
                    preview = new SurfacePreview(context, listener);
                }
                break;
            case CAMERA2:
                preview = new TexturePreview(context, listener);
                break;
            default:
                throw new RuntimeException("Unknown camera API version.");
        }
        return preview;
    }

    /**
     * Camera1 maps to CameraManager2 and Camera2 to Camera2Controller.
     */
    public static CameraController createCameraController(Context context, ScanSettings settings) {
        CameraApi targetApi = CameraController.getCameraApi(settings);
        CameraController controller;
        switch (targetApi) {
            case CAMERA1:
                controller = new CameraManager2();
                break;
            case CAMERA2:
                controller = new Camera2Controller();
                break;
            default:
                throw new RuntimeException("Unsupported camera api version");
        }
        return controller;
    }

    public enum CameraFacing {
        BACK,
        FRONT
    }

    public enum CameraApi {
        CAMERA1,
        CAMERA2
    }
}
