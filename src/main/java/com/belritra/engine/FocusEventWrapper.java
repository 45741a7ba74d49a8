/*
 * Exposes the native focus trigger constants and converts a native focus event's rectangle into a
 * FocusParams area, for use by FocusStateMachine.
 */
package com.belritra.engine;

import com.belritra.camera.FocusParams;
import com.belritra.recognition.Native;
import com.belritra.recognition.NativeObject;

class FocusEventWrapper extends NativeObject {

  /**
   * Read once from the native library when the class loads. FocusStateMachine compares each
   * event's trigger against these values.
   */
  public static final int triggerNone;
  public static final int triggerAtPoint;
  public static final int triggerContinuous;

  static {
    triggerNone = Native.SC_FOCUS_TRIGGER_NONE_get();
    triggerAtPoint = Native.SC_FOCUS_TRIGGER_AT_POINT_get();
    triggerContinuous = Native.SC_FOCUS_TRIGGER_CONTINUOUS_get();
  }

  @Override protected void release(long nativeHandle) {
    Native.delete_ScFocusEvent(handle);
  }

  /**
   * Follows the event's rectangle to its position and size. A rectangle with zero width or height
   * yields null, which buildResult turns into an ignored focus request.
   */
  static FocusParams.FocusArea fromNativeEvent(long event) {
    long rect = Native.ScFocusEvent_rect_get(event);
    long pos = Native.ScRectangleF_position_get(rect);
    float x = Native.ScPointF_x_get(pos);
    float y = Native.ScPointF_y_get(pos);
    long size = Native.ScRectangleF_size_get(rect);
    float width = Native.ScSizeF_width_get(size);
    float height = Native.ScSizeF_height_get(size);

    if (width == 0 || height == 0) {
      return null;
    }

    return new FocusParams.FocusArea(x, y, height, width);
  }

  protected FocusEventWrapper() {
    super(0L);
  }
}
