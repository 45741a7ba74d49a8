package com.d.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.barcode.capture.scanner.ScanResult;
import com.barcode.sdk.api.OverlayView;
import com.capture.sdk.api.CaptureListener;
import com.capture.sdk.api.PickerOptions;
import com.belritra.camera.CameraController;
import com.belritra.camera.CameraListener;
import com.belritra.camera.CameraPreview;
import com.belritra.camera.config.CameraConfigurator;
import com.belritra.device.display.DisplayUtils;
import com.belritra.engine.EngineListener;
import com.belritra.engine.FocusCallbacks;
import com.belritra.engine.RecognitionThread;
import com.belritra.engine.ScanSessionConfig;
import com.belritra.engine.ScanTracker;
import com.belritra.picker.FrameData;
import com.belritra.picker.FrameListener;
import com.belritra.picker.RawFrameListener;
import com.belritra.recognition.RecognitionException;
import com.belritra.ui.overlay.ScanOverlayView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * View that shows the camera preview with an overlay and runs barcode recognition.
 */
@SuppressWarnings("UnusedDeclaration")
@SuppressLint("ViewConstructor")
@Deprecated
public class ScannerView extends RelativeLayout implements ScannerWidget, CameraListener {

    /**
     * Checks whether the device is supported.
     *
     * @return true if the SDK can render the camera view
     */
    public static boolean isSupportedDevice() {
        // Needs API level 8 (FROYO) or newer and excludes the listed models; GT-S6102 matches by
        // prefix, so its variants are excluded too.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO
                && ! android.os.Build.MODEL.equals("GT-P1000")
                && ! android.os.Build.MODEL.equals("GT-P1010")
                && ! android.os.Build.MODEL.equals("GT-S5360")
                && ! android.os.Build.MODEL.equals("GT-S5830")
                && ! android.os.Build.MODEL.equals("GT-S5830i")
                && ! android.os.Build.MODEL.startsWith("GT-S6102")
                && ! android.os.Build.MODEL.equals("YP-G70")
                && ! android.os.Build.MODEL.equals("MT27i");
    }

    /**
     * The recognition engine.
     */
    private RecognitionThread scanEngine = null;

    /**
     * Camera, fills the parent layout.
     */
    private CameraPreview cameraView = null;

    /**
     * Overlay drawn on top of the camera preview.
     */
    private ScanOverlayView overlay = null;

    /**
     * Overlay to be active when there is an exception.
     */
    private ScanErrorView errorView = null;

    /**
     * Created in the constructor before any callback is registered; the callbacks iterate them
     * directly.
     */
    private List<ScanResultListener> resultListeners = null;
    private List<ScanFrameListener> frameListeners = null;

    /**
     * Main recognition callback.
     */
    private FrameListener resultCallback = new FrameListener() {
        @Override public void onFrame(FrameData frame) {
            for (ScanResultListener listener : resultListeners) {
                // The engine's frame must also be a ScanResult, or this cast throws
                // ClassCastException.
                listener.onScanResult((ScanResult) frame);
            }
        }
    };

    /**
     * Callback receiving raw video frames.
     */
    private RawFrameListener frameCallback = new RawFrameListener() {
        @Override public void onRawFrame(byte[] videoFrame, int width, int height, FrameData scanResults) {
            for (ScanFrameListener listener : frameListeners) {
                listener.onFrame(videoFrame, width, height, (ScanResult) scanResults);
            }
        }
    };

    /**
     * Callbacks of the camera preview surface.
     */
    private PreviewCallbacks cameraListener = null;

    /**
     * Handles state notifications from the engine.
     */
    private ControlListener scanListener = null;

    /**
     * Listener receiving the processed frames.
     */
    private CaptureListener captureListener = null;

