/*
 * Adapts a RawFrameListener to the FocusListener interface, so a raw-frame callback can be
 * registered where focus events are delivered. Each focus event is forwarded as the frame's data,
 * width and height, together with the FrameData it came with.
 */
package com.belritra.engine;

import com.belritra.camera.frame.CameraSettings;
import com.belritra.camera.frame.FrameSource;
import com.belritra.picker.FrameData;
import com.belritra.picker.RawFrameListener;

public class FocusCallbacks {
  public static class FocusCallbackAdapter implements FocusListener {
    private RawFrameListener target;

    /**
     * A null listener gives a null adapter, so a missing callback stays missing instead of being
     * wrapped.
     */
    public static FocusCallbackAdapter wrap(RawFrameListener listener) {
      return listener == null ? null : new FocusCallbackAdapter(listener);
    }

    private FocusCallbackAdapter(RawFrameListener target) {
      this.target = target;
    }

    @Override public void onFocusEvent(FrameSource frame, CameraSettings frameSettings, FrameData data) {
      FrameSource.FrameData frameData = frame.getFrameData();
      // A frame without data is forwarded with null data instead of failing, while width and
      // height are still read from the frame.
      this.target.onRawFrame(frameData !=  null ? frameData.data : null, frame.getWidth(), frame.getHeight(), data);
    }

    RawFrameListener getTarget() {
      return target;
    }

    /**
     * Two adapters are equal when their targets are equal, so wrapping the same listener twice
     * yields equal objects. hashCode delegates to the target to stay consistent with this.
     */
    @Override public boolean equals(Object other) {
      if (!(other instanceof FocusCallbackAdapter)) return false;
      FocusCallbackAdapter otherWrapper = (FocusCallbackAdapter) other;
      return target.equals(otherWrapper.getTarget());
    }

    @Override public int hashCode() {
      return target.hashCode();
    }
  }
}
