package com.belritra.engine;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.capture.sdk.api.CaptureListener;
import com.capture.sdk.api.PickerOptions.CaptureOptions;
import com.capture.sdk.api.PickerOptions.RangeMode;
import com.belritra.camera.CameraController;
import com.belritra.camera.CameraController.CameraFacing;
import com.belritra.camera.CameraListener;
import com.belritra.camera.CameraPreview;
import com.belritra.camera.FocusParams;
import com.belritra.camera.config.CameraConfigurator;
import com.belritra.camera.frame.ByteFrameSource;
import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.FrameSource;
import com.belritra.camera.frame.FrameSource.FrameData;
import com.belritra.device.display.DisplayUtils;
import com.belritra.picker.FrameListener;
import com.belritra.picker.ScanAreaMapper;
import com.belritra.picker.ScanSettings;
import com.belritra.picker.ScanningParams;
import com.belritra.picker.SizeListener;
import com.belritra.picker.WeakListenerList;
import com.belritra.picker.engine.location.LocationHelper;
import com.belritra.picker.engine.preview.NoopPreview;
import com.belritra.picker.config.Scorer;
import com.belritra.recognition.BarcodeResult;
import com.belritra.recognition.BarcodeTracker;
import com.belritra.recognition.DeviceOrientationConstants;
import com.belritra.recognition.FrameBuffer;
import com.belritra.recognition.FrameProcessor;
import com.belritra.recognition.FrameSettings;
import com.belritra.recognition.Native;
import com.belritra.recognition.RecognitionContext;
import com.belritra.recognition.RecognitionException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Thread owning the camera and the recognition engine. All work is posted to it as messages
 * and handled on its looper.
 */
public class RecognitionThread extends HandlerThread {
    /**
     * Whether the device location is passed to the recognition engine.
     */
    public static enum LocationMode {
        /**
         * The location is used when it is available.
         */
        IF_AVAILABLE,

        /**
         * The location is never used.
         */
        NO;
    }

    /**
     * Shared instance.
     */
    private static WeakReference<RecognitionThread> sInstance = null;

    /**
     * Main handler to send messages to. Running on a recognition thread.
     */
    private Handler handler = null;

    /**
     * The camera used for this session.
     */
    private CameraController camera = null;

    /**
     * The context orchestrating the recognition.
     */
    private RecognitionContext recognitionContext = null;

    /**
     * Frame processor to run recognition with.
     */
    private FrameProcessor frameProcessor = null;

    /**
     * Whether our currently applied settings are dirty and need to be applied again.
     */
    private boolean settingsDirty = false;

    /**
     * The focus state machine controlling the camera focus.
     */
    private FocusStateMachine focusStateMachine = null;

    /**
    * The currently requested camera configuration.
    */
    private CameraPreview pendingCameraConfig = null;

    /**
     * Receives the preview frames from the camera and queues them for processing.
     */
    private CameraFrameListener frameListener = new CameraFrameListener();

    /**
     * Camera listener notifies when the camera is started/stopped.
     */

    private EngineCameraListener cameraListener = new EngineCameraListener();

    /**
     * Whether captured frames are forwarded for processing.
     */
    private boolean frameCallbackEnabled = false;

    /**
     * Whether we send frames to engine and location.
     */
    private boolean sendFramesToEngine = true;

    /**
     * Whether the frame listeners and the focus listeners are notified about results.
     */
    private boolean highlightEnabled = true;

    /**
     * Listener for engine state, results and errors.
     */
    private EngineListener engineListener = null;

    /**
     * Callback receiving the raw data of processed frames.
     */
    private WeakReference<CaptureListener> resultCallback = null;

    /**
     * Listeners notified with the frame state after recognition.
     */
    private WeakListenerList<FrameListener> frameListeners = new WeakListenerList<FrameListener>();

    /**
     * Listeners notified with every processed frame.
     */
    private WeakListenerList<FocusListener> resultListeners = new WeakListenerList<FocusListener>();

    /**
     * Listeners notified about camera changes.
     */
    private WeakListenerList<SizeListener> cameraStateListeners = new WeakListenerList<SizeListener>();

    /**
     * Listeners that may pause or resume the recognition based on the current result.
     */
    private WeakListenerList<Scorer> focusListeners = new WeakListenerList<Scorer>();

    /**
     * Current session settings.
     */
    private ScanSettings settings = null;

    /**
     * The camera mode checking class.
     */
    private CameraConfigurator focusChecker = null;

    /**
     * Whether the device rotation is ignored and portrait is assumed.
     */
    private boolean rotationLocked = false;

    /**
     * The last rotation constant reported by the camera controller.
     */
    private int lastDisplayRotation = -1;

    /**
     * Aggregated data about the last recognized frame.
     */
    private ScanTracker frameState = null;

    /**
     * Current context.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Whether the device location is used.
     */
    private LocationMode locationMode = LocationMode.NO;

    /**
     * Last location update time
     */
    private long lastLocationTime = 0;

    /**
     * Handles the frames instead of the recognition engine while in OCR mode.
     */
    private NoopPreview overlayController = null;

    /**
     * Display rotation in degrees at the last orientation update.
     */
    private int pendingRotation;

    /**
     * Focus mode
     */
    private int focusMode;

    /**
     * 0 for regular recognition, 1 when the frames are handed to the overlay controller.
     */
    private int orientationMode = 0;

    /**
     * Actions we will run on the next frame.
     */
    private ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();
    /**
     * Actions we will run once the recognition settings have been applied.
     */
    private ArrayList<Runnable> postFrameActions = new ArrayList<Runnable>();