    /**
     * Order matters: the engine is configured and bound to this view before the overlay, which
     * takes the engine, and the camera view, which takes config.e, are built.
     */
    protected ScannerView(Context context, String appName, ScannerSettings settings, boolean firstTimeScreen) {
        super(context);
        resultListeners = new ArrayList<ScanResultListener>();
        frameListeners = new ArrayList<ScanFrameListener>();

        ScanSessionConfig config = new ScanSessionConfig();
        config.appKey = appName;
        config.appSecret = context.getPackageName();
        config.listener = settings.getSettings().copy();
        config.cacheDir = context.getFilesDir();
        // These are static, so the most recently constructed view's settings apply to every view.
        CameraConfigurator.preferCamera2 = settings.getIntSetting("forceTextureView") > 0;
        CameraConfigurator.legacyMode = settings.getIntSetting("forceSurfaceView") > 0;
        config.scanConfig = CameraConfigurator.forDevice(context, android.os.Build.MODEL);
        config.sessionName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        config.enabled = firstTimeScreen;
        // Held weakly so the config does not keep the context reachable.
        config.context = new WeakReference<>(context);
        config.scanConfig.configure(settings.getSettings());

        scanEngine = RecognitionThread.getInstance();
        scanEngine.startEngine(config);
        scanEngine.addCameraListener(this);

        overlay = new ScanOverlayView(context, scanEngine, config.scanConfig, firstTimeScreen, settings.getSettings());
        errorView = new ScanErrorView(context);
        // Hidden until ControlListener reports an error, when it takes the overlay's place.
        errorView.setVisibility(View.INVISIBLE);
        scanListener = new ControlListener(this);
        overlay.setViewfinderCenter(config.listener.getCenter());

        cameraListener = new PreviewCallbacks();
        cameraView = CameraController.createCamera(context, cameraListener, config.scanConfig, settings.getSettings());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Main camera widget and overlays on top of it.
        addView(cameraView.getView(), params);
        addView(overlay, params);
        // The error view is added last so it draws above the overlay when an error shows it.
        addView(errorView, params);

        // Shows in any margin left when the preview is smaller than this view.
        setBackgroundColor(Color.BLACK);
    }

    private int previewWidth = 0;
    private int previewHeight = 0;

    @Override
    public void onCameraStarted(CameraController controller, CameraController.CameraFacing facing, int width, int height) {
        // Stored so surface changes and ControlListener can re-run the layout later.
        previewWidth = width;
        previewHeight = height;
        // Posted so the layout runs on the handler's thread, not the caller's.
        handler.sendMessage(handler.obtainMessage(0, width, height, this));
    }

    @Override
    public void onCameraStopped(CameraController controller) {
    }

    @Override
    public void onCameraError(String error) {

    }

