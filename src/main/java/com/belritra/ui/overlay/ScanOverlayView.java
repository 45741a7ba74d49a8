/*
 * Overlays the camera preview with a viewfinder, an outline of the last decoded barcode, torch and
 * camera-switch buttons and an optional search bar, and turns camera and recognition events into
 * UI updates. Camera and recognition callbacks only post messages to an inner handler. That
 * handler is bound to the looper of the thread that built the view, and it updates fields,
 * rebuilds transforms, plays feedback and calls barcode listeners. Two matrices link landscape
 * camera coordinates with view pixels: one places the decoded outline while drawing, and its
 * inverse turns taps into focus points. Preview size, rotation, mirroring and offsets all feed
 * those matrices, so changing any of them must be followed by rebuilding the transforms.
 */
package com.belritra.ui.overlay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.barcode.sdk.api.BarcodeListener;
import com.barcode.sdk.api.ManualSearchListener;
import com.barcode.sdk.api.OverlayView;
import com.belritra.camera.CameraController;
import com.belritra.camera.CameraListener;
import com.belritra.camera.config.CameraConfigurator;
import com.belritra.device.display.DisplayUtils;
import com.belritra.base.geometry.RectUtils;
import com.belritra.observable.ValueListener;
import com.belritra.picker.ScanSettings;
import com.belritra.picker.SizeListener;
import com.belritra.picker.config.FlagHolder;
import com.belritra.engine.BarcodeNames;
import com.belritra.engine.RecognitionThread;
import com.belritra.engine.ScanTracker;
import com.belritra.engine.ViewfinderView;
import com.belritra.picker.scan.overlay.controls.CameraSwitchButton;
import com.belritra.picker.scan.overlay.controls.OcrIndicatorView;
import com.belritra.picker.scan.overlay.controls.SearchBarView;
import com.belritra.picker.scan.overlay.controls.TorchButton;
import com.belritra.recognition.BarcodeResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A view on top of the camera preview that draws the viewfinder, the location
 * of decoded barcodes and the scan controls.
 */