    /**
     * Frames handed to the engine thread and not yet taken for processing.
     */
    private final Set<FrameResults.FrameResult> queuedFrames = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<FrameResults.FrameResult, Boolean>()));

    /**
     * start() must come before getLooper(). getLooper() waits until the thread has created its
     * looper, and the handler cannot exist without it.
     */
    private RecognitionThread() {
        super("engine thread");
        start();
        handler = new MessageHandler(getLooper());

        //reset the state variables, in case we get initialized again
        this.resultCallback = null;
        this.lastDisplayRotation = -1;
        this.engineListener = null;

        // This overrides the field default of NO, so a new instance uses the location whenever it
        // is available.
        this.locationMode = LocationMode.IF_AVAILABLE;
    }

    /**
     * A new thread is created whenever none exists yet or the previous one has been garbage
     * collected. The weak reference does not keep the instance alive.
     */
    public static RecognitionThread getInstance() {
        RecognitionThread instance = null;
        if (sInstance != null) {
            instance = sInstance.get();
        }
        if (instance == null) {
            instance = new RecognitionThread();
            sInstance = new WeakReference<RecognitionThread>(instance);
        }

        return instance;
    }

    /**
     * Sets the zoom level.
     *
     * @param level zoom step
     */
    public void setZoomLevel(int level) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_ZOOM_LEVEL, Integer.valueOf(level)));
    }

    /**
     * Sets the most codes read in one frame.
     */
    public void setMaxNumCodesPerFrame(final int count) {
        handler.post(new Runnable() { public void run() { settings.setMaxCodesPerFrame(count); settingsDirty = true; } });
    }

    /**
     * Sets the MSI Plessey checksum type, an option of that symbology.
     */
    public void setMsiPlesseyChecksumType(final int type) {
        handler.post(new Runnable() { public void run() { settings.getRecognitionOption(BarcodeResult.SYMBOLOGY_MSI_PLESSEY).set(type); settingsDirty = true; } });
    }

    /**
     * Enables or disables the recognition of inverted (light on dark) codes.
     */
    public void setInverseRecognitionEnabled(final boolean enabled) {
        handler.post(new Runnable() { public void run() { settings.setParameter("inverse_recognition", Boolean.valueOf(enabled)); settingsDirty = true; } });
    }

    /**
     * Sets the height of the scanned bar, 0..1 of the frame, centred on the scan centre.
     */
    public void setScanningHotSpotHeight(final float height) {
        handler.post(new Runnable() { public void run() { settings.setAreaHeight(height); settings.setActiveAreaEnabled(true); applyScanArea(settings); settingsDirty = true; } });
    }

    /**
     * Retrieves the name of the license of the recognition library.
     */
    public String getLicenseName() {
        return Native.sc_license_name();
    }

    /**
     * Sets device orientation for recognition
     *
     * @param mode the mode
     */

    public void setRecognitionMode(int mode) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_RECOGNITION_MODE, mode, 0));
    }

    /**
     * Adds a frame listener, a frame listener will receive a callback for every recognized frame.
     *
     * @param listener The listener to receive the callbacks.
     */
    public void addFrameListener(FrameListener listener) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_ADD_FRAME_LISTENER, listener));
    }

    /**
     * Enables or disables tiny mode
     *
     * @param enabled whether it is enabled
     */
    public void setTinyEnabled(boolean enabled) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_TINY_MODE, Boolean.valueOf(enabled)));
    }

    /**
     * Applies the tiny mode on the engine thread.
     *
     * @param enabled whether it is enabled
     */
    private void applyTinyMode(boolean enabled) {
        settings.getRecognitionOption(BarcodeResult.OPTION_PRIMARY).setProperty("tiny", enabled);
        settingsDirty = true;
    }

    /**
     * Adds a listener for camera events.
     *
     * @param listener The listener to receive the callbacks.
     */
    public void addCameraListener(CameraListener listener) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_ADD_CAMERA_LISTENER, listener));
    }

    /**
     * Sets the main listener for this engine.
     *
     * @param listener The listener to receive the callbacks.
     */
    public void setEngineListener(EngineListener listener) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_ENGINE_LISTENER, listener));
    }

    /**
     * Removes a frame listener.
     *
     * @param listener The listener to remove.
     */
    public void removeFrameListener(FrameListener listener) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_REMOVE_FRAME_LISTENER, listener));
    }

    /**
     * Removes a result listener.
     *
     * @param listener The listener to remove.
     */
    public void removeResultListener(FocusListener listener) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_REMOVE_RESULT_LISTENER, listener));
    }

    /**
     * Adds a result listener, a result listener will receive a callback for every processed frame.
     *
     * @param listener The listener to receive the callbacks.
     */
    public void addResultListener(FocusListener listener) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_ADD_RESULT_LISTENER, listener));
    }

    //barrier to go across threads
    public void runBlocking(Runnable r) {
        //then wait for the engine thread to respond
        CyclicBarrier cyclicBarrier = new CyclicBarrier(2);
        // The barrier has two parties: this caller and the engine thread handling
        // MESSAGE_STOP_SAFELY. Neither passes until the engine thread has paused recognition and
        // released the camera. Calling this from the engine thread itself would block forever,
        // because the message could never be handled.
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_STOP_SAFELY, cyclicBarrier));

        try {
            cyclicBarrier.await();
        } catch (Exception e) {
            //already shutting down, don't care
        }

        if (r != null) {
            // r runs on the calling thread, only after the camera has been released.
            r.run();
        }
    }

    /**
     * Return the current camera zoom.
     */
    public float getCameraZoom() {
        // This returns 0 when no session has created a camera yet.
        return camera == null ? 0f : camera.getMaxZoom();
    }


    /**
     * Assign an engine listener.
     */
    private void assignEngineListener(EngineListener listener) {
        engineListener = listener;
    }


    /**
     * Sets the capture listener.
     *
     * @param listener The listener to receive the callbacks.
     */
    public void setCaptureListener(CaptureListener listener) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_CAPTURE_LISTENER, listener));
    }

    /**
     * Sets the camera range mode.
     *
     * @param mode mode
     */
    public void setRangeMode(RangeMode mode) {
        // Standard range maps to focus mode 1, and every other range mode to 2.
        if (mode == RangeMode.STANDARD_RANGE) {
            handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_FOCUS_MODE, 1, 0));
        } else {
            handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_FOCUS_MODE, 2, 0));
        }
    }

    /**
     * Tries to set a camera mode on the camera.
     *
     * @param cameraMode mode to request.
     * @return whether the mode is supported.
     */
    public boolean trySetCameraMode(int cameraMode) {
        // An unsupported mode is refused before any message is sent, so the camera keeps its
        // current mode.
        if (!focusChecker.hasCameraFacing(cameraMode)) return false;

        // Frames still queued from the previous mode are dropped so they are not processed after
        // the switch.
        cancelPendingFrames();

        //send a message to update settings
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_CAMERA_POSITION, Integer.valueOf(cameraMode)));

        //trigger a request to ensure the camera gets opened already
        requestStart();

        //let the caller know success
        return true;
    }

    /**
     * May be invoked by other threads, to cancel any pending frame handling.
     */
    private void cancelPendingFrames() {
        // removeMessages is safe to call from any thread. A frame already being processed is not
        // affected.
        handler.removeMessages(MessageHandler.MESSAGE_FRAME_CAPTURED);
        synchronized (queuedFrames) {
            for (FrameResults.FrameResult event : queuedFrames) {
                event.frame.stop();
            }
            queuedFrames.clear();
        }
    }

    //ask the engine thread to start the camera preview
    private void requestStart() {
        handler.sendEmptyMessage(MessageHandler.MESSAGE_START_ON_ANY_FRAME);
    }

    /**
     * Retrieves the current camera facing.
     *
     * @return 1 for the front camera, 0 otherwise
     */
    public int getCameraFacing() {
        // This returns 1 for the front camera and 0 otherwise.
        return camera != null && camera.getFacing() == CameraFacing.FRONT ? 1 : 0;
    }

    /**
     * Sets a zoom factor.
     *
     * @param zoomFactor the zoom factor
     */
    public void setZoomFactor(float zoomFactor) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_ZOOM_FACTOR, Float.valueOf(zoomFactor)));
    }

    /**
     * Retrieves the current camera mode
     *
     * @return current camera mode
     */
    public int getCameraMode() {
        return camera == null ? 0 : camera.getZoomLevel();
    }

    /**
     * Indicates whether the camera is front or no
     *
     * @param frontFacing whether it's front or no.
     */
    public void setFrontFacing(boolean frontFacing) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_FRONT_FACING, Boolean.valueOf(frontFacing)));
    }

    /**
     * Passes the device name to the recognition core.
     *
     * @param name the device name.
     */
    public void setDeviceName(String name) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_DEVICE_NAME, name));
    }

    /**
     * Sets a capture option flag.
     *
     * @param position the option.
     * @param mirror whether it is enabled
     */
    public void setCaptureOrientation(CaptureOptions position, boolean mirror) {
        // arg1 carries the symbology code and arg2 carries the flag as 1 or 0. The handler turns
        // them into setFlagValue(arg1, arg2 != 0).
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_CAPTURE_ORIENTATION,
                SymbologyConverter.toSymbologyCode(position), mirror ? 1 : 0, null));
    }

    /**
     * Sets whether we should use the preview to auto focus.
     *
     * @param enabled whether to use it.
     */
    public void setAutoFocusEnabled(boolean enabled) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_AUTO_FOCUS_ENABLED, Boolean.valueOf(enabled)));
    }

    /**
     * Sets the exposure compensation value.
     *
     * @param bias value
     */
    public void setExposureCompensation(float bias) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_EXPOSURE_COMPENSATION, Float.valueOf(bias)));
    }

    /**
     * Sets the preview rotation in degrees.
     *
     * @param degrees the rotation.
     */
    public void setDisplayRotation(int degrees) {
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_DISPLAY_ROTATION, Integer.valueOf(degrees)));
    }

    /**
     * Applies a camera configuration.
     */
    public void setCameraConfig(CameraPreview config) {
        Message msg = handler.obtainMessage(MessageHandler.MESSAGE_SET_CAMERA_PREVIEW, config);
        handler.sendMessage(msg);
    }

    /**
     * Updates the camera orientation for the given context.
     */
    public void setContext(Context context) {
        Message msg = handler.obtainMessage(MessageHandler.MESSAGE_SET_CONTEXT);
        msg.obj = context;
        handler.sendMessage(msg);
    }

    /**
     * Sets the touch point for focusing.
     *
     * @param p touch location.
     */
    public void setTouchPoint(PointF p) {
        // Touch focus goes to the front of the queue so it is not delayed behind queued frames.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MessageHandler.MESSAGE_TOUCH_POINT, p));
    }

    /**
     * running == false sends state 1 (single) and running == true sends state 2 (multiple). Frames
     * queued from the previous state are dropped first, so they are not processed under the new
     * one.
     */
    public void switchState(boolean running, Runnable r) {
        cancelPendingFrames();

        //define the action for the message handler.
        if (!running) {
            handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_RUNNING, 1, 0, r));
        } else {
            handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_SET_RUNNING, 2, 0, r));
        }

        //begin processing frames.
        requestStart();
    }

    /**
     * Changes the engine state.
     *
     * @param action the new state
     * @param r optional runnable run as part of the change
     */
    private void handleAction(int action, final Runnable r) {
        //notify engine listeners about overall state
        if (engineListener != null) {
            engineListener.onStateChanged(action);
        }

        // The state codes are: 3 pauses and releases the camera, 1 and 2 flush and open the
        // camera, 4 enables frame delivery, and 0 disables it. The listener above is told about
        // every code, including ones that fall to default.
        switch (action) {
            case 3: {
                pauseRecognition();
                releaseCamera();
                break;
            }
            case 1: {
                // For a start, r is not run now. It is queued and runs on the engine thread at the
                // start of the next processed frame, after the camera has delivered one.
                pendingActions.add(r);
                flushRecognition();
                startRecognition(false);
                break;
            }
            case 2: {
                pendingActions.add(r);
                flushRecognition();
                // A multiple start opens the camera but leaves frame delivery untouched, so frames
                // flow only after state 4. A single start (case 1) enables frames at once in
                // startRecognition.
                startRecognition(true);
                break;
            }
            case 4: {
                //flush anything still remaining from before
                frameCallbackEnabled = true;
                flushRecognition();

                // A pending pause request is cleared only when no frame listener exists that could
                // have raised it.
                if (frameListeners.isEmpty()) {
                    frameState.resetFlags();
                }

                if (r != null) {
                    r.run();
                }
                break;
            }
            case 0: {
                frameCallbackEnabled = false;

                if (r != null) {
                    r.run();
                }
                break;
            }
            default:
                break;
        }
    }

    private void releaseCamera() {
        camera.stopPreview();
    }

    /**
     * Stops the preview and the recognition.
     */
    private void pauseRecognition() {
        frameCallbackEnabled = false;
        camera.stopPreview();
        recognitionContext.stop();
        // Removing the pending display check ends the 60 ms rotation polling while paused.
        handler.removeMessages(MessageHandler.MESSAGE_CHECK_CAMERA_DISPLAY);
    }

    private void startRecognition(boolean multiple) {
        frameState.reset();
        openCameraSafely();

        if (!multiple) {
            this.frameCallbackEnabled = true;
        }
    }

    /*
     * Runs the recognition on a captured frame.
     */
    private void processFrame(FrameResults.FrameResult frameEvent) {
        if (camera == null) return;

        //run any pending actions scheduled to run in our thread
        for (Runnable r : pendingActions) {
            if (r != null) {
                r.run();
            }
        }
        pendingActions.clear();

        // Settings are applied even when frame delivery is off. The post-frame actions run only
        // after a real apply, and stay queued until some change marks the settings dirty.
        if (settingsDirty) {
            settingsDirty = false;
            frameProcessor.applySettings(settings.getRecognitionSettings());

            //do this only when settings has actually been applied
            for (Runnable r : postFrameActions) {
                if (r != null) {
                    r.run();
                }
            }
            postFrameActions.clear();
        }

        // A disabled frame is still stopped, so its buffer goes back to the source.
        if (!this.frameCallbackEnabled) {
            frameEvent.frame.stop();
            return;
        }

        FrameData data = frameEvent.frame.getFrameData();
        RecognitionException toProcess = null;

        try {
            if (sendFramesToEngine) {
                updateLocation();

                // In mode 1 the frame goes to the overlay controller, and processResult is skipped
                // below. The frame is therefore neither stopped here nor reported to listeners.
                if (orientationMode == 1) {
                    if (overlayController != null) {
                        overlayController.setState(frameEvent, pendingRotation);
                    }
                } else {
                    frameState.setResultFilter(null);
                    recognitionContext.process(data.frame, data.data);
                }
            }
        } catch (RecognitionException e) {
            //save the exception so that it can be notified after we've processed the frame
            toProcess = e;
        }

        if (orientationMode != 1) {
            processResult(frameEvent, data, toProcess);
        }
    }

    public  void processResult(FrameResults.FrameResult frameEvent, FrameData data, RecognitionException toProcess) {
        //update the focus state machine with whether the device is moving
        FocusParams focusParams = focusStateMachine.update(camera.isFocusSupported() && !focusChecker.isLockedExposure());
        camera.applyFocus(focusParams);
        // setBrightness receives the display rotation in degrees, as stored by
        // applyCameraOrientation.
        frameEvent.info.setBrightness(Integer.valueOf(pendingRotation));

        //update the view result options
        frameState.markAllPending();
        if (this.highlightEnabled && frameState.getResultFilter() != null) {
            // Only the first live scorer returning 1 or 2 acts. A score of 1 stops frame delivery
            // (state 0), and a score of 2 pauses and releases the camera (state 3). Any other
            // score passes on to the next scorer. The listener notifications below still run for
            // this frame.
            for (WeakReference<Scorer> ref : this.focusListeners) {
                Scorer scorer = ref.get();
                if (scorer != null) {
                    int score = scorer.score(frameState.getResultFilter());
                    if (score == 1) {
                        handleAction(0, null);
                        break;
                    } else if (score == 2) {
                        handleAction(3, null);
                        break;
                    }
                }
            }
        }

        // notifyError reports either the exception or, when there is none, the frame state.
        // The report_errors_last param decides whether this happens before or after the result
        // listeners.
        if (settings.getIntParam("report_errors_last") == 0) {
            notifyError(toProcess);
        }

        notifyResultListeners();

        if (settings.getIntParam("report_errors_last") != 0) {
            notifyError(toProcess);
        }

        notifyFrameListeners(frameEvent.frame, frameEvent.info);

        //pass the frame data to the capture callback as well.
        if (resultCallback != null && resultCallback.get() != null && data != null) {
            resultCallback.get().onFrame(data != null ? data.data : null, frameEvent.frame.getWidth(), frameEvent.frame.getHeight());
        }

        // Every frame that reaches processResult is stopped here, after all listeners have seen
        // it.
        frameEvent.frame.stop();

        frameState.setResultFilter(null);

    }

    private void notifyError(RecognitionException toProcess) {
        if (engineListener != null) {
            if (toProcess == null) {
                engineListener.onFrameState(frameState);
            } else {
                engineListener.onError(toProcess);
            }
        }
    }

    private void notifyFrameListeners(FrameSource frame, CameraSettings params) {
        //notify listeners
        if (!resultListeners.isEmpty()) {
            // Each live result listener gets onFocusEvent. If a listener requested a pause or
            // resume, the remaining listeners are skipped for this frame.
            for (WeakReference<FocusListener> ref : resultListeners) {
                if (ref.get() != null) {
                    ref.get().onFocusEvent(frame, params, frameState);
                    if (shouldAbort()) return;
                }
            }
        }
    }

    private boolean shouldAbort() {
        // A pause request is cleared before state 3 runs. A resume request is cleared after state
        // 0 runs. Either one returns true to end the current notification loop.
        if (frameState.isFinished()) {
            frameState.resetFlags();
            handleAction(3, null);
            return true;
        } else if (frameState.isPaused()) {
            handleAction(0, null);
            frameState.resetFlags();
            return true;
        }

        return false;
    }

    private void notifyResultListeners() {
        //notify listeners
        if (highlightEnabled && frameState.hasTrackedCodes()) {
            for (WeakReference<FrameListener> ref : frameListeners) {
                if (ref.get() != null) {
                    ref.get().onFrame(frameState);
                    if (shouldAbort()) return;
                }
            }
        }
    }


    /**
     * Updates the location to use when/if it is available
     */
    private void updateLocation() {
        if (locationMode == LocationMode.NO) return;

        long currentTime = System.currentTimeMillis();

        // The last known location is looked up at most once every 10 000 ms. The timestamp only
        // advances when a context was available, so a missing context is retried on the next
        // frame.
        if (currentTime - lastLocationTime > 10000L) {
            Context context = contextRef.get();

            if (context != null) {
                updateGpsLocation(LocationHelper.getBestLastKnownLocation(context));
                lastLocationTime = currentTime;
            }
        }
    }

    /**
     * Clears any engine state, and then sets a config.
     *
     * @param sessionConfig the engine configuration
     */
    public void startEngine(final ScanSessionConfig sessionConfig) {
        cancelPendingFrames();

        //define the action for the message handler.
        handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_INIT_ENGINE, sessionConfig));

        //begin processing frames.
        requestStart();
    }

    /**
     * Inits engine with config.
     *
     * @param session the engine configuration
     */
    private void initEngine(ScanSessionConfig session) {
        //take in the new context
        contextRef = session.context;

        //reset state variables
        this.pendingCameraConfig = null;
        this.frameListeners.clear();
        this.resultCallback = null;
        this.lastDisplayRotation = -1;
        this.engineListener = null;

        // Each session gets a new camera controller, configured and set to mode 1. A code count of
        // 1 selects the front camera, matching setCameraPosition.
        this.camera = CameraController.createCameraController(contextRef.get(), session.listener);
        this.camera.addListener(cameraListener);
        this.camera.configure(session.scanConfig, frameListener);
        this.camera.setZoomLevel(1);
        this.camera.setFacing(session.listener.getCodeCount() == 1 ? CameraFacing.FRONT : CameraFacing.BACK);
        this.focusChecker = session.scanConfig;
        this.rotationLocked = session.enabled;

        //ensure recognition context was set sometime
        if (this.recognitionContext == null) {
            RecognitionContext.init(NativeLibraryConfig.libraryName);
            this.recognitionContext = RecognitionContext.create(session.context.get(), session.appKey, session.sessionName);
            this.settings = ScanSettings.createDefault();
            this.frameProcessor = FrameProcessor.create(this.recognitionContext, settings.getRecognitionSettings());
            this.frameState = new ScanTracker(new BarcodeTracker(frameProcessor.getNativeHandle()));
        }

        //create the view
        if (this.overlayController == null) {
            this.overlayController = new NoopPreview(this.frameState, new FrameResults.ViewApi() {
            });
            try {
                this.overlayController.setContext(session.context.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.orientationMode = 0;
        }

        // setSettings assigns the field before applying, so the applySettings code that reads
        // `settings` sees the new values.
        setSettings(session.listener);
    }

    /**
     * Applies the current session settings to the engine
     */
    private void applySettings(ScanSettings newSettings) {
        // The camera position is set first because it may restart the camera. The scan area is
        // then computed for the final facing.
        this.setCameraPosition(newSettings.getCodeCount());
        this.setFocusMode(newSettings.getScanLevel());
        this.setFocusArea(newSettings.getCenter());
        // The exposure set from getZoomLevel is replaced at the end of applyParameterMap. That
        // setter runs even when the map has no "exposureTargetBias", and then passes null.
        this.applyExposure(newSettings.getZoomLevel());
        this.setCameraResolution(newSettings.isOcrEnabled() ? 1 : 0);


        //the FrameSettings need to depend on information in the overlay view, to
        //have information about the target area.
        applyScanArea(settings);

        if (newSettings.getLabel() != null) {
            this.applyDeviceName(newSettings.getLabel());
        }

        this.overlayController.setScanArea(newSettings.getListener());

        //apply flag and param map separately in case they were changed later
        applyParameterMap(newSettings);

        //keep track of settings being dirty
        settingsDirty = true;

        camera.setTargetSize(newSettings.getIntParam("sensor_orientation_override_back"),
                newSettings.getIntParam("sensor_orientation_override_front"));
        camera.setStarted(newSettings.getIntParam("disable_auto_focus") > 0);
    }

    //apply parameters in map after getting the settings they adjust.
    private void applyParameterMap(ScanSettings newSettings) {
        Map<String, Object> map = newSettings.getParameters();
        Float compensation = null;

        // Values are cast directly, so a key must hold a Float, Boolean or Integer as matched
        // below. Any other type throws ClassCastException, and a null Boolean or Integer throws on
        // unboxing.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "exposureTargetBias": {
                    compensation = (Float) entry.getValue();
                    break;
                }
                case "ocrMode": {
                    setOcrMode((Boolean) entry.getValue() ? 1 : 0);
                    break;
                }
                case "location_highlighting_only": {
                    highlightEnabled = !(Boolean) entry.getValue();
                    break;
                }
                case "sendFramesToEngineAndLocation": {
                    sendFramesToEngine = (Boolean) entry.getValue();
                    break;
                }
                case "overrideResolution": {
                    setCameraResolution((Integer) entry.getValue());
                    break;
                }
                default:
                    break;
            }
        }
        this.camera.setZoom(compensation);
    }

    private void applyCameraSettings(ScanningParams params, FrameSettings out) {
        out.setOrientation(params.orientation);
        out.setSymbologyMask(params.symbologyMask);
        out.setRestrictedArea(params.restrictedArea);
        out.setActiveArea(params.activeArea);
        out.setFullArea(params.fullArea);
    }

    private void applyScanArea(ScanSettings settings) {
        Context ctx = contextRef.get();

        // Without a context, or with rotation locked, a display rotation of 90 is assumed.
        int rotation = ctx != null && !rotationLocked ? camera.getDisplayRotation(ctx) : 90;

        Matrix transform = new Matrix();
        // The transform works in normalized coordinates around the centre (0.5, 0.5). For rotation
        // 90, the point (1, 0.5) maps to (0.5, 0). A front camera then mirrors x to 1 - x.
        transform.postRotate(-rotation, 0.5f, 0.5f);

        if (camera.getFacing() == CameraFacing.FRONT) {
            transform.postScale(-1f, 1f, 0.5f, 0.5f);
        }

        ScanningParams scanArea = ScanAreaMapper.computeScanArea(ctx, transform, settings);

        applyCameraSettings(scanArea, settings.getRecognitionSettings());

        PointF center = settings.getCenter();
        float[] mapped = new float[]{center.x, center.y};
        transform.mapPoints(mapped);

        if (overlayController != null) {
            overlayController.setTransform(transform);
        }

        if (focusStateMachine != null) {
            this.focusStateMachine.setFocusPoint(mapped[0], mapped[1]);
        }
    }

    /**
     * A recognition setting applied to force 2d recognition.
     */
    private void applyForce2d(boolean forced) {
        settings.setParameter("force_2d_recognition", Boolean.valueOf(forced));
        this.settingsDirty = true;
    }

    /**
     * Safely opens the camera, retrying once if it fails to get the camera.
     */
    private void openCameraSafely() {
        // If there is no context on the first attempt, the method returns silently without
        // retrying.
        try {
            Context context = contextRef.get();

            if (context == null) {
                return;
            }

            camera.openCamera(context);

            // Opening the camera starts the 60 ms display rotation polling unless rotation is
            // locked.
            if (!this.rotationLocked) {
                this.checkCameraDisplay();
            }
        } catch (Exception ex1) {
            //wait a bit and try to open it again
            try {
                // The single retry sleeps 500 ms on the engine thread, so no other messages are
                // handled meanwhile. Only a second failure is reported as a camera failure.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                Context context = contextRef.get();

                if (context != null) {
                    camera.openCamera(context);

                    if (!this.rotationLocked) {
                        this.checkCameraDisplay();
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();

                if (engineListener != null) {
                    engineListener.onCameraFailure();
                }
            }
        }
    }

    /**
     * Swap OCR mode.
     */
    private void setOcrMode(int mode) {
        // Listeners hear about OCR mode only when it actually changes.
        if (orientationMode != mode) {
            orientationMode = mode;
            notifyCameraChanged(2, mode);
        }
    }

    /**
     * Removes a result listener.
     */
    private void setCameraInternalInstance(FocusListener listener) {
        // This removes a result listener from resultListeners.
        this.resultListeners.remove(listener);
    }

    private void applyGlareCompensation(boolean enabled) {
        settings.setParameter("glare_compensation_enabled", Boolean.valueOf(enabled));
        this.settingsDirty = true;
    }

    /**
     * Uses an external frame to update the picker state, which must be in NV21 format as provided by default from the camera.
     */
    private void processPreviewFrame(byte[] data, int width, int height) {
        if (settingsDirty) {
            settingsDirty = false;
            frameProcessor.applySettings(settings.getRecognitionSettings());
        }

        //run frame processing and see how much time it takes
        long start = System.currentTimeMillis();
        recognitionContext.flush();

        FrameBuffer buff = new FrameBuffer();
        buff.setFormat(FrameBuffer.FORMAT);
        buff.setWidth(width);
        buff.setHeight(height);
        buff.setYRowStride(width);
        buff.setYPlaneOffset(0);

        buff.setUvRowStride(width);
        // NV21 layout: the Y plane starts at 0, and interleaved VU samples follow at width *
        // height, with both row strides equal to width. For 640x480 the VU data starts at 307200,
        // and the declared length is 640 * 480 * 3 / 2 = 460800.
        buff.setUvPlaneOffset(width * height);
        buff.setDataLength(width * height * 3 / 2);
        recognitionContext.process(buff, data);
        long end = System.currentTimeMillis();

        //report the processing time in seconds
        frameState.setZoom((end - start) * 0.001f);
        notifyResultListeners();

        //notify view and listeners
        FrameBuffer targetSize = new FrameBuffer();
        targetSize.setWidth(width);
        targetSize.setHeight(height);

        notifyFrameListeners(new ByteFrameSource(data, targetSize, null) {

            // The byte array belongs to the caller and there is nothing to return, so stop() does
            // nothing.
            @Override
            public void stop() {
                //external frames aren't reusable or processed in any way
            }
        }, new CameraSettings());

        if (resultCallback != null && resultCallback.get() != null) {
            // The capture callback gets the width and height of the external frame.
            resultCallback.get().onFrame(data, width, height);
        }
    }

    /**
     * Replaces the current settings and applies them.
     */
    private void setSettings(ScanSettings config) {
        settings = config;
        applySettings(settings);
    }

    /**
     * Checks the camera display and updates it if it was changed.
     */
    private void checkCameraDisplay() {
        Context context = contextRef.get();

        if (context == null) return;

        int rotation = DisplayUtils.getRotation(context);

        // lastDisplayRotation starts at -1, so the first check after a session starts always
        // applies the orientation.
        if (rotation != this.lastDisplayRotation) {
            //forward the rotation constant diffs
            applyCameraOrientation(context);

            //also notify the picker
            this.lastDisplayRotation = rotation;
            if (this.engineListener != null) {
                this.engineListener.onCameraDisplayChanged();
            }
        }

        //then also send a delayed message to check rotation again
        handler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_CHECK_CAMERA_DISPLAY, 60);
    }

    /**
     * Flush the main recognition queue
     */
    private void flushRecognition() {
        recognitionContext.flush();
    }

    /**
     * Sets the camera's zoom step.
     */
    private void setGlareFlag(int glareFlag) {
        camera.setPreviewOrientation(glareFlag);
        settingsDirty = true;
    }

    private void updateFocusPoint(PointF p) {
        if (focusStateMachine != null) {
            focusStateMachine.manualFocusAt(p.x, p.y);
        }
    }

    /**
     * Toggles the sharp setting in the frame processor.
     *
     * @param enabled Whether to enable or disable it.
     */
    public void setSharpEnabled(boolean enabled) {
        if (handOffToEngine(MessageHandler.MESSAGE_SET_SHARP_ENABLED, enabled)) return;
        settings.setParameter("sharp_enabled", Boolean.valueOf(enabled));
        this.settingsDirty = true;
    }

    /**
     * Sets whether to use the blurry mode.
     *
     * @param enabled whether it is enabled.
     */
    public void setBlurryEnabled(boolean enabled) {
        if (handOffToEngine(MessageHandler.MESSAGE_SET_BLURRY_ENABLED, enabled)) return;
        settings.setParameter("blurry_enabled", Boolean.valueOf(enabled));
        this.settingsDirty = true;
    }

    /**
     * Enables or disables the primary and the secondary recognition options.
     *
     * @param enabled whether it is enabled.
     */
    public void applyAutoFocus(boolean enabled) {
        if (handOffToEngine(MessageHandler.MESSAGE_SET_AUTO_FOCUS_ENABLED, enabled)) return;
        settings.getRecognitionOption(BarcodeResult.OPTION_PRIMARY).set(enabled);
        settings.getRecognitionOption(BarcodeResult.OPTION_SECONDARY).set(enabled);
        this.settingsDirty = true;
    }

    /**
     * Posts the value to the engine thread when called from another thread. Returns true when the
     * caller must not touch the settings now.
     */
    private boolean handOffToEngine(int what, boolean enabled) {
        if (Looper.myLooper() == getLooper()) {
            return settings == null;
        }
        handler.sendMessage(handler.obtainMessage(what, Boolean.valueOf(enabled)));
        return true;
    }

    /**
     * Sets whether to mirror the captured frames.
     *
     * @param enabled whether it is enabled.
     */
    private void setMirrorEnabled(boolean enabled) {
        settings.setParameter("mirror_image", Boolean.valueOf(enabled));
        applyScanArea(settings);
    }

    /**
     * Sets the center of the scan area.
     *
     * @param location the center.
     */
    public void setFocusArea(PointF location) {
        // An unchanged centre skips the scan area recomputation. A null location throws here.
        if (location.equals(settings.getCenter())) return;

        settings.setCenter(location.x, location.y);
        applyScanArea(settings);
    }

    /**
     * Sets the focus range mode.
     */
    public void setFocusMode(int focusMode) {
        this.focusMode = focusMode;

        // Mode 2 selects the far range and mode 1 the normal range. Other values leave the range
        // as it was. The mode is stored even without a state machine, so onCameraStarted can apply
        // it later.
        if (focusStateMachine != null) {
            if (focusMode == 2) {
                focusStateMachine.setFocusRange(FocusOptions.rangeFar, FocusOptions.rangeFull);
            }
            if (focusMode == 1) {
                focusStateMachine.setFocusRange(FocusOptions.rangeNear, FocusOptions.rangeFull);
            }
        }
    }

    /**
     * Sets whether the default location is checked.
     */
    private void applyCheckDefaultLocation(boolean checkDefaultLocation) {
        settings.setParameter("check_default_location", Boolean.valueOf(checkDefaultLocation));
        this.settingsDirty = true;
    }

    /**
     * Converts a mode index to a constant used in the recognition settings.
     *
     * @param deviceOrientation mode index.
     * @return as constant used by the recognition core.
     */
    private int mapDeviceOrientation(int deviceOrientation) {
        // Indices 0 to 7 map to their constants. Anything else falls back to ORIENTATION_0.
        switch (deviceOrientation) {
            case 0:
                return DeviceOrientationConstants.ORIENTATION_0;
            case 1:
                return DeviceOrientationConstants.ORIENTATION_1;
            case 2:
                return DeviceOrientationConstants.ORIENTATION_2;
            case 3:
                return DeviceOrientationConstants.ORIENTATION_3;
            case 4:
                return DeviceOrientationConstants.ORIENTATION_4;
            case 5:
                return DeviceOrientationConstants.ORIENTATION_5;
            case 6:
                return DeviceOrientationConstants.ORIENTATION_6;
            case 7:
                return DeviceOrientationConstants.ORIENTATION_7;
            default:
                return DeviceOrientationConstants.ORIENTATION_0;
        }
    }

    /**
     * Sets the stream image size and restarts the preview.
     */
    private void setCameraResolution(int width) {
        Context context = contextRef.get();

        if (context != null) {
            camera.setResolutionMode(width);

            // Frames queued at the old resolution are dropped before the preview restarts. Without
            // a context, nothing changes, including the resolution.
            handler.removeMessages(MessageHandler.MESSAGE_FRAME_CAPTURED);

            camera.autoFocus();
        }
    }

    /**
     * Sets the device name in the core.
     */
    private void applyDeviceName(String name) {
        if (name != null) {
            Native.sc_recognition_context_set_device_name(this.recognitionContext.nativeHandle(), name);
        }
    }

    public void assignResultCallback(CaptureListener listener) {
        // Only a weak reference is held, so the callback must be kept alive elsewhere to keep
        // receiving frames.
        this.resultCallback = new WeakReference<CaptureListener>(listener);
    }

    /**
     * Apply a zoom level to the camera.
     */
    private void setZoomValue(float zoomValue) {
        camera.setZoomRatio(zoomValue);
        applyScanArea(settings);
    }

    /**
     * Applies a camera configuration, stopping the recognition if it is missing or fails.
     *
     * @param config the camera configuration.
     */
    private void setCameraConfigInternal(CameraPreview config) {
        pendingCameraConfig = config;

        if (pendingCameraConfig != null) {
            // A configuration the camera rejects stops recognition and is reported as a camera
            // failure. A null configuration stops recognition without a report.
            if (!camera.attachPreview(pendingCameraConfig)) {
                pauseRecognition();

                if (this.engineListener != null) {
                    this.engineListener.onCameraFailure();
                }
            }
        } else {
            pauseRecognition();
        }
    }

    /**
     * Internal implementation of mapping between frame events and the calls through to the
     * frame processor, that must run on the right thread.
     */
    private final class CameraFrameListener implements com.belritra.camera.FrameListener {

        public CameraFrameListener() {
            super();
        }

        @Override
        public void onFrame(FrameSource frame, CameraSettings params) {
            // This runs on the camera callback thread. A rejected frame is stopped at once so its
            // buffer is not held. Accepted frames are processed in order on the engine thread.
            if (!frameCallbackEnabled) {
                frame.stop();
                return;
            }

            FrameResults.FrameResult event = new FrameResults.FrameResult();
            event.frame = frame;
            event.info = params;
            queuedFrames.add(event);
            handler.sendMessage(handler.obtainMessage(MessageHandler.MESSAGE_FRAME_CAPTURED, event));
        }
    }

    private int toRotationConstant(int rotation, boolean reflect) {
        if (rotation % 90 != 0 || rotation < 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90 and larger or equal to zero");
        }

        // When reflect is set, only the axis matters. 90 and 270 give the reflected portrait
        // constant, and 0 and 180 give the reflected landscape constant. The camera facing is not
        // consulted in this branch.
        if (reflect) {
            return rotation != 0 && rotation != 180 ? FrameProcessor.ORIENTATION_PORTRAIT_REFLECTED
                    : FrameProcessor.ORIENTATION_LANDSCAPE_REFLECTED;
        }

        boolean front = camera.getFacing() == CameraFacing.FRONT;

        switch (rotation) {
            // The rotation passed here is in degrees and already passed the check above. The back
            // camera maps 90 to portrait and 270 to upside down. The front camera swaps those two
            // because its image is mirrored. A multiple of 90 that is 360 or more, such as 450,
            // passes the check but falls through to ORIENTATION_UNKNOWN.
            case 0:
                return FrameProcessor.ORIENTATION_LANDSCAPE_RIGHT;
            case 90:
                return front ? FrameProcessor.ORIENTATION_PORTRAIT_UPSIDE_DOWN : FrameProcessor.ORIENTATION_PORTRAIT;
            case 180:
                return FrameProcessor.ORIENTATION_LANDSCAPE_LEFT;
            case 270:
                return front ? FrameProcessor.ORIENTATION_PORTRAIT : FrameProcessor.ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            default:
                return FrameProcessor.ORIENTATION_UNKNOWN;
        }
    }

    private int toOrientationConstant(int rotation) {
        boolean front = camera.getFacing() == CameraFacing.FRONT;

        switch (rotation) {
            case 0:
                return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_RIGHT_get();
            case 90:
                return front ? Native.SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get() : Native.SC_DEVICE_ORIENTATION_PORTRAIT_get();
            case 180:
                return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_LEFT_get();
            case 270:
                return front ? Native.SC_DEVICE_ORIENTATION_PORTRAIT_get() : Native.SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get();
            default:
                return Native.SC_DEVICE_ORIENTATION_UNKNOWN_get();
        }
    }

    /**
     * Reports the device orientation to the recognition context.
     */
    private void reportDeviceOrientation(int constant) {
        Native.sc_recognition_context_report_device_orientation(recognitionContext.nativeHandle(), constant);
    }

    /**
     * Sets the device orientation constant in the recognition settings.
     *
     * @param rotation the orientation constant.
     */
    private void setDeviceOrientationValue(int rotation) {
        settings.getRecognitionSettings().setRotation(rotation);
        settingsDirty = true;
    }

    /**
     * Updates the orientation used by the recognition engine from the current display rotation.
     */
    private void applyCameraOrientation(Context context) {
        if (this.rotationLocked) {
            //rotation is ignored, so portrait is always reported
            int rot = FrameProcessor.ORIENTATION_PORTRAIT;

            setDeviceOrientationValue(rot);
            reportDeviceOrientation(Native.SC_DEVICE_ORIENTATION_PORTRAIT_get());
            applyScanArea(settings);
        } else {
            this.camera.releaseCamera(context);

            boolean reportFrames = settings.getIntParam("reverseBlurryEnabled") > 0;
            // The engine rotation and device orientation are only updated while the camera is
            // open. The scan area below is recomputed in every case.
            if (camera.isZoomSupported()) {
                boolean reportFlipped = true;
                int displayRotation = camera.getDisplayRotation(context);
                int rotation;

                // With swapped dimensions the engine rotation is shifted a quarter turn, so a
                // display rotation of 270 becomes (270 + 90) % 360 = 0, and the result is always
                // reported as reflected. Otherwise the reflected flag comes from the
                // "reverseBlurryEnabled" parameter.
                if (isSwapDimensions()) {
                    rotation = (displayRotation + 90) % 360;
                } else {
                    reportFlipped = reportFrames;
                    rotation = displayRotation;
                }

                int rot = toRotationConstant(rotation, reportFlipped);
                // The native device orientation always uses the unshifted display rotation, even
                // when the engine rotation above was shifted.
                int cameraRot = toOrientationConstant(displayRotation);

                setDeviceOrientationValue(rot);

                reportDeviceOrientation(cameraRot);

                //notify the frame state so it understands how to unrotate as well.
                pendingRotation = displayRotation;
                this.frameState.setRotation(displayRotation);
            }

            applyScanArea(settings);
        }
    }

    private boolean isSwapDimensions() {
        // The tablet or phone parameters are chosen by device type. A missing set for this device
        // type means no swap.
        if (settings.getLandscapeParams() != null || settings.getPortraitParams() != null) {
            ScanningParams params = DisplayUtils.isTablet(contextRef.get()) ? settings.getLandscapeParams() : settings.getPortraitParams();
            return params != null && params.rotationMode == 1;
        }
        return false;
    }

    /**
     * Sets the camera position to front or back.
     */
    private void setCameraPosition(int position) {
        // Position 1 means front, and any other value means back. The camera restarts and
        // listeners hear change code 1 only when the facing actually changes.
        CameraFacing newValue = position == 1 ? CameraFacing.FRONT : CameraFacing.BACK;

        if (newValue != camera.getFacing()) {
            camera.setFacing(newValue);

            Context activity = contextRef.get();
            if (activity != null) {
                camera.startCamera(activity);
            }

            //and notify listeners of the updated mode
            notifyCameraChanged(1, position);
        }
    }

    /**
     * Notify camera listeners for a change.
     *
     * @param what the kind of change
     * @param flag the new value
     */
    private void notifyCameraChanged(int what, int flag) {
        for (WeakReference<SizeListener> ref : this.cameraStateListeners) {
            SizeListener listener = ref.get();
            if (listener != null) {
                listener.onSizeChanged(what, flag);
            }
        }
    }

    /**
     * Applies exposure to camera
     *
     * @param bias the exposure bias
     */
    private void applyExposure(float bias) {
        if (camera != null) {
            camera.setZoom(bias);
            // The bias is sent as an integer in thousandths, so 0.5 becomes 500 and -0.33 becomes
            // -330.
            notifyCameraChanged(3, Math.round(1000 * bias));
        }
    }

    private void setPreviewRotation(int degrees) {
        camera.setPreviewOrientation(degrees);
    }

    /**
     * Sets a boolean param value
     */
    public void setFlagValue(int param, boolean value) {
        settings.setRecognitionFlag(param, value);
        this.settingsDirty = true;
    }

    /**
     * Sets the current camera's mode and reopens the camera if needed.
     *
     * @param mode the camera mode
     */
    private void updateCameraMode(boolean mode) {
        // true selects camera mode 2 and false selects mode 1. A closed camera only records the
        // mode. An open one changes only when the requested mode differs from the current one, so
        // repeating the same mode does nothing.
        if (!camera.isZoomSupported()) {
            camera.setZoomLevel(!mode ? 1 : 2);
        } else if ((!mode || camera.getZoomLevel() == 1) && (mode || camera.getZoomLevel() == 2)) {
            if (mode) {
                camera.setZoomLevel(2);
            } else {
                camera.setZoomLevel(1);
            }

            //restart the camera so the new mode is used
            if (camera.isCapturing()) {
                this.cancelPendingFrames();

                Context context = this.contextRef.get();
                if (context != null) {
                    camera.startCamera(context);
                }
            }

            notifyCameraChanged(0, !mode ? 0 : 1);

            if (camera.isCapturing()) {
                camera.autoFocus();
            }
        }
    }

    private void updateGpsLocation(Location location) {
        if (this.locationMode != LocationMode.IF_AVAILABLE || location == null) {
            return;
        }

        // Latitude and longitude are narrowed to float. Near 180 degrees one float step is about
        // 1.5e-5 degrees, roughly 1.7 m at the equator.
        recognitionContext.setLocation((float) location.getLatitude(), (float) location.getLongitude());
    }

    /**
     * Every message is handled on the engine thread, so the state fields are read and written
     * there. Each message code must be unique.
     */
    private final class MessageHandler extends Handler {

        public static final int MESSAGE_INIT_ENGINE = 0;
        public final static int MESSAGE_SET_CAMERA_PREVIEW = 1;
        public final static int MESSAGE_SET_CONTEXT = 2;
        /**
         * A captured frame to process.
         */
        public static final int MESSAGE_FRAME_CAPTURED = 3;
        /**
         * Changes the engine state.
         */
        public final static int MESSAGE_SET_RUNNING = 4;
        /**
         * messages to set some of the engine flags and params
         */
        public final static int MESSAGE_SET_SHARP_ENABLED = 7;
        public final static int MESSAGE_SET_BLURRY_ENABLED = 8;
        public final static int MESSAGE_SET_AUTO_FOCUS_ENABLED = 9;
        public final static int MESSAGE_SET_FORCE_2D_ENABLED = 10;
        public final static int MESSAGE_SET_CHECK_LOCATION_EXISTS = 11;
        public final static int MESSAGE_SET_PREFERRED_RESOLUTION = 12;
        public static final int MESSAGE_SET_CAPTURE_ORIENTATION = 15;
        public final static int MESSAGE_SET_CAMERA_POSITION = 16;
        public final static int MESSAGE_SET_FOCUS_MODE = 17;
        public final static int MESSAGE_SET_FOCUS_POINT = 18;
        public final static int MESSAGE_SET_MIRROR_IMAGE = 19;
        public final static int MESSAGE_SET_ZOOM_FACTOR = 20;
        public final static int MESSAGE_SET_ZOOM_LEVEL = 21;
        public final static int MESSAGE_TOUCH_POINT = 22;
        public final static int MESSAGE_SET_FRONT_FACING = 23;
        public final static int MESSAGE_SET_EXPOSURE_COMPENSATION = 24;
        public final static int MESSAGE_SET_DISPLAY_ROTATION = 25;
        public final static int MESSAGE_SET_CAPTURE_LISTENER = 26;
        public final static int MESSAGE_START_ON_ANY_FRAME = 27;
        public final static int MESSAGE_FLUSH_FRAMES = 28;
        public static final int MESSAGE_SET_RECOGNITION_MODE = 29;
        public static final int MESSAGE_ADD_FRAME_LISTENER = 30;
        public static final int MESSAGE_SET_TINY_MODE = 31;
        public static final int MESSAGE_CHECK_CAMERA_DISPLAY = 32;
        public final static int MESSAGE_SET_SCAN_AREA = 33;
        public final static int MESSAGE_ADD_CAMERA_LISTENER = 34;

        public final static int MESSAGE_SET_ENGINE_LISTENER = 35;
        public final static int MESSAGE_SET_SETTINGS = 36;
        public static final int MESSAGE_REMOVE_FRAME_LISTENER = 38;
        public final static int MESSAGE_FRAME_UPDATED = 39;
        public static final int MESSAGE_SET_GLARE_COMPENSATION_ENABLED = 40;
        public static final int MESSAGE_ADD_RESULT_LISTENER = 41;
        public static final int MESSAGE_REMOVE_RESULT_LISTENER = 42;
        public static final int MESSAGE_SET_DEVICE_NAME = 43;
        public static final int MESSAGE_STOP_SAFELY = 44;
        public static final int MESSAGE_UPDATE_PICTURE_TAKEN = 45;
        public final static int MESSAGE_SET_OCR_MODE = 46;
        public static final int MESSAGE_ADD_CAMERA_STATE_LISTENER = 47;
        public static final int MESSAGE_REMOVE_CAMERA_STATE_LISTENER = 48;
        public final static int MESSAGE_ADD_POST_FRAME_ACTION = 49;
        public static final int MESSAGE_REMOVE_FOCUS_LISTENER = 50;
        public static final int MESSAGE_ADD_FOCUS_LISTENER = 51;

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INIT_ENGINE: {
                    initEngine((ScanSessionConfig) msg.obj);
                    break;
                }
                case RecognitionThread.MessageHandler.MESSAGE_SET_SETTINGS: {
                    setSettings((ScanSettings) msg.obj);
                    break;
                }
                case RecognitionThread.MessageHandler.MESSAGE_SET_RUNNING: {
                    handleAction(msg.arg1, (Runnable) msg.obj);
                    break;
                }
                case MESSAGE_SET_SHARP_ENABLED: {
                    setSharpEnabled((Boolean) msg.obj);
                    break;
                }
                case MESSAGE_SET_BLURRY_ENABLED: {
                    setBlurryEnabled((Boolean) msg.obj);
                    break;
                }
                case MESSAGE_SET_AUTO_FOCUS_ENABLED: {
                    applyAutoFocus((Boolean) msg.obj);
                    break;
                }
                case MESSAGE_FRAME_UPDATED: {
                    processPreviewFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
                    break;
                }
                case MESSAGE_FLUSH_FRAMES: {
                    flushRecognition();
                    break;
                }
                case MESSAGE_SET_CAPTURE_LISTENER: {
                    assignResultCallback((CaptureListener) msg.obj);
                    break;
                }
                case MESSAGE_ADD_CAMERA_STATE_LISTENER: {
                    cameraStateListeners.add((SizeListener) msg.obj);
                    break;
                }
                case MESSAGE_REMOVE_CAMERA_STATE_LISTENER: {
                    cameraStateListeners.remove((SizeListener) msg.obj);
                    break;
                }
                case MESSAGE_CHECK_CAMERA_DISPLAY: {
                    checkCameraDisplay();
                    break;
                }
                case RecognitionThread.MessageHandler.MESSAGE_ADD_FRAME_LISTENER: {
                    frameListeners.add((FrameListener) msg.obj);
                    break;
                }
                case RecognitionThread.MessageHandler.MESSAGE_SET_CAMERA_PREVIEW: {
                    setCameraConfigInternal((CameraPreview) msg.obj);
                    break;
                }
                case MESSAGE_SET_MIRROR_IMAGE: {
                    setMirrorEnabled((Boolean) msg.obj);
                    break;
                }
                case MESSAGE_SET_FORCE_2D_ENABLED: {
                    applyForce2d((Boolean) msg.obj);
                    break;
                }
                case MESSAGE_SET_CHECK_LOCATION_EXISTS: {
                    applyCheckDefaultLocation((Boolean) msg.obj);
                    break;
                }
                case MESSAGE_SET_PREFERRED_RESOLUTION: {
                    setCameraResolution((Integer) msg.obj);
                    break;
                }
                case MESSAGE_SET_RECOGNITION_MODE: {
                    // The recognition level option is set from the mode index via
                    // mapDeviceOrientation and is picked up on the next frame.
                    settings.getRecognitionOption(BarcodeResult.OPTION_LEVEL).set(mapDeviceOrientation(msg.arg1));
                    settingsDirty = true;
                    break;
                }
                case MESSAGE_SET_CAPTURE_ORIENTATION: {
                    setFlagValue(msg.arg1, msg.arg2 != 0);
                    break;
                }
                case MESSAGE_SET_CAMERA_POSITION: {
                    setCameraPosition((Integer) msg.obj);
                    break;
                }
                case MESSAGE_SET_FOCUS_MODE: {
                    setFocusMode(msg.arg1);
                    break;
                }
                case MESSAGE_SET_FOCUS_POINT: {
                    setFocusArea(((PointF) msg.obj));
                    break;
                }
                case MESSAGE_SET_TINY_MODE: {
                    applyTinyMode(((Boolean) msg.obj));
                    break;
                }
                case MESSAGE_SET_ZOOM_LEVEL: {
                    setGlareFlag(((Integer) msg.obj));
                    break;
                }
                case MESSAGE_SET_SCAN_AREA:
                    // arg1 selects which area is set. The scan area is then recomputed with it.
                    settings.setActiveArea(msg.arg1, (RectF) msg.obj);
                    applyScanArea(settings);
                    break;

                case MESSAGE_START_ON_ANY_FRAME: {
                    camera.autoFocus();
                    break;
                }
                case MESSAGE_ADD_CAMERA_LISTENER: {
                    camera.addListener((CameraListener) msg.obj);
                    break;
                }
                case MESSAGE_SET_ENGINE_LISTENER: {
                    assignEngineListener((EngineListener) msg.obj);
                    break;
                }
                case MESSAGE_TOUCH_POINT: {
                    updateFocusPoint((PointF) msg.obj);
                    break;
                }
                case MESSAGE_ADD_RESULT_LISTENER: {
                    resultListeners.add((FocusListener) msg.obj);
                    break;
                }
                case MESSAGE_REMOVE_FOCUS_LISTENER: {
                    focusListeners.remove((Scorer) msg.obj);
                    break;
                }
                case MESSAGE_ADD_FOCUS_LISTENER: {
                    focusListeners.add((Scorer) msg.obj);
                    break;
                }
                case MESSAGE_REMOVE_FRAME_LISTENER: {
                    frameListeners.remove((FrameListener) msg.obj);
                    break;
                }
                case MESSAGE_REMOVE_RESULT_LISTENER: {
                    setCameraInternalInstance((FocusListener) msg.obj);
                    break;
                }
                case MESSAGE_SET_DEVICE_NAME: {
                    applyDeviceName((String) msg.obj);
                    break;
                }
                case MESSAGE_ADD_POST_FRAME_ACTION: {
                    postFrameActions.add((Runnable) msg.obj);
                    break;
                }
                case MESSAGE_SET_FRONT_FACING: {
                    updateCameraMode(((Boolean) msg.obj));
                    break;
                }
                case MESSAGE_SET_EXPOSURE_COMPENSATION: {
                    applyExposure(((Float) msg.obj));
                    break;
                }
                case MESSAGE_SET_DISPLAY_ROTATION: {
                    setPreviewRotation(((Integer) msg.obj));
                    break;
                }
                case MESSAGE_STOP_SAFELY: {
                    //try to flush everything from the view thread
                    handleAction(3, null);

                    // and then wait for the calling thread
                    try {
                        ((CyclicBarrier) msg.obj).await();
                    } catch (Exception e) {
                        //already shutting down, don't care
                    }
                    break;
                }
                case MESSAGE_FRAME_CAPTURED: {
                    if (queuedFrames.remove(msg.obj)) {
                        processFrame((FrameResults.FrameResult) msg.obj);
                    }
                    break;
                }
                case MESSAGE_UPDATE_PICTURE_TAKEN: {
                    processResult((FrameResults.FrameResult) msg.obj, null, null);
                    break;
                }
                case MESSAGE_SET_CONTEXT: {
                    applyCameraOrientation((Context) msg.obj);
                    break;
                }
                case MESSAGE_SET_GLARE_COMPENSATION_ENABLED: {
                    applyGlareCompensation((Boolean) msg.obj);
                    break;
                }
                case MESSAGE_SET_OCR_MODE: {
                    setOcrMode(msg.arg1);
                    break;
                }
                case MESSAGE_SET_ZOOM_FACTOR: {
                    setZoomValue(((Float) msg.obj));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Main camera listener.
     */
    private final class EngineCameraListener implements CameraListener {

        @Override
        public void onCameraStarted(CameraController controller, CameraFacing facing, int width, int height) {
            frameState.setPreviewSize(width, height);

            Context context = contextRef.get();

            if (context != null) {
                applyCameraOrientation(context);
            }

            //then adjust our recognition core with the new
            //direction
            if (facing == CameraFacing.FRONT) {
                //set the front one
                Native.sc_recognition_context_report_camera_facing_direction(recognitionContext.nativeHandle(), Native.SC_CAMERA_FACING_DIRECTION_FRONT_get());
            } else {
                Native.sc_recognition_context_report_camera_facing_direction(recognitionContext.nativeHandle(), Native.SC_CAMERA_FACING_DIRECTION_BACK_get());
            }

            FocusOptions config = new FocusOptions();

            config.setFocusAtPoint(true);
            config.setRequiresInitialManualFocus(false);

            //retrieve the supported focus modes and pick the one that fits best
            int supportedModes = camera.getCameraId();

            FrameSettings recSettings = settings.getRecognitionSettings();

            // The focus modes are bit flags. Auto is preferred over manual, and manual over fixed
            // when neither is supported.
            if ((Native.SC_CAMERA_FOCUS_MODE_AUTO_get() & supportedModes) != 0) {
                recSettings.setFocusMode(Native.SC_CAMERA_FOCUS_MODE_AUTO_get());
            } else if ((Native.SC_CAMERA_FOCUS_MODE_MANUAL_get() & supportedModes) != 0) {
                recSettings.setFocusMode(Native.SC_CAMERA_FOCUS_MODE_MANUAL_get());
            } else {
                recSettings.setFocusMode(Native.SC_CAMERA_FOCUS_MODE_FIXED_get());
            }

            settingsDirty = true;

            config.setSupportedFocusModes(supportedModes);

            if (settings.getIntParam("focus_trigger_interval") > 0) {
                // The interval parameter is in milliseconds and the focus config uses seconds, so
                // 500 gives 0.5. Without a positive value, 1 second is used.
                config.setAutoFocusTriggerInterval(settings.getIntParam("focus_trigger_interval") * 0.001f);
            } else {
                config.setAutoFocusTriggerInterval(1f);
            }

            // A value of 0 for "focusStateMachineEnabled" selects DefaultFocusStateMachine. Any
            // other value selects FocusStateMachine.
            if (settings.getIntParam("focusStateMachineEnabled") == 0) {
                focusStateMachine = new DefaultFocusStateMachine(config);
            } else {
                focusStateMachine = new FocusStateMachine(config);
            }

            // The new state machine does not know the range chosen earlier, so the stored
            // focusMode is applied to it again.
            setFocusMode(focusMode);

            // Focus is applied right away instead of waiting for the first processed frame.
            FocusParams focusParams = focusStateMachine.update(camera.isFocusSupported() && !focusChecker.isLockedExposure());
            camera.applyFocus(focusParams);
        }

        @Override
        public void onCameraStopped(CameraController controller) {
        }

        @Override
        public void onCameraError(String errorMessage) {
            if (engineListener != null) {
                engineListener.onCameraFailure();
            }
        }
    }
}
