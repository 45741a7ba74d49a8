/*
 * Wraps a native focus state machine and turns each of its focus events into FocusParams for the
 * camera. Callers may set a focus point or request manual focus, then call update for each step. A
 * manual request marks only the next update's result as locked, and the flag is then cleared.
 */
package com.belritra.engine;

import android.annotation.SuppressLint;
import android.graphics.PointF;

import com.belritra.camera.FocusParams;
import com.belritra.recognition.Native;
import com.belritra.recognition.NativeObject;

class FocusStateMachine extends NativeObject {

  private boolean manualFocusPending = false;
  private PointF focusPoint = new PointF(0.5f, 0.5f);

  public FocusStateMachine(FocusOptions options) {
    super(Native.sc_focus_state_machine_new(options.getHandle()));
  }

  @Override protected void release(long nativeHandle) {
    Native.sc_focus_state_machine_release(nativeHandle);
  }

  public void setFocusPoint(float x, float y) {
    focusPoint.set(x, y);
  }

  public FocusParams update(boolean allowMacroMode) {
    long event = Native.sc_focus_state_machine_update(handle);
    FocusParams.FocusArea area = FocusEventWrapper.fromNativeEvent(event);
    int trigger = Native.ScFocusEvent_trigger_get(event);
    int range = Native.ScFocusEvent_range_get(event);

    // Every needed field has been copied out above, because the native event is freed here and
    // must not be used afterwards.
    Native.delete_ScFocusEvent(event);

    // Without a pending manual focus, use a 0.25 x 0.25 area centered on the focus point.
    if (!manualFocusPending) {
      // Example: focus point (0.5, 0.5) gives an area starting at (0.375, 0.375) with size 0.25.
      // This also replaces a null native area, so the null-area case in buildResult is reached
      // only when a manual focus is pending.
      area = new FocusParams.FocusArea(focusPoint.x - 0.25f / 2f, focusPoint.y - 0.25f / 2f, 0.25f, 0.25f);
    }

    FocusParams result = buildResult(area, range, trigger, allowMacroMode);
    // locked carries the manual request before the flag is cleared below.
    result.locked = manualFocusPending;

    manualFocusPending = false;

    return result;
  }

  /**
   * The range picks the mode first, then the trigger overrides it. No trigger forces IGNORE and
   * not ready; at-point keeps the range mode and sets ready; continuous forces CONTINUOUS and not
   * ready. Example: near range with macro allowed and an at-point trigger gives MACRO, ready. An
   * unrecognised trigger leaves the range mode with ready at its default.
   */
  @SuppressLint("InlinedApi")
  private FocusParams buildResult(FocusParams.FocusArea area, int range, int trigger, boolean allowMacroMode) {
    FocusParams cameraFocusParams = new FocusParams();

    if (area == null) {
      cameraFocusParams.mode = FocusParams.FocusMode.IGNORE;
    } else {
      cameraFocusParams.focusArea = area;
      if (allowMacroMode && range == FocusOptions.rangeNear) {
        cameraFocusParams.mode = FocusParams.FocusMode.MACRO;
      } else if (range == FocusOptions.rangeFar) {
        cameraFocusParams.mode = FocusParams.FocusMode.INFINITY;
      } else {
        cameraFocusParams.mode = FocusParams.FocusMode.AUTO;
      }

      if (trigger == FocusEventWrapper.triggerNone) {
        cameraFocusParams.ready = false;
        cameraFocusParams.mode = FocusParams.FocusMode.IGNORE;
      } else if (trigger == FocusEventWrapper.triggerAtPoint) {
        cameraFocusParams.ready = true;
      } else if (trigger == FocusEventWrapper.triggerContinuous) {
        cameraFocusParams.ready = false;
        cameraFocusParams.mode = FocusParams.FocusMode.CONTINUOUS;
      }
    }

    return cameraFocusParams;
  }

  /**
   * The flag is set before the point goes to native, so the next update keeps the native area
   * instead of the centered one.
   */
  public void manualFocusAt(float x, float y) {
    manualFocusPending = true;

    Native.sc_focus_state_machine_manual_focus_at_xy(handle, x, y);
  }

  /**
   * Both bounds are passed to the native machine unchanged.
   */
  public void setFocusRange(int lowestFocusRange, int greatesFocusRange) {
    Native.sc_focus_state_machine_set_focus_range(handle, lowestFocusRange, greatesFocusRange);
  }
}