@SuppressLint("ViewConstructor")
public class ScanOverlayView extends ViewfinderView implements OverlayView,
		CameraListener {
	/**
	 * Message codes for MessageHandler. Each message carries its data in arg1, arg2 or obj, as set
	 * by the method that posts it.
	 */
	protected static final int UPTATE_RESULT = 0;
	protected static final int REFRESH_VIEWFINDER = 1;
	protected static final int CALL_BARCODE_LISTENERS = 2;
	protected static final int CAMERA_STARTED = 3;
	protected static final int CAMERA_STOPPED = 4;
	protected static final int CLEAR_SEARCH_BAR = 5;
	protected static final int HIDE_IMAGE = 6;
	protected static final int SET_RENDERING = 7;
	protected static final int UPDATE_ROTATION = 8;
	protected static final int UPDATE_OCR_STATE = 9;
	protected static final int NO_MEANINGFUL_RESULT = 10;
	protected static final int UPDATE_TORCH_AVAILABILITY = 11;

	/**
	 * Created in the constructor without an explicit looper, so messages run on the thread that
	 * built the view. Posting through it is how camera and recognition callbacks reach UI state.
	 */
	Handler handler = null;
	RecognitionThread scanController = null;

	private SearchBarView searchBar = null;
	private ArrayList<ManualSearchListener> manualSearchListeners = new ArrayList<ManualSearchListener>();

	/**
	 * Drawn in camera coordinates under landscapeToView. It is shown only after a decode and
	 * hidden again by the delayed viewfinder refresh.
	 */
	protected DecodedLineOverlay decodedLineOverlay = null;
	private ViewfinderBase viewfinder = null;

	private boolean mirrored = false;

	/**
	 * Maps camera points in preview pixels to view pixels; viewToLandscape is its inverse and ends
	 * in normalized 0..1 units. Both are rebuilt together by updateTransforms and stay identity
	 * while the preview size is zero.
	 */
	protected Matrix landscapeToView = new Matrix();
	private Matrix viewToLandscape = new Matrix();
	private int previewWidth = 0;
	private int previewHeight = 0;
	/**
	 * Stays -1 until the first tracker rotation arrives; postScanResult compares the tracker's
	 * rotation against it to decide whether to post UPDATE_ROTATION.
	 */
	private int orientation = -1;

	/**
	 * Starts at 0, the corner style, which matches the CornerViewfinder built in the constructor,
	 * so an early setGuiStyle(0) changes nothing.
	 */
	private int guiStyle;

	private boolean barcodePresent = false;
	private boolean tabletLayout = false;

	/**
	 * viewfinderEnabled follows the GUI style and is false for style 2. viewfinderOn is the state
	 * the delayed refresh restores. handleRecognition changes the viewfinder only temporarily and
	 * leaves both fields untouched.
	 */
	private boolean viewfinderEnabled = true;
	private boolean viewfinderOn = true;

	private CameraConfigurator cameraState = null;
	/**
	 * In updateTransforms, offsetY is the horizontal margin and offsetX the vertical one.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	private final TorchButton torchButton;
	private final CameraSwitchButton cameraSwitchButton;

	private ArrayList<BarcodeListener> barcodeListeners = new ArrayList<BarcodeListener>();

	/**
	 * Hold the viewfinder rectangles while OCR mode has shrunk the viewfinder, so they can be
	 * restored when OCR mode ends.
	 */
	RectF savedRectA = null;
	RectF savedRectB = null;
	private final SizeListener ocrStateCallback;
	/**
	 * Registered on each camera controller when it starts and removed when it stops. It holds this
	 * view only weakly.
	 */
	private ValueListener<Integer> torchAvailabilityListener = new TorchAvailabilityListener(
			this);
	private final OcrIndicatorView ocrIndicator;

	private final ScanFeedback scanFeedback;
	private final PinchZoomHandler pinchZoomHandler;
	private boolean autoFocusOnTap = true;

	public ScanOverlayView(Context context, RecognitionThread controller,
			CameraConfigurator state, boolean tablet, ScanSettings settings) {
		super(context);

		// The handler exists before this view registers as a camera listener, so any camera
		// callback finds it already set.
		handler = new MessageHandler(this);
		scanController = controller;
		tabletLayout = tablet;
		cameraState = state;

		decodedLineOverlay = new DecodedLineOverlay(context);
		viewfinder = new CornerViewfinder(context, tabletLayout);

		decodedLineOverlay.setVisible(false);

		scanController.addCameraListener(this);

		torchButton = new TorchButton(context, tabletLayout);
		torchButton.setOnClickListener(new TorchClickListener());
		addView(torchButton);
		cameraSwitchButton = new CameraSwitchButton(context, tabletLayout);
		cameraSwitchButton.setOnClickListener(new CameraSwitchListener());
		addView(cameraSwitchButton);

		// Forwards only events whose what equals 2, as UPDATE_OCR_STATE with the value in arg1, so
		// the state change is applied on the handler's thread.
		ocrStateCallback = new SizeListener() {
			@Override
			public void onSizeChanged(
					int what, int value) {
				if (what == 2) {
					Log.i("BelritraSDK",
							String.format("send message OCR state: %d",
									Integer.valueOf(value)));
					handler.sendMessage(handler.obtainMessage(
							UPDATE_OCR_STATE, value, 0));
				}
			}
		};
		ocrIndicator = null;

		// ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the viewfinder
		// and the decoded outline.
		setWillNotDraw(false);

		scanFeedback = new ScanFeedback(context);
		pinchZoomHandler = new PinchZoomHandler(context, controller);
	}

	/**
	 * Entering OCR mode saves both rectangles and replaces them with scaled versions from
	 * RectUtils.scaleRect, using factors 0.9 with 0.05 and 0.9 with 0.1. Leaving OCR mode restores
	 * the saved pair only if both were saved, so a first call with false changes nothing. The
	 * saved fields are not cleared after a restore.
	 */
	private void updateOcrViewfinder(boolean showOcr) {

		Log.i("BelritraSDK", String.format("updating ocr state=%d",
				Integer.valueOf(showOcr ? 1 : 0)));

		if (!showOcr) {
			if (savedRectA != null && savedRectB != null) {
				viewfinder.setPrimaryRect(savedRectA);
				viewfinder.setSecondaryRect(savedRectB);
			}
			return;
		}

		savedRectA = viewfinder.getPrimaryRect();
		savedRectB = viewfinder.getSecondaryRect();

		RectF targetPrimaryRect = RectUtils.scaleRect(
				viewfinder.getPrimaryRect(), 0.9f, 0.05f);
		RectF targetSecondaryRect = RectUtils.scaleRect(
				viewfinder.getSecondaryRect(), 0.9f, 0.1f);

		viewfinder.setPrimaryRect(targetPrimaryRect);
		viewfinder.setSecondaryRect(targetSecondaryRect);
	}

	/**
	 * Returns the transform from landscape camera coordinates to view
	 * coordinates.
	 */
	public Matrix getLandscapeToViewTransform() {
		// Returns the live matrix rather than a copy, so callers see later rebuilds, and any
		// change they make affects drawing.
		return landscapeToView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewfinder.setSize(w, h);
		// Here the rotation comes from the display; later rebuilds triggered by messages use the
		// rotation reported by the tracker.
		updateTransforms(DisplayUtils.getRotation(getContext()), w, h,
				previewWidth, previewHeight);

		invalidate();
	}

	/**
	 * Composes, in order: scale by 1/pw and 1/ph, optional mirror, rotation about the unit-square
	 * centre, scale by dw and dh, then translate by the offsets. Example with pw=640, ph=480,
	 * rotation 90, a 1080x1920 view and no offsets: the image centre (320,240) becomes (0.5,0.5),
	 * stays put under rotation and lands at (540,960). The corner (0,0) stays (0,0), rotates to
	 * (1,0) and lands at (1080,0), the view's top-right.
	 */
	private void updateTransforms(int rotation, int w, int h, int pw, int ph) {

		landscapeToView.reset();
		viewToLandscape.reset();

		if (pw != 0 && ph != 0) {

			// Each offset is removed from both sides. For example, w=1080 with offsetY=40 gives
			// dw=1000, and after the translate the image spans x=40..1040.
			float dw = w - offsetY * 2;
			float dh = h - offsetX * 2;

			landscapeToView.postScale(1.f / pw, 1.f / ph);
			if (mirrored) {
				landscapeToView.postScale(-1, 1, 0.5f, 0.5f);
			}
			landscapeToView.postRotate(rotation, 0.5f, 0.5f);
			landscapeToView.postScale(dw, dh);
			landscapeToView.postTranslate(offsetY, offsetX);

			// This reverse map removes the offset and scale, then undoes the rotation and mirroring.
			// Touch points therefore come out in normalized 0..1 landscape coordinates.
			viewToLandscape.postTranslate(-offsetY, -offsetX);
			viewToLandscape.postScale(1.f / dw, 1.f / dh);
			viewToLandscape.postRotate(-rotation, 0.5f, 0.5f);
			if (mirrored) {
				viewToLandscape.postScale(-1, 1, 0.5f, 0.5f);
			}
		}
	}

	/**
	 * Triggered as soon as the camera is ready.
	 * 
	 * @param width
	 *            The frame width of the preview in pixels.
	 * @param height
	 *            The frame height of the preview in pixels.
	 */
	@Override
	public void onCameraStarted(CameraController controller,
			CameraController.CameraFacing direction, int width, int height) {

		// Only posts a message. The UI work for the new camera happens in the CAMERA_STARTED case
		// of MessageHandler, with the frame size in arg1 and arg2.
		handler.sendMessage(handler.obtainMessage(CAMERA_STARTED, width, height));

		// From now on, torch availability changes of this controller reach the torch button
		// through UPDATE_TORCH_AVAILABILITY.
		controller.addListener(torchAvailabilityListener);
	}

	/**
	 * Triggered when the camera has been stopped.
	 */
	@Override
	public void onCameraStopped(CameraController controller) {
		handler.sendEmptyMessage(CAMERA_STOPPED);
		controller.removeListener(torchAvailabilityListener);
	}

	/**
	 * Camera errors are ignored by this view.
	 */
	@Override
	public void onCameraError(String key) {
	}

	/**
	 * Returns true only when the configured mode allows the button and the device has both a back
	 * and a front camera. Mode 1 additionally needs the configurator's preview flag.
	 */
	private boolean shouldShowCameraSwitch() {

		boolean shouldShow = true;

		// 1: only if the preview flag is set, 2: always, otherwise never
		if (cameraSwitchButton.getVisibilityIfTorchAvailable() == 1) {
			shouldShow = cameraState.isPreviewFlagSet();
		} else if (cameraSwitchButton.getVisibilityIfTorchAvailable() == 2) {
			shouldShow = true;
		} else {
			shouldShow = false;
		}

		boolean hasBA = cameraState.hasBackCamera();
		boolean hasFC = cameraState.hasFrontCamera();

		if (!shouldShow || !hasBA || !hasFC) {
			return false;
		}

		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Visibility and button positions are recomputed on every draw pass, so they follow the
		// current camera state and search bar. Both buttons are given the bar's height, which is 0
		// when there is no bar.
		cameraSwitchButton.setVisibility((shouldShowCameraSwitch()) ? View.VISIBLE
				: View.GONE);
		int searchHeight = 0;
		if (searchBar != null) {
			searchHeight = searchBar.getHeight();
		}
		torchButton.position(getWidth(), getHeight(), searchHeight);
		cameraSwitchButton.position(getWidth(), getHeight(), searchHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Get the touch point and transform its coordinates from display to camera image coordinates. 
		float[] touchedPointFloatArray = new float[]{event.getX(), event.getY()};
		// This uses view coordinates, mapped through the reverse of the view transform.
		viewToLandscape.mapPoints(touchedPointFloatArray);
		
		// Focus taps and pinch zoom both see every event. The method always returns true, so the
		// view keeps receiving the rest of each gesture.
		if(autoFocusOnTap) {
			// Only react to taps released within 100 ms.
			if( event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 100) {
				// Setting the touch point triggers a manual focus.
				scanController.setTouchPoint(new PointF(touchedPointFloatArray[0], touchedPointFloatArray[1]));
			}
		}
		
		pinchZoomHandler.handleTouch(event);
		
		return true;
	}

	@Override
	protected void onDraw(Canvas c) {

		// The viewfinder is drawn in plain view coordinates, before the canvas is transformed.
		viewfinder.draw(c);

		// save and restore confine the landscapeToView transform to the decoded outline.
		c.save();

		c.concat(landscapeToView);

		decodedLineOverlay.draw(c);

		c.restore();
	}

	/**
	 * Reads the tracker and only posts messages. Because the handler runs messages in posting
	 * order, UPDATE_ROTATION sets the orientation before the UPTATE_RESULT of the same call uses
	 * it to rebuild transforms. Only the first unreported barcode reaches the listeners and
	 * handleRecognition. An empty list posts no listener message and passes a null result.
	 */
	public void postScanResult(ScanTracker tracker) {

		List<BarcodeResult> barcodes = tracker.takeUnreported();
		if (!barcodes.isEmpty()) {
			handler.sendMessage(handler.obtainMessage(CALL_BARCODE_LISTENERS,
					barcodes));
		}

		FlagHolder holder = tracker.getResultFilter();
		
		// A filter that is present but disabled plays feedback through NO_MEANINGFUL_RESULT; a
		// null filter does nothing.
		if (holder != null) {
			if (!holder.isEnabled()) {
				handler.sendMessage(handler.obtainMessage(NO_MEANINGFUL_RESULT));
			}
		}

		if (tracker.getRotation() != orientation) {
			handler.sendMessage(handler.obtainMessage(UPDATE_ROTATION,
					tracker.getRotation(), 0));
		}

		BarcodeResult result = (barcodes.isEmpty()) ? null : barcodes.get(0);

		Message m = handler.obtainMessage(UPTATE_RESULT,
				tracker.getPreviewWidth(), tracker.getPreviewHeight(), result);
		handler.sendMessage(m);
	}

	/**
	 * Style 1 or 0 builds a new viewfinder from the old one. Style 2 keeps the current viewfinder
	 * but disables it and the decoded outline. Any other value only records the style. Calling
	 * with the current style returns without doing anything.
	 */
	@Override
	public void setGuiStyle(int style) {
		if (guiStyle != style) {
			guiStyle = style;

			ViewfinderBase old = viewfinder;

			// 1: rectangle, 0: corners, 2: no viewfinder
			if (style == 1) {
				viewfinder = new RectangularViewfinder(getContext(),
						tabletLayout, viewfinder);
				viewfinderEnabled = true;
			} else if (style == 0) {
				viewfinder = new CornerViewfinder(getContext(), tabletLayout,
						viewfinder);
				viewfinderEnabled = true;
			} else if (style == 2) {
				viewfinderEnabled = false;
			}

			// For style 2, old and viewfinder are the same object, so this copies the rectangles
			// onto themselves.
			if (old != null && viewfinder != null) {
				viewfinder.setPrimaryRect(old.getPrimaryRect());
				viewfinder.setSecondaryRect(old.getSecondaryRect());
			}

			viewfinder.setSize(getWidth(), getHeight());
			viewfinder.setOn(viewfinderOn);
			viewfinder.setEnabled(viewfinderEnabled);
			decodedLineOverlay.setVisible(viewfinderEnabled);

			invalidate();
		}
	}

	@Override
	public void setViewFinderActive(boolean visible) {
		// Viewfinder state is changed only on the main thread. Other threads post SET_RENDERING,
		// whose handler calls back into this method.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			viewfinder.setActive(visible);
			invalidate();
		} else {
			handler.sendMessage(handler.obtainMessage(SET_RENDERING,
					Boolean.valueOf(visible)));
		}

	}

	@Override
	public void setSearchBarVisible(boolean visible) {
		// The search bar is created at most once and never in the tablet layout. It spans the
		// width at the top, and a click passes its text on through notifyManualSearch.
		if (visible && searchBar == null && !tabletLayout) {

			View.OnClickListener handler = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					notifyManualSearch();
				}

			};

			searchBar = new SearchBarView(getContext(), handler);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(searchBar, layout);
			requestChildFocus(null, null);

		} else if (!visible && searchBar != null) {
			// Invalidating lets dispatchDraw reposition the buttons with a search height of 0.
			removeView(searchBar);
			searchBar = null;
			invalidate();
		}
	}

	/**
	 * Only logs a warning and ignores its argument, as do the other text setters below that log
	 * the same kind of warning.
	 */
	public void setInfoBannerY(float bannerHeight) {
		Log.w("BelritraSDK",
				"The method 'setInfoBannerY' is deprecated and has no functionality anymore. You can safely remove it from your app");
	}
	
	/**
	 * Allows setting a center of the viewfinder position.
	 * @param p Position to set
	 */
	@Override
	public void setViewfinderCenter(PointF p) {
		// Both rectangles get the same new centre.
		viewfinder.setPrimaryRect(RectUtils.moveCenterTo(viewfinder.getPrimaryRect(), p));
		viewfinder.setSecondaryRect(RectUtils.moveCenterTo(viewfinder.getSecondaryRect(), p));
		invalidate();
	}

	public void setViewfinderLineWidth(int width) {
		viewfinder.setLineWidth(width);
		invalidate();
	}

	public void setViewfinderDecodedLineWidth(int width) {
		decodedLineOverlay.setLineWidth(width);
		invalidate();
	}

	public void setViewfinderCornerRadius(int dpRadius) {
		viewfinder.setCornerRadius(dpRadius);
		invalidate();
	}

	/**
	 * The transforms are not rebuilt here, so new offsets take effect at the next size, rotation
	 * or preview-size change.
	 */
	public void setOffsets(int x, int y) {
		offsetY = x;
		offsetX = y;
	}

	@Override
	public void setPinchToZoomEnabled(boolean yes) {
		pinchZoomHandler.setEnabled(yes);
	}

	@Override
	public void setAutoFocusOnTapEnabled(boolean yes) {
		this.autoFocusOnTap = yes;
	}

	@Override
	public void setBeepEnabled(boolean enabled) {
		scanFeedback.setBeepEnabled(enabled);
	}

	@Override
	public void setVibrateEnabled(boolean enabled) {
		scanFeedback.setVibrateEnabled(enabled);
	}

	@Override
	public void setTorchEnabled(boolean enabled) {
		torchButton.setVisibleIfTorchAvailable(enabled);
	}

	@Override
	public void setTorchOnImage(Bitmap image) {
		Log.w("BelritraSDK",
				"The function 'setTorchOnImage(Bitmap)' is deprecated. Use setTorchOnImage(Bitmap,Bitmap) instead.");
		// Uses the same bitmap for the normal and the pressed state.
		setTorchOnImages(image, image);
	}
	
	/**
	 * Sets the images of the torch button for the state in which the torch
	 * is on.
	 * 
	 * @param image
	 *            image to show when the torch is on
	 * @param highlightImage
	 *            image to show while the button is pressed
	 * 
	 */
	public void setTorchOnImages(Bitmap image, Bitmap highlightImage) {
		torchButton.setImage("on", image);
		torchButton.setImage("on_pressed", highlightImage);
	}

	@Override
	public void setTorchOffImage(Bitmap image) {
		Log.w("BelritraSDK",
				"The function 'setTorchOffImage(Bitmap)' is deprecated. Use setTorchOffImage(Bitmap,Bitmap) instead.");
		setTorchOffImages(image, image);
	}
	
	/**
	 * Sets the images of the torch button for the state in which the torch
	 * is off.
	 * 
	 * @param image
	 *            image to show when the torch is off
	 * @param highlightImage
	 *            image to show while the button is pressed
	 * 
	 */
	public void setTorchOffImages(Bitmap image, Bitmap highlightImage) {
		torchButton.setImage("off", image);
		torchButton.setImage("off_pressed", highlightImage);
	}

	@Override
	public void setTorchOffContentDescription(String descr) {
		torchButton.setContentDescriptionWhenOff(descr);
	}

	@Override
	public void setTorchOnContentDescription(String descr) {
		torchButton.setContentDescriptionWhenOn(descr);
	}

	@Override
	public void setCameraSwitchVisibility(int visiblity) {
		// One device model is forced to 0, which shouldShowCameraSwitch treats as never shown.
		if (Build.MODEL.equals("GT-P1000")) {
			visiblity = 0;
		}
		cameraSwitchButton.setVisibilityIfTorchAvailable(visiblity);
		invalidate();
	}

	@Override
	public void setCameraSwitchBackContentDescription(String descr) {
		cameraSwitchButton.setContentDescriptionWhenBack(descr);
	}

	@Override
	public void setCameraSwitchFrontContentDescription(String descr) {
		cameraSwitchButton.setContentDescriptionWhenFront(descr);
	}

	public void setTextForInitialScanScreenState(String string) {
		Log.w("BelritraSDK",
				"The function 'setTextForInitialScanScreenState' is deprecated and has no functionality anymore.");

	}

	public void setTextForBarcodePresenceDetected(String string) {
		Log.w("BelritraSDK",
				"The function 'setTextForBarcodePresenceDetected' is deprecated and has no functionality anymore.");

	}

	public void setTextForBarcodeDecodingInProgress(String string) {
		Log.w("BelritraSDK",
				"The function 'setTextForBarcodeDecodingInProgress' is deprecated and has no functionality anymore.");

	}

	public void setSearchBarPlaceholderText(String text) {
		if (searchBar != null) {
			searchBar.setHint(text);
		}
	}

	public void setSearchBarKeyboardType(int keyboardType) {
		if (searchBar != null) {
			searchBar.setInputType(keyboardType);
		}
	}

	public void setTextForMostLikelyBarcodeUIElement(String string) {
		Log.w("BelritraSDK",
				"The function 'setTextForMostLikelyBarcodeUIElement' is deprecated and has no functionality anymore.");

	}

	public void setTextIfNoBarcodeWasRecognized(String string) {
		Log.w("BelritraSDK",
				"The function 'setTextIfNoBarcodeWasRecognized' is deprecated and has no functionality anymore.");

	}

	public void setTextToSuggestManualEntry(String text) {
		Log.w("BelritraSDK",
				"The function 'setTextToSuggestManualEntry' is deprecated and has no functionality anymore.");

	}

	public void setTitleMessage(String text) {
		Log.w("BelritraSDK",
				"The function 'setTitleMessage' is deprecated and has no functionality anymore.");

	}

	public void setLeftButtonCaption(String text) {
		Log.w("BelritraSDK",
				"The function 'setLeftButtonCaption' is deprecated and has no functionality anymore.");

	}

	public void setLeftButtonCaptionWhenKeypadVisible(String text) {
		Log.w("BelritraSDK",
				"The function 'setLeftButtonCaptionWhenKeypadVisible' is deprecated and has no functionality anymore.");

	}

	public void setRightButtonCaption(String text) {
		Log.w("BelritraSDK",
				"The function 'setRightButtonCaption' is deprecated and has no functionality anymore.");

	}

	public void setRightButtonCaptionWhenKeypadVisible(String text) {
		Log.w("BelritraSDK",
				"The function 'setRightButtonCaptionWhenKeypadVisible' is deprecated and has no functionality anymore.");

	}

	/**
	 * Adds a {@link BarcodeListener} to the {@link ScanOverlayView}.
	 */
	@Override
	public void addBarcodeListener(BarcodeListener listener) {
		// Null listeners and listeners already registered are ignored, so each listener is called
		// once per scan message.
		if (listener != null) {
			if (!barcodeListeners.contains(listener)) {
				barcodeListeners.add(listener);
			}
		}
	}

	private static void showTestLicenseToast(ScanOverlayView v) {
		if (v.scanController != null) {
			String licenseName = v.scanController.getLicenseName();
			// The toast appears each time a camera starts while the controller reports the test
			// license name.
			if (licenseName.equals("Test")) {
				Toast.makeText(v.getContext(),
						"Belritra SDK test license. Requires internet access.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ignores a null result and plays feedback for a decoded one. When a location is known and the
	 * viewfinder is enabled, a decoded result in any style but 1 hides the viewfinder and shows
	 * the decoded outline, except on two device models. Style 1 and undecoded results keep the
	 * viewfinder and hide the outline. Each change removes any pending refresh and schedules
	 * REFRESH_VIEWFINDER one second later, so a steady stream of results keeps postponing the
	 * restore.
	 */
	protected void handleRecognition(BarcodeResult result) {
		if (result != null) {
			if (result.isDecoded()) {
				scanFeedback.playFeedback();
			}

			boolean locationAvailable = result.isDecoded() || barcodePresent;

			if (locationAvailable && viewfinderEnabled) {

				if (!result.isDecoded()) {
					viewfinder.setEnabled(true);
					decodedLineOverlay.setVisible(false);
				}

				else {

					// style 1 is the rectangular viewfinder
					if (guiStyle != 1) {
						viewfinder.setEnabled(false);
						viewfinder.setOn(false);

						if (!Build.MODEL.equals("Glass 2 (OEM)")
								&& !Build.MODEL.equals("S1000")) {
							decodedLineOverlay.setVisible(true);
							decodedLineOverlay.setDecodedLocation(result
									.getLocation());
						}
					} else {
						viewfinder.setEnabled(true);
						decodedLineOverlay.setVisible(false);
					}
				}

				invalidate();

				handler.removeMessages(REFRESH_VIEWFINDER);
				handler.sendEmptyMessageDelayed(REFRESH_VIEWFINDER, 1000);
			}

		}
	}

	/**
	 * Barcode listeners are called before manual search listeners, each with the current search
	 * bar text.
	 */
	private void notifyManualSearch() {
		for (BarcodeListener bl : barcodeListeners) {
			bl.didManualSearch(searchBar.getText());
		}

		for (ManualSearchListener ml : manualSearchListeners) {
			ml.onManualSearch(searchBar.getText());
		}
	}

	/**
	 * Static and holding the view weakly, so queued messages do not keep the view alive. Messages
	 * that arrive after the view is collected are dropped.
	 */
	private static final class MessageHandler extends Handler {

		WeakReference<ScanOverlayView> viewRef = null;

		MessageHandler(ScanOverlayView view) {
			viewRef = new WeakReference<ScanOverlayView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			ScanOverlayView local = viewRef.get();
			if (local == null) {
				return;
			}

			switch (msg.what) {
			case UPTATE_RESULT:
				int width = msg.arg1;
				int height = msg.arg2;

				// Transforms are rebuilt only when the tracker's preview size differs from the
				// stored one, using the orientation last set by UPDATE_ROTATION.
				if (width != local.previewWidth
						|| height != local.previewHeight) {
					local.previewWidth = msg.arg1;
					local.previewHeight = msg.arg2;
					local.updateTransforms(local.orientation, local.getWidth(),
							local.getHeight(), local.previewWidth,
							local.previewHeight);
				}

				local.handleRecognition((BarcodeResult) msg.obj);

				break;
			case REFRESH_VIEWFINDER:
				refreshViewfinder();
				break;
			case CALL_BARCODE_LISTENERS:
				@SuppressWarnings("unchecked")
				List<BarcodeResult> barcodes = (List<BarcodeResult>) msg.obj;

				// The list has at least one entry, because postScanResult posts it only when it is
				// not empty.
				BarcodeResult result = barcodes.get(0);

				for (BarcodeListener bl : local.barcodeListeners) {
					bl.didScanBarcode(
							result.getData(),
							BarcodeNames.symbologyName(result.getSymbology(),
									result.isExtended()));
				}
				break;
			case CAMERA_STARTED:

				width = msg.arg1;
				height = msg.arg2;

				showTestLicenseToast(local);
				// Re-enables the switch button that CameraSwitchListener disabled while the camera
				// changed.
				local.cameraSwitchButton.setEnabled(true);
				local.cameraSwitchButton.setCameraFacingDirection(local.scanController
						.getCameraFacing());

				// facing 1 is the front camera, whose preview is mirrored
				boolean nm = local.scanController.getCameraFacing() == 1;

				// Transforms are rebuilt only when mirroring changes, using the frame size carried
				// by this message.
				if (nm != local.mirrored) {
					local.mirrored = nm;
					local.updateTransforms(local.orientation,
							local.getWidth(), local.getHeight(), width, height);
				}

				// Feedback resources follow the camera: loaded when it starts and unloaded when it
				// stops.
				local.scanFeedback.load(local.getContext());
				local.invalidate();
				break;
			case CAMERA_STOPPED:
				local.invalidate();
				local.scanFeedback.unload();
				break;
			case CLEAR_SEARCH_BAR:
				if (local.searchBar != null) {
					local.searchBar.clear();
				}
			case HIDE_IMAGE: // fall through
				local.invalidate();
				break;
			case SET_RENDERING:
				boolean active = (Boolean) msg.obj;
				local.setViewFinderActive(active);
				break;
			case UPDATE_ROTATION:
				local.orientation = msg.arg1;
				local.updateTransforms(local.orientation, local.getWidth(),
						local.getHeight(), local.previewWidth,
						local.previewHeight);
				break;
			case UPDATE_OCR_STATE:
				Log.i("BelritraSDK", String.format("UPDATE_OCR_STATE: %d",
						Integer.valueOf(msg.arg1)));
				// An arg1 of 1 means OCR is on, for both the indicator and the viewfinder
				// rectangles.
				local.ocrIndicator.setState((msg.arg1 == 1) ? "on"
						: "off");
				local.updateOcrViewfinder(msg.arg1 == 1);
				break;
			case NO_MEANINGFUL_RESULT:
				local.scanFeedback.playFeedback();
				break;
			case UPDATE_TORCH_AVAILABILITY:
				// arg2 holds the new availability value; arg1 holds the old one.
				local.torchButton.setTorchAvailability(msg.arg2);
				break;
			default:
				break;
			}
		}

		/**
		 * Undoes what handleRecognition changed: hides the decoded outline and puts the viewfinder
		 * back to the enabled and on states stored in fields.
		 */
		private void refreshViewfinder() {
			ScanOverlayView local = viewRef.get();

			local.decodedLineOverlay.setVisible(false);
			local.viewfinder.setEnabled(local.viewfinderEnabled);
			local.viewfinder.setOn(local.viewfinderOn);
			local.invalidate();
		}
	}

	/**
	 * Requests the other camera and disables the button until CAMERA_STARTED re-enables it. Any
	 * facing other than 1 switches to mode 1.
	 */
	private final class CameraSwitchListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// facing 1 is the front camera, 0 the back camera
			if (scanController.getCameraFacing() == 1) {

				cameraSwitchButton.setEnabled(false);
				scanController.trySetCameraMode(0);
			} else {
				cameraSwitchButton.setEnabled(false);
				scanController.trySetCameraMode(1);
			}
		}

	}

	/**
	 * Acts only for camera modes 1 and 2; any other mode leaves both the button and the controller
	 * unchanged.
	 */
	private final class TorchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			int scanControllerCameraMode = scanController.getCameraMode();
			if (scanControllerCameraMode == 1) {

				torchButton.turnOn();
				scanController.setFrontFacing(true);
			}

			else if (scanControllerCameraMode == 2) {

				torchButton.turnOff();
				scanController.setFrontFacing(false);
			}
		}
	}

	/**
	 * Posts the change instead of updating the button directly, so the button is changed only on
	 * the handler's thread. The old value goes in arg1 and the new one in arg2, and nothing is
	 * sent once the view has been collected.
	 */
	private static class TorchAvailabilityListener implements
			ValueListener<Integer> {
		private WeakReference<ScanOverlayView> viewRef;

		TorchAvailabilityListener(ScanOverlayView view) {
			viewRef = new WeakReference<ScanOverlayView>(view);
		}

		@Override
		public void onValueChanged(Integer oldValue, Integer newValue) {

			ScanOverlayView view = viewRef.get();
			if (view != null) {
				view.handler.sendMessage(view.handler
						.obtainMessage(ScanOverlayView.UPDATE_TORCH_AVAILABILITY,
								oldValue.intValue(), newValue.intValue()));
			}
		}
	}
}
