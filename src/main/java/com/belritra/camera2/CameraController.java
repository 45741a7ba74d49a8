/*
 * Runs a camera2 device on its own HandlerThread and hands each YUV frame, paired with its capture
 * result, to a CameraListener. Public calls post to that thread, where CameraState's
 * desired/current state machine drives onStart and onStop. onStart opens the camera chosen by
 * facing; once the device is open and a TextureView is set, startPreview builds a YUV ImageReader,
 * a preview request and a capture session. Each session's FrameResultQueue pairs images and
 * results by sensor timestamp. Request changes and AdjusterTasks that arrive too early wait in
 * pending lists that flushPending drains, and most internal methods throw unless called on the
 * camera thread.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.belritra.capture.camera.resolution.CameraSizes;
import com.belritra.camera.CameraController.CameraFacing;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@TargetApi(21)
public class CameraController extends CameraState {
    /**
     * Handler on cameraThread's looper; openCamera, the session, the capture callbacks and the
     * ImageReader listener are all given this handler, so their callbacks run on the camera
     * thread.
     */
    private final HandlerThread cameraThread;
    private final Handler cameraHandler;

    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private CameraManager cameraManager = null;
    private CameraCharacteristics cameraCharacteristics = null;
    private TextureView textureView;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Replaced for each session by CaptureSessionCallback's constructor and passed to every
     * capture and repeating request.
     */
    private CaptureResultListener captureCallback;

    private CameraListener listener;
    private Context context;
    private CameraFacing facing;
    private CameraSizes resolutionSelector = null;
    private CameraSizes.Resolution resolution = null;

    /**
     * Configurers posted while no request builder existed; flushPending replays them through
     * startRepeating after startPreview creates the builder.
     */
    private ArrayList<RequestConfigurer> pendingRequests = new ArrayList<RequestConfigurer>();
    /**
     * AdjusterTasks whose run found the camera not yet started; flushPending runs them once
     * startPreview marks it started.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * The camera thread starts at construction, so post and the public methods can be used right
     * away.
     */
    public CameraController(CameraListener listener) {
        this.listener = listener;
        cameraThread = new HandlerThread("CameraHandler");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * The task waits here until flushPending runs it after the next startPreview.
     */
    void postTask(AdjusterTask adjusterTask) {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        pendingTasks.add(adjusterTask);
    }

    @Override
    protected void onStart() {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        // Marks the start as in progress so desired-state changes meanwhile are only logged, and
        // drops pending work left from a previous session.
        setCurrentState(3);
        pendingRequests.clear();
        pendingTasks.clear();

        // context is set by openInternal before the desired state becomes started, so it is
        // non-null here.
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = findCameraId(this.cameraManager, this.facing);
            if (id == null) {
                throw new Exception("no camera available");
            }
            Log.i("BelritraSDK", "open camera");
            // openCamera answers asynchronously on cameraHandler; CameraDeviceCallback.onOpened
            // continues with startPreview.
            openDevice(new CameraDeviceCallback(id), id);
        } catch (Exception e) {
            // A missing id and any failure while opening both end in reportError, which
            // force-stops the state machine.
            reportError("No camera available.");
        }
    }

    @Override
    protected void onStop() {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        // Stays at stopping until CameraDeviceCallback.onClosed sets stopped once the device has
        // closed.
        setCurrentState(4);
        if (this.cameraDevice != null) {
            Log.i("BelritraSDK", "close camera");
            if (this.captureSession != null) {
                try {
                    // Discards in-flight captures; failures are ignored because the session may
                    // already be closed.
                    this.captureSession.abortCaptures();
                } catch (CameraAccessException | IllegalStateException ignored) {
                    // already be closed
                }
                this.captureSession = null;
            }
            try {
                this.cameraDevice.close();
            } catch (Exception e) {
                // just report no errors
            }
            pendingRequests.clear();
            pendingTasks.clear();
            this.cameraDevice = null;
            this.resolution = null;
            this.textureView = null;
            this.captureSession = null;
            // Clearing context lets openInternal accept the next open call.
            this.context = null;
            // The listener hears onClosed here, before the device reports its own onClosed.
            listener.onClosed();
            Log.d("BelritraSDK", "camera completely closed");
        }
    }

    boolean isStarted() {
        // State 1 is started; startPreview sets it as soon as the session is requested, before
        // onConfigured delivers the session.
        return getCurrentState() == 1;
    }

    CameraSizes.Resolution getResolution() {
        return resolution;
    }

    void configureTransform(int rotation) {
        // Only acts once a TextureView is set and the camera is started; the transform itself
        // comes from PreviewTransformer.
        if (textureView != null && isStarted()) {
            PreviewTransformer.configureTransform(textureView, rotation, context, this);
        }
    }

    CameraCharacteristics getCameraCharacteristics() {
        return this.cameraCharacteristics;
    }

    /**
     * Queues the work on the camera thread, even when already called from it.
     */
    void post(Runnable runnable) {
        this.cameraHandler.post(runnable);
    }

    public void open(final CameraFacing facing, final Context context) {
        // Posting lets callers on any thread open the camera while the state change itself happens
        // on the camera thread.
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                openInternal(facing, context);
            }
        });
    }

    private void openInternal(CameraFacing facing, Context context) {
        // A non-null context means a camera is open or opening, so further open calls are ignored
        // until onStop clears it.
        if (this.context == null) {
            this.context = context;
            this.facing = facing;
            // Desired started runs onStart at once if the camera is stopped, or after a running
            // stop completes through setCurrentState.
            setDesiredState(1);
        }
    }

    private void reportError(String message) {
        Log.e("BelritraSDK", message);
        this.listener.onWarning(2, message);
        // forceStop makes stopped the target and runs onStop, which closes any device and session.
        forceStop();
    }

    public void stop() {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
            }
        });
    }

    private void stopInternal() {
        // Applied at once if the camera is settled, otherwise after the current transition ends.
        setDesiredState(2);
    }

    public void setPreviewTexture(final TextureView view) {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                textureView = view;
                // startPreview needs both the texture and an opened device, so whichever of this
                // and CameraDeviceCallback.onOpened comes second builds the session.
                startPreview();
            }
        });
    }

    /**
     * Must be set before startPreview reaches computeCaptureResolution on a YUV-capable camera,
     * which calls the selector without a null check.
     */
    void setResolutionSelector(CameraSizes selector) {
        this.resolutionSelector = selector;
    }

    /**
     * Non-null only from onConfigured until the next startPreview or onStop.
     */
    public boolean isSessionOpen() {
        return this.captureSession != null;
    }

    private void openDevice(CameraDeviceCallback callback, String id) {
        try {
            this.cameraManager.openCamera(id, callback, this.cameraHandler);
            // Read right after the open request and before onOpened can run on this same thread,
            // so startPreview always finds the characteristics loaded.
            cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
        } catch (CameraAccessException | SecurityException e) {
            reportError("the camera failed to give access");
        }
    }

    private boolean supportsYuvFormat(StreamConfigurationMap configurationMap) {
        boolean supportsYuvFormat = false;
        // Linear scan for YUV_420_888, the format the ImageReader uses.
        for (int fmt : configurationMap.getOutputFormats()) {
            if (fmt == ImageFormat.YUV_420_888) {
                supportsYuvFormat = true;
                break;
            }
        }
        return supportsYuvFormat;
    }

    private CameraSizes.Resolution computeCaptureResolution() {
        StreamConfigurationMap configurationMap =
                cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        CameraSizes.Resolution selected;
        // Without a stream map or YUV output the listener is warned and CameraSizes.DEFAULT is
        // used anyway.
        if (configurationMap == null || !supportsYuvFormat(configurationMap)) {
            Log.e("BelritraSDK", "Could not compute best capture resolution. Unsupported camera.");
            listener.onWarning(2, "Unsupported camera.");
            selected = CameraSizes.DEFAULT;
        } else {
            List<CameraSizes.Resolution> supportedResolutions = new ArrayList<CameraSizes.Resolution>();
            // Every YUV output size becomes a candidate; resolutionSelector picks one using the
            // context.
            for (Size size : configurationMap.getOutputSizes(ImageFormat.YUV_420_888)) {
                supportedResolutions.add(new CameraSizes.Resolution(size.getWidth(), size.getHeight()));
            }
            selected = resolutionSelector.selectResolution(this.context, supportedResolutions);
        }
        return selected;
    }

    private void startPreview() {
        if (this.textureView != null && this.cameraDevice != null) {
            // Dropping the old session keeps startRepeating and triggerAutoFocus inactive until
            // onConfigured stores the new one.
            this.captureSession = null;
            List<Surface> surfaces = new ArrayList<>();
            SurfaceTexture surfaceTexture = this.textureView.getSurfaceTexture();
            // A TextureView whose SurfaceTexture is not ready leaves everything unchanged; nothing
            // here retries.
            if (surfaceTexture != null) {
                resolution = computeCaptureResolution();
                // Two buffers: acquireLatestImage in the frame listener throws
                // IllegalStateException while both are still held, which the listener treats as a
                // skipped frame.
                ImageReader reader = ImageReader.newInstance(resolution.width, resolution.height, ImageFormat.YUV_420_888, 2);
                // Sizes the preview buffers to the chosen capture resolution so both targets get
                // the same frame size.
                surfaceTexture.setDefaultBufferSize(this.resolution.width, this.resolution.height);
                Surface previewSurface = new Surface(surfaceTexture);
                Surface readerSurface = reader.getSurface();
                surfaces.add(readerSurface);
                surfaces.add(previewSurface);

                ImageFrameListener frameListener = new ImageFrameListener();
                // Image callbacks run on the camera thread like the capture callbacks, so each
                // FrameResultQueue is used from one thread only.
                reader.setOnImageAvailableListener(frameListener, this.cameraHandler);
                try {
                    // The builder targets both surfaces, so every repeating frame reaches the
                    // reader and the preview.
                    this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    this.captureRequestBuilder.addTarget(readerSurface);
                    this.captureRequestBuilder.addTarget(previewSurface);
                    // The session callback's constructor creates the queue and captureCallback
                    // before any frame can arrive.
                    this.cameraDevice.createCaptureSession(surfaces, new CaptureSessionCallback(reader, frameListener, resolution), this.cameraHandler);
                    // Marked started before the session is configured; if a stop was requested
                    // meanwhile, setCurrentState runs onStop right here.
                    setCurrentState(1);
                    this.listener.onError(0, "");
                    // Drains deferred work now that isStarted is true and the builder exists.
                    flushPending();
                } catch (CameraAccessException | UnsupportedOperationException | IllegalArgumentException | SecurityException e) {
                    reportError("the camera failed to give access");
                }
            }
        }
    }

    /**
     * Called to force all pending state changes to be applied.
     */
    private void flushPending() {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        // Tasks run first; each AdjusterTask.run now sees isStarted true and calls execute instead
        // of re-queueing itself.
        for (Runnable runnable : pendingTasks) {
            runnable.run();
        }
        pendingTasks.clear();
        for (RequestConfigurer requestConfigurer : pendingRequests) {
            // Stops at the first startRepeating that fails; the clear below then drops the
            // remaining configurers.
            if (!startRepeating(requestConfigurer)) {
                break;
            }
        }
        pendingRequests.clear();
    }

    void submitRequest(final RequestConfigurer configurer) {
        submitRequest(configurer, null);
    }

    private void submitRequest(final RequestConfigurer configurer,
                               final RequestConfigurer followUp) {
        // The direct path needs both the camera thread and a builder; otherwise the work is posted
        // and the builder is checked again on the camera thread.
        if (Thread.currentThread().getId() == this.cameraThread.getId() && this.captureRequestBuilder != null) {
            configurer.configure(this.captureRequestBuilder);
            // startRepeating builds the request with the configurer's changes, then applies
            // followUp to the builder for later requests only.
            startRepeating(followUp);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (CameraController.this.captureRequestBuilder == null) {
                        // Still no builder, so the configurer waits for flushPending; followUp is
                        // not stored.
                        pendingRequests.add(configurer);
                    } else {
                        configurer.configure(CameraController.this.captureRequestBuilder);
                        startRepeating(followUp);
                    }
                }
            });
        }
    }

    /**
     * Queries a request from the cameras' current capture builder. Will execute the request
     * immediately if called on the camera's looper thread, otherwise it will post it.
     *
     * @param configurer Configurer of the pending parameters being modified.
     */
    void queryRequest(final RequestConfigurer configurer) {
        if (Thread.currentThread().getId() == this.cameraThread.getId()) {
            // The builder passed is null before the first startPreview, and changes made here
            // reach the camera only when a request is next built, for example by refreshPreview.
            configurer.configure(this.captureRequestBuilder);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    configurer.configure(CameraController.this.captureRequestBuilder);
                }
            });
        }
    }

    <T> void setRequestParameter(CaptureRequest.Key<T> key, T value) {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        // Without a builder the value is dropped silently.
        if (this.captureRequestBuilder != null) {
            this.captureRequestBuilder.set(key, value);
        }
    }

    void refreshPreview() {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        // Re-sends the builder's current settings as the repeating request.
        startRepeating(null);
    }

    void triggerAutoFocus() {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        if (this.captureSession != null && this.cameraDevice != null && this.captureRequestBuilder != null) {
            try {
                // AF trigger START goes into one built request, then the builder is reset to IDLE
                // so later repeating requests do not trigger again; CaptureMetadataFactory reports
                // locked for the frame of the START request.
                this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
                CaptureRequest request = this.captureRequestBuilder.build();
                this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
                // A single capture beside the repeating request, reporting through the same result
                // callback.
                this.captureSession.capture(request, this.captureCallback, this.cameraHandler);
            } catch (CameraAccessException e) {
                reportError("the camera failed to give access");
            }
        }
    }

    private boolean startRepeating(RequestConfigurer configurer) {
        boolean repeatingStarted = false;
        // Does nothing and returns false until session, device and builder all exist.
        if (captureSession != null && cameraDevice != null && captureRequestBuilder != null) {
            try {
                // The request is built before the configurer runs, so the configurer's changes
                // only reach later builds.
                CaptureRequest request = captureRequestBuilder.build();
                if (configurer != null) {
                    configurer.configure(captureRequestBuilder);
                }
                // Replaces the previous repeating request; on failure reportError force-stops and
                // the method returns false.
                captureSession.setRepeatingRequest(request, captureCallback, cameraHandler);
                repeatingStarted = true;
            } catch (CameraAccessException | SecurityException | IllegalStateException | UnsupportedOperationException e) {
                reportError("the camera failed to give access");
            }
        }
        return repeatingStarted;
    }

    /**
     * Returns the first camera whose LENS_FACING matches, skipping ids without that key. Example:
     * FRONT requested and only back camera "0" listed gives no match, so the fallback returns "0";
     * the result is null only for an empty id list.
     */
    private String findCameraId(CameraManager cameraManager, CameraFacing facing) throws CameraAccessException {
        String selectedCurrentId = null;
        String[] cameraIdList = cameraManager.getCameraIdList();
        for (String id : cameraIdList) {
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
            Integer cameraFacing = chars.get(CameraCharacteristics.LENS_FACING);
            if (cameraFacing == null) {
                continue;
            }
            if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK &&
                    facing == CameraFacing.BACK) {
                selectedCurrentId = id;
                break;
            }
            if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT &&
                    facing == CameraFacing.FRONT) {
                selectedCurrentId = id;
                break;
            }
        }
        if (selectedCurrentId == null &&
                (cameraIdList.length > 0)) {
            selectedCurrentId = cameraIdList[0];
        }
        return selectedCurrentId;
    }

    /**
     * Maps CameraDevice.StateCallback error codes to text for reportError; unlisted codes give
     * "unknown error".
     */
    private String errorMessage(int error) {
        String errorMsg;
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                errorMsg = "camera already in use";
                break;
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                errorMsg = "max number of used cameras reached";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                errorMsg = "camera is disabled";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                errorMsg = "fatal camera error";
                break;
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                errorMsg = "camera service encountered a fatal error";
                break;
            default:
                errorMsg = "unknown error";
        }
        return errorMsg;
    }

    int getSensorOrientation() {
        // Stays 0 when the characteristics are not loaded yet or the key is absent.
        int value = 0;
        CameraCharacteristics chars = getCameraCharacteristics();
        if (chars != null) {
            Integer rawValue = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            value = rawValue == null ? 0 : rawValue;
        }
        return value;
    }

    boolean isFrontFacing() {
        // Stays false when the characteristics are unknown or LENS_FACING is missing.
        boolean value = false;
        CameraCharacteristics chars = getCameraCharacteristics();
        if (chars != null) {
            Integer cameraFacing = chars.get(CameraCharacteristics.LENS_FACING);
            value = cameraFacing != null &&
                    cameraFacing == CameraCharacteristics.LENS_FACING_FRONT;
        }
        return value;
    }

    /**
     * Mutates the shared request builder on the camera thread; called by submitRequest,
     * queryRequest and startRepeating.
     */
    interface RequestConfigurer {
        void configure(CaptureRequest.Builder builder);
    }

    /**
     * Moves the newest reader image into the current session's FrameResultQueue.
     */
    private final class ImageFrameListener implements ImageReader.OnImageAvailableListener {
        private FrameResultQueue queue;
        /**
         * Counts skipped frames modulo 30 over the listener's life; a successful acquire does not
         * reset it.
         */
        int frameSkipCounter = 0;

        public void setQueue(FrameResultQueue queue) {
            this.queue = queue;
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image;
            try {
                // acquireLatestImage discards older unread images and returns the newest, or null
                // when none is pending.
                image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
            } catch (IllegalStateException e) {
                // No buffer available: skip this frame and log only once every 30 occurrences
                if (frameSkipCounter == 0) {
                    Log.w("BelritraSDK", "No buffer available for next image.");
                }
                // Logging happens on the 1st, 31st, 61st skip and so on, because the counter wraps
                // to 0 after 29.
                frameSkipCounter = (frameSkipCounter + 1) % 30;
                return;
            }
            // From here the queue owns the image and either closes it or hands it to the listener.
            queue.addImage(image);
        }
    }

    /**
     * One per session: its constructor wires a fresh FrameResultQueue to the frame listener and to
     * a new captureCallback.
     */
    private final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
        final CameraSizes.Resolution resolution;
        final ImageReader reader;

        CaptureSessionCallback(ImageReader reader, ImageFrameListener frameListener, CameraSizes.Resolution resolution) {
            this.resolution = resolution;
            this.reader = reader;
            FrameResultQueue queue = new FrameResultQueue();
            frameListener.setQueue(queue);
            captureCallback = new CaptureResultListener(queue);
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // cameraDevice is null after onStop, so a session configured after a stop is not used.
            if (cameraDevice == null) {
                return;
            }
            captureSession = session;
            // onOpened is announced before the repeating request starts; onConfigured follows only
            // if that request was accepted, with the resolution chosen in startPreview.
            listener.onOpened();
            try {
                captureSession.setRepeatingRequest(captureRequestBuilder.build(),
                        captureCallback, cameraHandler);
            } catch (Exception e) {
                reportError("the camera failed to give access");
                return;
            }
            listener.onConfigured(this.resolution);
        }

        /**
         * If the configuration of a capture session fails, this method will attempt to release
         * all resources used.
         *
         * @param session The session whose configuration failed. Will not be used.
         */
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // reportError logs, warns the listener and force-stops, so onStop aborts captures and
            // closes the device.
            reportError("session configuration failed");
        }
    }

    /**
     * Pairs each image with the capture result carrying the same sensor timestamp; only the newest
     * unmatched image is kept.
     */
    private final class FrameResultQueue {
        private final Queue<PendingCaptureResult> results = new LinkedList<>();
        private final Queue<Image> images = new LinkedList<>();

        void addImage(Image image) {
            // Closing older unmatched images returns their buffers to the two-image reader.
            while (!images.isEmpty()) {
                images.poll().close();
            }

            images.add(image);
            matchFrames();
        }

        void addResult(CaptureRequest request, TotalCaptureResult result) {
            results.add(new PendingCaptureResult(request, result));
            matchFrames();
        }

        /**
         * Compares the oldest image with the oldest result until one queue is empty. Example:
         * images [100], results [90, 100]: 100 > 90 drops result 90, then equal timestamps deliver
         * the pair. With results [120], image 100 is older than any result and is closed.
         */
        private void matchFrames() {
            while (!images.isEmpty() && !results.isEmpty()) {
                long imageTimestamp = images.peek().getTimestamp();
                long resultTimestamp = results.peek().result.get(CaptureResult.SENSOR_TIMESTAMP);
                if (imageTimestamp < resultTimestamp) { // there is no capture result
                    images.poll().close();
                } else if (imageTimestamp > resultTimestamp) {
                    results.remove();
                } else {
                    PendingCaptureResult captureResult = results.poll();
                    // The delivered image is not closed by this queue.
                    listener.onImageCaptured(images.poll(), captureResult.result);
                }
            }
        }

        private final class PendingCaptureResult {
            CaptureRequest request;
            TotalCaptureResult result;

            private PendingCaptureResult(CaptureRequest request, TotalCaptureResult result) {
                this.request = request;
                this.result = result;
            }
        }
    }

    /**
     * Feeds completed results into the session queue and reports each capture start, with its
     * timestamp, to the listener.
     */
    private final class CaptureResultListener extends CameraCaptureSession.CaptureCallback {
        private final FrameResultQueue queue;

         CaptureResultListener(FrameResultQueue queue) {
            this.queue = queue;
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            queue.addResult(request, result);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            listener.onFrameCaptured(request, timestamp);
        }
    }

    private final class CameraDeviceCallback extends CameraDevice.StateCallback {
        public CameraDeviceCallback(String cameraId) {
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Stores the device, then builds the session if a TextureView is already set.
            CameraController.this.cameraDevice = cameraDevice;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // A disconnected device is handled as a forced stop; onStop then closes it.
            forceStop();
        }

        @Override
        public void onClosed(CameraDevice device) {
            // Completes the stop; if open was requested meanwhile, setCurrentState starts the
            // camera again.
            setCurrentState(2);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            reportError(errorMessage(error));
        }
    }
}