    /**
     * Static to hold no reference to a view; the target view travels in msg.obj. Only what 0 is
     * handled.
     */
    private static class ScannerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ((ScannerView) msg.obj).layoutPreview(msg.arg1, msg.arg2);
            }
        }
    };
    /**
     * Handler() binds to the looper of the thread that constructs this view; a thread without a
     * looper makes construction throw.
     */
    private ScannerHandler handler = new ScannerHandler();

    /**
     * When true, the camera view takes this view's full size with no centring.
     */
    private boolean fillScreen = false;

    /**
     * Adjust the size of the camera view so that it fits the preview size.
     */
    protected void layoutPreview(int width, int height) {
        // A zero size returns early; the scaling below divides by both sizes in integer math.
        if (width == 0 || height == 0)
            return;

        // "Glass 2 (OEM)": swap the preview dimensions and stretch one of them by 1.25.
        if (android.os.Build.MODEL.equals("Glass 2 (OEM)")) {
            int tempWidth = width;
            width = height;
            // E.g. 640x480 becomes 480x800.
            height = (int)(tempWidth * 1.25f);
        }


        // Both are 0 before this view is measured, which yields a 0x0 camera view until a later
        // call.
        int usedWidth = getWidth();
        int usedHeight = getHeight();

        Point displaySize = DisplayUtils.getDisplaySize(this.getContext());
        // On a landscape or square display the sizes are swapped; in portrait the preview's width
        // runs along this view's height.
        if (displaySize.y <= displaySize.x) {
            int temp = height;
            //noinspection SuspiciousNameCombination
            height = width;
            width = temp;
        }

        int resultWidth, resultHeight;

        // Picks the larger scale so the preview covers the whole view. E.g. a 720x1280 view with a
        // 640x480 preview: 720/480 < 1280/640, so width = 1280*480/640 = 960 and height stays
        // 1280.
        if ((float) usedWidth / height < (float) usedHeight / width) {
            int scaledWidth = usedHeight * height / width;
            // Rounded down to a multiple of 8, e.g. 965 becomes 960.
            resultWidth = scaledWidth - scaledWidth % 8;
            resultHeight = usedHeight;
        } else {
            int scaledHeight = usedWidth * width / height;
            resultHeight = scaledHeight - scaledHeight % 8;
            resultWidth = usedWidth;
        }

        if (!fillScreen) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(resultWidth, resultHeight);

            // Negative when the preview is larger than the view, so it overhangs evenly; 720 wide
            // with 960 gives -120 on each side.
            int horizontalOffset = (usedWidth - resultWidth) / 2;
            int verticalOffset = (usedHeight - resultHeight) / 2;

            params.leftMargin = horizontalOffset;
            params.rightMargin = horizontalOffset;
            params.topMargin = verticalOffset;
            params.bottomMargin = verticalOffset;

            cameraView.getView().setLayoutParams(params);
            // The overlay gets the same offsets as the camera view's margins.
            overlay.setOffsets(horizontalOffset, verticalOffset);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getWidth(), getHeight());
            cameraView.getView().setLayoutParams(params);
        }
    }

    /**
     * @return the overlay object that is used for this view.
     */
    @Override
    public OverlayView getOverlayView() {
        return overlay;
    }

    /**
     * Registered at once; startScanning() registers it again and stopScanning() clears it in the
     * engine but keeps this field, so the next startScanning() restores it.
     */
    public void setCaptureListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
        scanEngine.setCaptureListener(captureListener);
    }

    private boolean scanning = false;

    /**
     * Starts scanning: registers the listeners and hands the camera view and
     * context to the engine.
     */
    @Override
    public void startScanning() {
        // Set first so the callback that clears surfaceReady sees it.
        scanning = true;
        registerListeners();
        scanEngine.setEngineListener(scanListener);
        scanEngine.switchState(false, null);
        // If the surface is not ready yet, the callback that sets surfaceReady hands over the
        // camera view and context later.
        if (cameraListener.isSurfaceReady()) {
            scanEngine.setCameraConfig(cameraView);
        }
        scanEngine.setContext(this.getContext());
    }

    private void registerListeners() {
        // Each call here has its counterpart in unregisterListeners; keep the two in step. A null
        // captureListener is passed through as is.
        scanEngine.setCaptureListener(captureListener);
        scanEngine.addFrameListener(resultCallback);
        scanEngine.addResultListener(FocusCallbacks.FocusCallbackAdapter.wrap(frameCallback));
    }

    private void unregisterListeners() {
        scanEngine.setCaptureListener(null);
        scanEngine.removeFrameListener(resultCallback);
        scanEngine.removeResultListener(FocusCallbacks.FocusCallbackAdapter.wrap(frameCallback));
    }

    /**
     * Stops scanning and unregisters the listeners.
     */
    @Override
    public void stopScanning() {
        // Cleared first so the callback that clears surfaceReady no longer calls the engine.
        scanning = false;
        unregisterListeners();
        // Drops the ControlListener set in startScanning().
        scanEngine.setEngineListener(null);
        scanEngine.runBlocking(null);
    }

    /**
     * Sets the device name.
     *
     * @param deviceName The name of this device.
     */
    public void setDeviceName(String deviceName) {
        scanEngine.setDeviceName(deviceName);
    }

    /**
     * Returns what direction the camera is facing.
     *
     * @return the camera facing direction
     */
    public int getCameraFacingDirection() {
        return scanEngine.getCameraFacing();
    }

    /**
     * Does nothing; symbologies are enabled individually.
     */
	public void set1DScanningEnabled(boolean enabled) {
        // Logged at error level on every call; the argument is ignored.
        Log.e("BelritraSDK", "set1DScanningEnabled is deprecated and does not do anything anymore. " +
                "Individually enable/disable symbologies instead of using this catch all. Turning " +
                "on too many irrelevant symbologies will slow down the recognition unnecessarily.");
	}

    /**
     * Does nothing; symbologies are enabled individually.
     */
	public void set2DScanningEnabled(boolean enabled) {
        Log.e("BelritraSDK", "set2DScanningEnabled is deprecated and does not do anything anymore. " +
                "Individually enable/disable symbologies instead of using this catch all. Turning " +
                "on too many irrelevant symbologies will slow down the recognition unnecessarily.");
	}

	/**
	 * Decides whether Ean13 and Upc12 codes should be recognized.
	 *
	 * @param enabled If these codes should be recognized
	 */
	public void setEan13AndUpc12Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.EAN13, enabled);
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.UPC12, enabled);
	}

	/**
	 * Decides whether Ean8 codes should be recognized.
	 *
	 * @param enabled If Ean8codes should be recognized
	 */
	public void setEan8Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.EAN8, enabled);
	}

	/**
	 * Decides whether Upce codes should be recognized.
	 *
	 * @param enabled If upce codes should be recognized
	 */
	public void setUpceEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.UPCE, enabled);
	}

	/**
	 * Decides whether Code128 codes should be recognized.
	 *
	 * @param enabled If Code 128 codes should be recognized
	 */
	public void setCode128Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.CODE128, enabled);
	}

	/**
	 * Decides whether Code39 codes should be recognized.
	 *
	 * @param enabled If Code 39 codes should be recognized
	 */
	public void setCode39Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.CODE39, enabled);
	}

	/**
	 * Decides whether Code93 codes should be recognized.
	 *
	 * @param enabled If Code 93 codes should be recognized
	 */
	public void setCode93Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.CODE93, enabled);
	}

	/**
	 * Decides whether Code11 codes should be recognized.
	 *
	 * @param enabled If Code 11 codes should be recognized
	 */
	public void setCode11Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.CODE11, enabled);
	}

	/**
	 * Decides whether Code25 codes should be recognized.
	 *
	 * @param enabled If Code 25 codes should be recognized
	 */
	public void setCode25Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.CODE25, enabled);
	}

	/**
	 * Decides whether ITF codes should be recognized.
	 *
	 * @param enabled If Interleaved codes should be recognized
	 */
	public void setItfEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.ITF, enabled);
	}

	/**
	 * Decides whether QR codes should be recognized.
	 *
	 * @param enabled If QR codes should be recognized
	 */
	public void setQrEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.QR, enabled);
	}

	/**
	 * Decides whether data matrix codes should be recognized.
	 *
	 * @param enabled If data matrix codes should be recognized
	 */
	public void setDataMatrixEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.DATAMATRIX, enabled);
	}

	/**
	 * Decides whether pdf 417 codes should be recognized.
	 *
	 * @param enabled If pdf codes should be recognized
	 */
	public void setPdf417Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.PDF417, enabled);
	}

	/**
	 * Decides whether micro pdf 417 codes should be recognized.
	 *
	 * @param enabled If pdf codes should be recognized
	 */
	public void setMicroPdf417Enabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.MICRO_PDF417, enabled);
	}

	/**
	 * Decides whether MSI PLESSEY codes should be recognized.
	 *
	 * @param enabled If MSI Plessey codes should be recognized
	 */
	public void setMsiPlesseyEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.MSI_PLESSEY, enabled);
	}

	/**
	 * Sets the MSI PLESSEY checksum type.
	 *
	 * @param checksumType The type of checksum to be used in order to verify recognition.
	 */
	public void setMsiPlesseyChecksumType(int checksumType) {
        scanEngine.setMsiPlesseyChecksumType(checksumType);
	}

	/**
	 * Decides whether GS1 DataBar codes should be recognized.
	 *
	 * @param enabled If GS1 DataBar codes should be recognized
	 */
	public void setGS1DataBarEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.GS1_DATABAR, enabled);
	}

	/**
	 * Decides whether GS1 DataBar Expanded codes should be recognized.
	 *
	 * @param enabled If GS1 DataBar Expanded codes should be recognized
	 */
	public void setGS1DataBarExpandedEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.GS1_DATABAR_EXPANDED, enabled);
	}

	/**
	 * Decides whether GS1 DataBar Limited codes should be recognized.
	 *
	 * @param enabled If GS1 DataBar Limited codes should be recognized
	 */
	public void setGS1DataBarLimitedEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.GS1_DATABAR_LIMITED, enabled);
	}

	/**
	 * Decides whether Codabar codes should be recognized.
	 *
	 * @param enabled If Codabar codes should be recognized
	 */
	public void setCodabarEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.CODABAR, enabled);
	}

	/**
	 * Decides whether Aztec codes should be recognized.
	 *
	 * @param enabled If Aztec codes should be recognized
	 */
	public void setAztecEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.AZTEC, enabled);
	}

	/**
	 * Decides whether MaxiCode codes should be recognized.
	 *
	 * @param enabled If MaxiCode codes should be recognized
	 */
	public void setMaxiCodeEnabled(boolean enabled) {
        scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.MAXICODE, enabled);
	}

	/**
	 * Decides whether Two-digit add-on codes should be recognized.
	 *
	 * @param enabled If Two-digit add-on codes should be recognized
	 */
	public void setTwoDigitAddOnEnabled(boolean enabled) {
		scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.TWO_DIGIT_ADD_ON, enabled);
	}

	/**
	 * Decides whether Five-digit add-on codes should be recognized.
	 *
	 * @param enabled If Five-digit add-on codes should be recognized
	 */
	public void setFiveDigitAddOnEnabled(boolean enabled) {
		scanEngine.setCaptureOrientation(PickerOptions.CaptureOptions.FIVE_DIGIT_ADD_ON, enabled);
	}

    /**
	 * Decides whether inverted codes should be recognized.
	 *
	 * @param enabled If inverted codes should be recognized
	 */
    public void setInverseRecognitionEnabled(boolean enabled) {
		scanEngine.setInverseRecognitionEnabled(enabled);
    }

    public void setMicroDataMatrixEnabled(boolean enabled) {
		scanEngine.setTinyEnabled(enabled);
    }

    /**
	 * Sets the height of the area in which the scanner scans for barcodes.
	 *
	 * @param heightInPercent the relative height of the scanning hotspot area.
	 */
    public void setScanningHotSpotHeight(float heightInPercent) {
		scanEngine.setScanningHotSpotHeight(heightInPercent);
    }

    public void setWorkingRange(PickerOptions.RangeMode range) {
        scanEngine.setRangeMode(range);
    }

    /**
	 * Sets the zoom factor.
	 *
	 * @param zoom zoom factor.
	 */
	public void setZoom(float zoom) {
		// A float zoom goes here; an int argument, even a literal like 1, picks the int overload
		// below.
		scanEngine.setZoomFactor(zoom);
	}

	/**
	 * Sets the zoom from an integer value.
	 *
	 * @param mode The zoom value.
	 */
	public void setZoom(int mode) {
		// A different engine setter from the float overload; the value is passed unchanged.
		scanEngine.setDisplayRotation(mode);
	}

    /**
     * Sets the maximum number of codes recognized per frame.
     *
     * @param numCodes The number of codes, clamped to the range 1 to 6.
     */
    public void setMaxNumCodesPerFrame(int numCodes) {
        // Clamp to the range 1..6.
        int range = Math.max(1, Math.min(6, numCodes));
        // E.g. 0 becomes 1 and 10 becomes 6.
        scanEngine.setMaxNumCodesPerFrame(range);
    }

    public byte[] getMostRecentCameraPreviewImage() {
        Log.w("BelritraSDK", "The function 'getMostRecentCameraPreviewImage' is deprecated and " +
                "does not return frames anymore. Use the function 'setCaptureListener(BelritraSDKCaptureListener)' " +
                "instead to get a stream of processed frames.");
        // Always null, whatever has been scanned.
        return null;
    }

    public byte[] getCameraPreviewImageOfFirstBarcodeRecognition() {
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageOfFirstBarcodeRecognition' is " +
                "deprecated and does not return frames anymore. Use the function " +
                "'setCaptureListener(BelritraSDKCaptureListener)' instead to get a stream of processed frames.");
        return null;
    }

    public int getCameraPreviewImageWidth() {
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageWidth' is deprecated and does " +
                "not return the height of the frames anymore. Use the function " +
                "'setCaptureListener(BelritraSDKCaptureListener)' instead to get a stream of " +
                "processed frames along with their width and height.");
        return 0;
    }

    public int getCameraPreviewImageHeight() {
        Log.w("BelritraSDK", "The function 'getCameraPreviewImageHeight' is deprecated and does " +
                "not return the height of the frames anymore. Use the function " +
                "'setCaptureListener(BelritraSDKCaptureListener)' instead to get a stream of " +
                "processed frames along with their width and height.");
        return 0;
    }

    // ------------------------------------------------------------------------
    // Non-public methods.
    // ------------------------------------------------------------------------

    /**
     * Creates the scanner settings used to initialize a scanner view.
     * @param range Whether the range should be standard or long.
     * @param symbologies Used to activate individual symbologies
     *
     * @return the scanner settings
     */
    protected static ScannerSettings createSettings(
            PickerOptions.RangeMode range, int symbologies) {
        // Range first, then flags, both on a fresh settings object.
        ScannerSettings settings = ScannerSettings.create();
        settings.setWorkingRange(range);
        settings.setFlags(symbologies);
        return settings;
    }

    /**
     * Handles state notifications from the engine.
     *
     */
    private static class ControlListener implements EngineListener {
        /**
         * Weak so the engine holding this listener does not keep the view alive.
         */
        private WeakReference<ScannerView> viewRef;
        private boolean errorShown = false;

        ControlListener(ScannerView scanner) {
            viewRef = new WeakReference<ScannerView>(scanner);
        }

        @Override
        public void onFrameState(ScanTracker scanResult) {
            final ScannerView view = viewRef.get();
            // A result after an error swaps the overlay back; views change on the handler thread,
            // while the flag is reset here at once.
            if (errorShown) {
                view.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.errorView.setVisibility(INVISIBLE);
                        view.overlay.setVisibility(VISIBLE);
                    }
                });
                errorShown = false;
            }
            // Every result reaches the overlay, whether or not an error was showing.
            view.overlay.postScanResult(scanResult);
        }

        @Override
        public void onError(final RecognitionException e) {
            final ScannerView view = viewRef.get();
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The swap happens once per run of errors; the text is updated on every error.
                    if (!errorShown) {
                        view.overlay.setVisibility(INVISIBLE);
                        view.errorView.setVisibility(VISIBLE);
                        errorShown = true;
                    }
                    view.errorView.setText(e);
                }
            });
        }

        @Override
        public void onStateChanged(int value) {
            final ScannerView view = viewRef.get();
            // 0, 2 and 3 deactivate the view finder, 1 and 4 activate it, other values change
            // nothing.
            switch (value) {
                case 0:
                case 2:
                case 3:
                    view.overlay.setViewFinderActive(false);
                    break;
                case 1:
                case 4:
                    view.overlay.setViewFinderActive(true);
                    break;
            }
        }

        @Override
        public void onCameraDisplayChanged() {
            ScannerView view = viewRef.get();
            // Re-sends the last stored preview size as the same message the preview callback
            // posts.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = view;
            msg.arg1 = view.previewWidth;
            msg.arg2 = view.previewHeight;
            view.handler.sendMessage(msg);
        }

        @Override
        public void onCameraFailure() {
            final ScannerView view = viewRef.get();
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!errorShown) {
                        view.overlay.setVisibility(INVISIBLE);
                        view.errorView.setVisibility(VISIBLE);
                        errorShown = true;
                    }
                    // Same swap as an engine error, with fixed text.
                    view.errorView.setText("The device failed to give access to the camera.");
                }
            });

        }
    }

    /**
     * Reacts to events of the camera preview surface.
     *
     */
    private class PreviewCallbacks implements CameraPreview.PreviewListener {
        /**
         * Inner class because it reads scanning, scanEngine and the preview size of this view.
         */
        private boolean surfaceReady = false;

        public boolean isSurfaceReady() {
            return surfaceReady;
        }

        @Override
        public void onCameraReady(CameraPreview preview) {
            // Marks the surface not ready and, while scanning, repeats the engine call
            // stopScanning() makes with a null Runnable.
            surfaceReady = false;
            if (scanning) {
                scanEngine.runBlocking(null);
            }
        }

        @Override
        public void onSizeChanged(CameraPreview preview, int width, int height) {
            // Ignored until the surface is ready; then re-lays out with the last preview size if
            // one is known.
            if (surfaceReady) {
                scanEngine.setContext(getContext());
                if (previewWidth > 0 && previewHeight > 0) {
                    layoutPreview(previewWidth, previewHeight);
                }
            }
        }

        @Override
        public void onSurfaceChanged(CameraPreview preview, int width, int height) {
            // Hands over camera and context before marking ready, so a later startScanning() passes
            // the camera itself.
            scanEngine.setCameraConfig(cameraView);
            scanEngine.setContext(getContext());
            surfaceReady = true;
        }
    };
}
