/*
 * Holds a native focus options object that is filled in through these setters and then passed to
 * the FocusStateMachine constructor, which reads its handle.
 */
package com.belritra.engine;

import com.belritra.recognition.Native;
import com.belritra.recognition.NativeObject;

class FocusOptions extends NativeObject {

  /**
   * Range constants read from the native library at class load. FocusStateMachine maps near to
   * macro focus and far to infinity focus.
   */
  public static final int rangeNear;
  public static final int rangeFar;
  public static final int rangeFull;

  static {
    rangeNear = Native.SC_FOCUS_RANGE_NEAR_get();
    rangeFar = Native.SC_FOCUS_RANGE_FAR_get();
    rangeFull = Native.SC_FOCUS_RANGE_FULL_get();
  }

  FocusOptions() {
    super(Native.new_ScFocusOptions());
  }

  /**
   * Booleans cross into native code as 1 or 0.
   */
  void setFocusAtPoint(boolean isSupported) {
    Native.ScFocusOptions_focus_at_point_set(handle, isSupported ? 1 : 0);
  }

  void setRequiresInitialManualFocus(boolean forced) {
    Native.ScFocusOptions_requires_initial_manual_focus_set(handle, forced ? 1 : 0);
  }

  void setSupportedFocusModes(int supportedModes) {
    Native.ScFocusOptions_supported_focus_modes_set(handle, supportedModes);
  }

  @Override protected void release(long nativeHandle) {
    Native.delete_ScFocusOptions(nativeHandle);
  }

  public void setAutoFocusTriggerInterval(float interval) {
    Native.ScFocusOptions_auto_focus_trigger_interval_set(handle, interval);
  }
}
