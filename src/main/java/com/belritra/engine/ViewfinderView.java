/*
 * Abstract scan overlay whose subclasses implement tap-to-focus, pinch-to-zoom and viewfinder
 * activation toggles, and placement of the viewfinder center.
 */
package com.belritra.engine;

import android.content.Context;
import android.graphics.PointF;

import com.belritra.picker.ScanOverlayView;

public abstract class ViewfinderView extends ScanOverlayView {
  public ViewfinderView(Context context) {
    super(context);
  }

  public abstract void setAutoFocusOnTapEnabled(boolean enabled);

  public abstract void setPinchToZoomEnabled(boolean enabled);

  public abstract void setViewfinderCenter(PointF point);

  public abstract void setViewFinderActive(boolean active);

}
