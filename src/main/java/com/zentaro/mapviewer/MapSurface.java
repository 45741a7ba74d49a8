/*
 * Shows a scrollable, zoomable map made of 256-pixel JPEG tiles loaded from assets, with
 * server-supplied pins and an animated fan-out icon menu at the bottom. A MapUpdater thread,
 * started in surfaceCreated and joined in surfaceDestroyed, repeatedly locks the canvas and calls
 * drawMap. Gesture callbacks on the UI thread write the state drawMap reads: the scroll offset
 * mx/my, scaleFactor and the menu target arrays. Tapping a menu item calls doRequest, and
 * connectionSucceeded rebuilds the pin lists under the instBitmap lock. Tiles and pin bitmaps are
 * decoded lazily the first time a frame needs them and then cached by name.
 */
package com.zentaro.mapviewer;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.zentaro.main.R;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class MapSurface extends SurfaceView implements GestureDetector.OnGestureListener, SurfaceHolder.Callback, ConnectionListener {
	/**
	 * Drawing loop run off the UI thread; running is volatile so that the false written by
	 * surfaceDestroyed on the UI thread is seen and the loop exits.
	 */
	class MapUpdater extends Thread {
		volatile boolean running = false;

		public MapUpdater() {
		}

		@Override
		public void run() {
			Canvas c = null;
			SurfaceHolder sh = getHolder();
			while (running) {
				try {
					// lockCanvas returns null while the surface is not ready; that pass then draws
					// nothing, and the finally block posts only a canvas that was actually locked.
					c = sh.lockCanvas(null);
					if (c != null) {
						synchronized (c) {
							drawMap(c);
						}
					}
				} finally {
					if (c != null) {
						sh.unlockCanvasAndPost(c);
					}
				}

			}
			// Sleeps once for about a millisecond before the thread ends; retry is cleared whether
			// or not the sleep was interrupted, so this loop makes exactly one pass.
			boolean retry = true;
			while (retry) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
				retry = false;
			}
		}

		public void setRunning(boolean r) {
			running = r;
		}
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Multiplies in the per-event change and clamps the result to 0.5..1.5; for example
			// 1.4 × 1.2 = 1.68 becomes 1.5.
			scaleFactor = (scaleFactor * detector.getScaleFactor());
			scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 1.5f));

			return true;
		}
	}

	private static final String TAG = "MapViewer";
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
	/**
	 * Only the last entries (14 × 7) are read here, giving a map of 3584 × 1792 unscaled pixels.
	 */
	private static final int[] MAX_TILES_WIDTH = new int[] { 4, 7, 14 };
	private static final int[] MAX_TILES_HEIGHT = new int[] { 2, 4, 7 };
	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;

	/**
	 * UNKNOWN lasts until the first frame lays the icons out, and toggleIconAnimation ignores taps
	 * until then; OUT means the menu is fanned open and IN means it is collapsing.
	 */
	private static final int ICON_ANIM_UNKNOWN = 0;
	private static final int ICON_ANIM_IN = 1;
	private static final int ICON_ANIM_OUT = 2;
	private static final int ICON_ANIM_IDLE = 3;

	/**
	 * Index 0 is the central toggle button, and indices 1..6 are menu items whose request type is
	 * queryId at the same index; each bitmap is cached under its resource id turned into a string.
	 */
	public static int[] menuIcons = new int[] { R.drawable.trail_map_icon_expand_over,
			R.drawable.trail_map_icon_pistas, R.drawable.trail_map_icon_remontes,
			R.drawable.trail_map_icon_skischool, R.drawable.trail_map_icon_parking, R.drawable.trail_map_icon_sos,
			R.drawable.trail_map_icon_restaurant };

	/**
	 * Indexed by type_group * 3 plus a status offset (0 by default, 1 for open, 2 for closed); for
	 * example type_group 6 gives index 18, the restaurant pin.
	 */
	public static int[] imagesPerType = new int[] { R.drawable.trail_map_pin_remontes_red,
			R.drawable.trail_map_pin_remontes_green, R.drawable.trail_map_pin_remontes_red, // ID 0, 1, 2 (LIFT)
			R.drawable.trail_map_pin_pistas_red, R.drawable.trail_map_pin_pistas_green, R.drawable.trail_map_pin_pistas_red, // ID 3, 4, 5 (TRAIL)
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,// no images here now
			R.drawable.trail_map_pin_restaurant, // ID 18 (RESTAURANT)
			0, 0,// no images here
			R.drawable.trail_map_pin_school, // ID 21 (SKISCHOOL)
			0, 0, R.drawable.trail_map_pin_sos, // ID 24 (SOS)
			0, 0, R.drawable.trail_map_pin_parking,// ID 27 (PARKING)
			0, 0 // no images here
	};

	private MapUpdater updater;
	private int lastScreenWidth, lastScreenHeight;
	private Context context;
	/**
	 * Scroll offset in unscaled map pixels; drawMap multiplies it by scaleFactor to get screen
	 * pixels.
	 */
	private float mx, my;
	private float scaleFactor;
	private Paint tilePaint;

	private Paint backgroundPaint;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private Scroller scroller;
	private AssetManager assetManager;
	private HashMap<String, Bitmap> tileByName;
	/**
	 * Holds the menu icons under their resource id, and the pins under "pin_" plus their resource
	 * id.
	 */
	private HashMap<String, Bitmap> bitmaps;
	/**
	 * Per-icon current centre, target centre, target alpha and current alpha; each frame eases the
	 * current values toward the targets.
	 */
	private float[] iconPositionX, iconPositionY;
	private float[] targetX, targetY;
	private float[] alpha;
	private float[] curAlpha;
	private float angle, targetAngle;

	/**
	 * Server "type" value for each menu icon; the -1 at index 0 is never sent, because a tap on
	 * the central icon only toggles the menu.
	 */
	private int[] queryId = new int[] { -1, 1, 0, 7, 9, 8, 6 };

	/**
	 * Parallel pin lists: x, y and drawable id; both readers and writers lock on instBitmap.
	 */
	private ArrayList<Integer> instX;
	private ArrayList<Integer> instY;
	private ArrayList<Integer> instBitmap;

	private int iconAnimStatus = ICON_ANIM_UNKNOWN;

	public MapSurface(Context context) {
		super(context);
		this.context = context;

		// Registers this view so that surface creation and destruction start and stop the drawing
		// thread.
		getHolder().addCallback(this);

		this.mx = 0;
		this.my = 0;
		this.scaleFactor = 1f;

		this.tilePaint = new Paint();
		// A green outline marks tiles that are not yet loaded; the same paint draws every bitmap,
		// and drawMap temporarily changes its alpha.
		this.tilePaint.setStyle(Paint.Style.STROKE);
		this.tilePaint.setColor(0xFF00FF00);

		this.backgroundPaint = new Paint();
		this.backgroundPaint.setStyle(Paint.Style.FILL);
		this.backgroundPaint.setColor(BACKGROUND_COLOR);

		this.gestureDetector = new GestureDetector(this.context, this);
		this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		this.scroller = new Scroller(this.context);
		this.assetManager = context.getAssets();
		this.tileByName = new HashMap<String, Bitmap>();
		this.bitmaps = new HashMap<String, Bitmap>();

		// load menu icon bitmaps
		for (int i = 0; i < menuIcons.length; i++) {
			// A failed decode is only logged; drawMap and iconClicked skip icons whose bitmap is
			// absent.
			try {
				this.bitmaps.put("" + MapSurface.menuIcons[i], BitmapFactory.decodeResource(this.context.getResources(),
						MapSurface.menuIcons[i]));
			} catch (Exception e) {
				Log.w(TAG, "Unable to load image: " + MapSurface.menuIcons[i], e);
			}
		}

		// initialize icon menu parameters
		iconPositionX = new float[menuIcons.length];
		iconPositionY = new float[menuIcons.length];
		targetX = new float[menuIcons.length];
		targetY = new float[menuIcons.length];
		alpha = new float[menuIcons.length];
		curAlpha = new float[menuIcons.length];
		angle = 0;
		targetAngle = 0;

		instX = new ArrayList<Integer>();
		instY = new ArrayList<Integer>();
		instBitmap = new ArrayList<Integer>();
	}

	/**
	 * Builds the URL from the TrailMap string resource with a type parameter and queues request id
	 * 1; the reply arrives at connectionSucceeded or connectionFailed on this object.
	 */
	private void doRequest(int type) {
		Hashtable ht = new Hashtable();
		ht.put("type", type + "");

		String url = URLEngine.parseURL(context.getResources().getString(R.string.TrailMap), ht);

		ConnectionRequest req = new ConnectionRequest(1, url, this);
		ServerRequestSolver.singleton().request(req);
	}

	/**
	 * Tiles are named row first, then column; for example x=3, y=1 gives
	 * "TrailMap_Thyon_4x_1_3.jpg".
	 */
	private static final String getTileName(int x, int y) {
		StringBuffer b = new StringBuffer("TrailMap_Thyon_4x_");
		b.append(y).append("_");
		b.append(x).append(".jpg");
		return b.toString();
	}

	private boolean iconClicked(int index, float x, float y) {
		Bitmap bm;
		synchronized (bitmaps) {
			bm = bitmaps.get("" + menuIcons[index]);
		}
		if (bm == null) {
			return false;
		}
		// Hit box centred on the icon position; a 64 × 64 icon at (540, 1800) accepts x from 508
		// to 572 and y from 1768 to 1832.
		if (x >= (iconPositionX[index] - bm.getWidth() / 2) && x <= (iconPositionX[index] + bm.getWidth() / 2) && y >= (iconPositionY[index] - bm.getHeight() / 2)
				&& y <= (iconPositionY[index] + bm.getHeight() / 2)) {
			return true;
		}
		return false;
	}

	private void loadTile(String name) {
		try {
			InputStream iS = this.assetManager.open(name);
			// A stream that cannot be decoded yields null and is not cached, so the next frame
			// that needs the tile tries to load it again.
			Bitmap b = BitmapFactory.decodeStream(iS);
			iS.close();
			if (b != null) {
				this.tileByName.put(name, b);
			}
		} catch (Exception e) {
			Log.e(TAG, "CAN'T LOAD TILE NAME " + name, e);
		}
	}

	private void toggleIconAnimation() {
		// inicia animação
		float radius = lastScreenWidth / 5;
		if (iconAnimStatus == ICON_ANIM_UNKNOWN) {
			return;
		}
		// IDLE or IN switches to OUT (open, spinning to 720°); OUT switches back to IN (collapse
		// to the centre, angle back to 0).
		if (iconAnimStatus == ICON_ANIM_IDLE || iconAnimStatus == ICON_ANIM_IN) {
			iconAnimStatus = ICON_ANIM_OUT;
			this.targetAngle = 720;
		} else {
			iconAnimStatus = ICON_ANIM_IN;
			this.targetAngle = 0;
		}
		float a = 0;

		// Items 1..6 are spread over a half circle in steps of PI/(7-2) = 36°; cx - px puts a=0 to
		// the left of the centre and a=PI to the right, and cy - py places them above it.
		for (int i = 1; i < targetX.length; i++) {
			Bitmap bm;
			synchronized (bitmaps) {
				bm = bitmaps.get("" + menuIcons[i]);
			}

			float cx = lastScreenWidth / 2.0f;
			// Matches the centre row drawMap gives the central button: the bottom edge minus half
			// the icon height minus a tenth of it.
			float cy = lastScreenHeight - bm.getHeight() / 2.0f - bm.getHeight() / 10.0f;

			float px = (float) (radius * Math.cos(a));
			float py = (float) (radius * Math.sin(a));

			if (i == 0) {
				// central
				targetX[i] = cx;
				targetY[i] = cy;
			} else {
				switch (iconAnimStatus) {
				case ICON_ANIM_OUT:
					alpha[i] = 1.0f;
					curAlpha[i] = 1.0f;
					targetX[i] = cx - px;
					targetY[i] = cy - py;
					break;
				case ICON_ANIM_IN:
					alpha[i] = 1.0f;
					curAlpha[i] = 1.0f;
					targetX[i] = cx;
					targetY[i] = cy;
					break;
				}
				a += (Math.PI) / (targetX.length - 2);
			}
		}
	}

	@Override
	public void connectionFailed(ConnectionResponse response) {
	}

	@Override
	public void connectionSucceeded(ConnectionResponse response) {
		Log.d("MapViewer", "connection succeeded: " + response.getTextData());
		try {
			String s = response.getTextData();
			JSONObject obj = new JSONObject(s);
			synchronized (instBitmap) {
				instX.clear();
				instY.clear();
				instBitmap.clear();
				int i = 0;
				// Items are keyed "0", "1", …; reading stops at the first missing key.
				while (obj.has("" + i)) {
					JSONObject item = obj.getJSONObject("" + i);
					try {
						int x = item.getInt("x");
						int y = item.getInt("y");
						int typeGroup = item.getInt("type_group");
						// For example type_group 1 with status "closed" gives index 5, the red
						// trail pin; any other status keeps the base index 3.
						int index = typeGroup * 3;
						if (typeGroup == 0 || typeGroup == 1) {
							// lifts and trails has two statuses
							String status = item.getString("status");
							if ("open".equals(status)) {
								index += 1;
							} else if ("closed".equals(status)) {
								index += 2;
							}
						}
						// A position of (0, 0) is treated as having no location and is not added.
						if (x != 0 || y != 0) {
							instX.add(x);
							instY.add(y);
							instBitmap.add(imagesPerType[index]);
						}
					} catch (Exception e) {
						// A bad item is logged and skipped, and parsing goes on with the next key.
						Log.e(TAG, "Can't parse index " + i, e);
					}
					i++;
				}
			}
		} catch (Exception e) {
			// A body that is not valid JSON fails in the JSONObject constructor, before the lists
			// are cleared, so the previous pins stay.
			Log.e(TAG, "Exception parsing installations ", e);
			// parsing failed, assume connection failed
			connectionFailed(response);
		}
	}

	protected void drawMap(Canvas c) {
		// The size is recorded for the scroll bounds in the gesture handlers and for the menu
		// layout.
		lastScreenWidth = c.getWidth();
		lastScreenHeight = c.getHeight();
		c.drawRect(0, 0, c.getWidth(), c.getHeight(), backgroundPaint);
		// While a fling is running, the scroller's position replaces the offset that onScroll last
		// set.
		if (scroller.computeScrollOffset()) {
			mx = scroller.getCurrX();
			my = scroller.getCurrY();
		}

		// draw tiles
		float sf = scaleFactor;
		float tileSizeWidth = TILE_WIDTH * sf;
		float tileSizeHeight = TILE_HEIGHT * sf;

		int maxTilesWidth = MapSurface.MAX_TILES_WIDTH[MapSurface.MAX_TILES_WIDTH.length - 1];
		int maxTilesHeight = MapSurface.MAX_TILES_HEIGHT[MapSurface.MAX_TILES_HEIGHT.length - 1];

		float trueX = mx * scaleFactor;
		float trueY = my * scaleFactor;

		// Tiles needed to cover the screen, plus one for partial tiles; at width 1080 and scale 1:
		// 1080/256 = 4, so 5, and mx 600 gives mod_x 2, so columns 2..7 are drawn. An end of 14 or
		// more is capped at 13.
		int nTilesWidth = (int) (c.getWidth() / tileSizeWidth) + 1;
		int nTilesHeight = (int) (c.getHeight() / tileSizeHeight) + 1;
		int mod_x = (int) (trueX / tileSizeWidth);
		int mod_y = (int) (trueY / tileSizeHeight);

		int actual_nTiles_x = mod_x + nTilesWidth;
		int actual_nTiles_y = mod_y + nTilesHeight;
		actual_nTiles_x = actual_nTiles_x >= maxTilesWidth ? maxTilesWidth - 1 : actual_nTiles_x;
		actual_nTiles_y = actual_nTiles_y >= maxTilesHeight ? maxTilesHeight - 1 : actual_nTiles_y;

		// offset inside the first visible tile
		float trueXRelative = trueX % tileSizeWidth;
		float trueYRelative = trueY % tileSizeHeight;

		// first, check negative tile positions
		if (mod_y < 0) {
			mod_y = 0;
		}
		if (mod_x < 0) {
			mod_x = 0;
		}
		// if map is smaller than screen, drop negative offsets
		if (maxTilesWidth * TILE_WIDTH * scaleFactor < c.getWidth()) {
			// negative mx
			if (trueXRelative < 0) {
				trueXRelative = 0;
			}
		}
		if (maxTilesHeight * TILE_HEIGHT * scaleFactor < c.getHeight()) {
			// negative my
			if (trueYRelative < 0) {
				trueYRelative = 0;
			}
		}

		// draw each tile
		for (int i = mod_y; i <= actual_nTiles_y; i++) {
			for (int j = mod_x; j <= actual_nTiles_x; j++) {
				// translate positions according to mod positions
				float posX = -trueXRelative + (j - mod_x) * tileSizeWidth;
				float posY = -trueYRelative + (i - mod_y) * tileSizeHeight;
				drawTile(c, posX, posY, j, i, tileSizeWidth, tileSizeHeight, sf);
			}
		}

		synchronized (instBitmap) {
			for (int i = 0; i < instBitmap.size(); i++) {
				// A missing pin bitmap is decoded this frame and drawn from the next one.
				// Coordinates are multiplied by 4 into unscaled map pixels, then scaled and
				// shifted; for example x=200 at scale 1 with mx=600 lands at 800 - 600 = 200.
				Bitmap b = bitmaps.get("pin_" + instBitmap.get(i));
				if (b == null) {
					try {
						synchronized (bitmaps) {
							bitmaps.put("pin_" + instBitmap.get(i),
									BitmapFactory.decodeResource(context.getResources(), instBitmap.get(i)));
						}
					} catch (Exception e) {
						Log.e(TAG, "Can't load icon: " + instBitmap.get(i), e);
					}
				} else {
					c.drawBitmap(b, instX.get(i) * scaleFactor * 4 - trueX, instY.get(i) * scaleFactor * 4 - trueY, this.tilePaint);
				}
			}
		}

		// The first frame stacks every icon at the central button's position and makes it opaque.
		if (iconAnimStatus == ICON_ANIM_UNKNOWN) {
			for (int i = 0; i < iconPositionX.length; i++) {
				Bitmap b = bitmaps.get("" + menuIcons[i]);
				if (b != null) {
					iconPositionX[i] = c.getWidth() / 2;
					iconPositionY[i] = c.getHeight() - b.getHeight() / 2 - b.getHeight() / 10;
					targetX[i] = iconPositionX[i];
					targetY[i] = iconPositionY[i];
				}
				alpha[i] = 1.0f;
				curAlpha[i] = 1.0f;
			}
			iconAnimStatus = ICON_ANIM_IDLE;
		}

		// Each frame closes a quarter of the remaining gap, so the angle goes 0 → 180 → 315 → …
		// toward 720.
		angle += (targetAngle - angle) / 4.0f;
		android.graphics.Matrix m = new android.graphics.Matrix();
		for (int i = 0; i < menuIcons.length; i++) {
			Bitmap b = bitmaps.get("" + menuIcons[i]);
			if (b == null) {
				continue;
			}
			iconPositionX[i] += (targetX[i] - iconPositionX[i]) / 4.0f;
			iconPositionY[i] += (targetY[i] - iconPositionY[i]) / 4.0f;
			// A tapped icon has target alpha 0 and fades by a sixth of the gap per frame; below
			// 0.1 it jumps back to the centre and becomes opaque again.
			curAlpha[i] += (alpha[i] - curAlpha[i]) / 6.0f;
			if (curAlpha[i] < 0.1f) {
				iconPositionX[i] = iconPositionX[0];
				iconPositionY[i] = iconPositionY[0];
				targetX[i] = iconPositionX[0];
				targetY[i] = iconPositionY[0];
				curAlpha[i] = 1.0f;
				alpha[i] = 1.0f;
			}
			float x = iconPositionX[i] - b.getWidth() / 2;
			float y = iconPositionY[i] - b.getHeight() / 2;

			m.reset();

			// Opaque icons spin with the menu angle; fading icons instead grow to 1 + (1 - alpha),
			// almost 1.9× at the end, while their alpha drops.
			if (alpha[i] == 1.0f) {
				m.postRotate(angle, b.getWidth() / 2, b.getHeight() / 2);
			} else {
				float scale = 1.0f + (1.0f - curAlpha[i]);
				m.postScale(scale, scale, b.getWidth() / 2, b.getHeight() / 2);
				tilePaint.setAlpha((int) (255.0f * curAlpha[i]));
			}
			m.postTranslate(x, y);
			c.drawBitmap(b, m, this.tilePaint);

			// The paint is shared with tiles and pins, so its alpha is reset after each icon.
			tilePaint.setAlpha(255);
		}

		// The central button is drawn last, without rotation, so it sits on top of the collapsed
		// items under it.
		Bitmap b = bitmaps.get("" + menuIcons[0]);
		if (b != null) {
			c.drawBitmap(b, (c.getWidth() - b.getWidth()) / 2, c.getHeight() - b.getHeight() - b.getHeight() / 10, this.tilePaint);
		}

	}

	/**
	 * A tile not yet cached is loaded on the drawing thread, and only its outline is drawn this
	 * frame.
	 */
	protected void drawTile(Canvas c, float posX, float posY, int x, int y, float sizeWidth, float sizeHeight,
			float scaleFactor) {
		String tileName = getTileName(x, y);
		Bitmap bmp = this.tileByName.get(tileName);
		if (bmp == null) {
			loadTile(tileName);
			c.drawRect(posX, posY, posX + sizeWidth, posY + sizeHeight, this.tilePaint);
		} else {
			Matrix m = new Matrix();
			m.postScale(scaleFactor, scaleFactor);
			m.postTranslate(posX, posY);
			c.drawBitmap(bmp, m, this.tilePaint);
		}
	}

	// gesture override methods
	@Override
	public boolean onDown(MotionEvent arg0) {
		// resets scroller
		this.scroller.forceFinished(true);
		// Returning true keeps the detector sending the rest of the gesture; forceFinished stops a
		// running fling when the finger touches down.
		return true;
	}

	/**
	 * Velocities are negated because content follows the finger, while mx/my move the opposite way
	 * to it.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Limits are in unscaled map pixels; a 1080-pixel-wide screen at scale 1 can scroll up to
		// 3584 - 1080 = 2504.
		scroller.fling((int) (mx), (int) (my), -(int) (velocityX), -(int) (velocityY), 0, (int) ((MAX_TILES_WIDTH[MAX_TILES_WIDTH.length - 1]) * TILE_WIDTH
				- lastScreenWidth / scaleFactor), 0, (int) ((MAX_TILES_HEIGHT[MAX_TILES_HEIGHT.length - 1]) * TILE_HEIGHT - lastScreenHeight / scaleFactor));
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Finger distance is divided by the scale, so at 1.5 a 3-pixel drag moves 2 map pixels;
		// the result is then clamped to 0..map size - screen/scale.
		mx += distanceX / scaleFactor;
		my += distanceY / scaleFactor;
		if (mx < 0) {
			mx = 0;
		}
		if (my < 0) {
			my = 0;
		}
		if (mx > (MAX_TILES_WIDTH[MAX_TILES_WIDTH.length - 1]) * TILE_WIDTH - lastScreenWidth / scaleFactor) {
			mx = (MAX_TILES_WIDTH[MAX_TILES_WIDTH.length - 1]) * TILE_WIDTH - lastScreenWidth / scaleFactor;
		}
		if (my > (MAX_TILES_HEIGHT[MAX_TILES_HEIGHT.length - 1]) * TILE_HEIGHT - lastScreenHeight / scaleFactor) {
			my = (MAX_TILES_HEIGHT[MAX_TILES_HEIGHT.length - 1]) * TILE_HEIGHT - lastScreenHeight / scaleFactor;
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		// A tap on the central button toggles the menu. Otherwise the first item hit sends its
		// request and collapses the menu, and then its target is pinned to its current spot with
		// alpha 0 so that it fades in place rather than sliding back.
		if (this.iconClicked(0, x, y)) {
			this.toggleIconAnimation();
		} else {
			boolean clicked = false;
			for (int i = 1; i < menuIcons.length && !clicked; i++) {
				clicked = this.iconClicked(i, x, y);
				if (clicked) {
					// icon clicked
					doRequest(queryId[i]);
					this.toggleIconAnimation();
					targetX[i] = iconPositionX[i];
					targetY[i] = iconPositionY[i];
					alpha[i] = 0.0f;
				}
			}
		}
		return false;
	}

	// end gesture override methods

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event; the result returned is the gesture detector's.
		this.scaleGestureDetector.onTouchEvent(event);
		return this.gestureDetector.onTouchEvent(event);
	}

	// callback events
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// surfaceDestroyed nulls the finished thread, so a new MapUpdater is built each time,
		// since a Thread cannot be started twice.
		if (this.updater == null) {
			updater = new MapUpdater();
		}
		updater.setRunning(true);
		updater.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the loop and waits until the thread has ended, retrying the join after an
		// interruption.
		updater.setRunning(false);
		boolean retry = true;
		while (retry) {
			try {
				updater.join();
				retry = false;
			} catch (Exception e) {
				// ignore
			}
		}
		updater = null;
	}
}
