package com.belritra.engine;

import com.belritra.camera.FocusParams;

/**
 * A focus state machine that never requests focusing: every update returns a focus request
 * that is to be ignored.
 */
public class DefaultFocusStateMachine extends FocusStateMachine {

  public DefaultFocusStateMachine(FocusOptions options) {
    super(options);
  }

  @Override protected void release(long nativeHandle) {
    // The constructor allocated a native state machine too.
    super.release(nativeHandle);
  }

  /**
   * The flag is ignored; every call returns a new, not-ready IGNORE result.
   */
  @Override public FocusParams update(boolean isMarkerVisible) {
    return defaultResult();
  }

  /**
   * Builds a new instance on each call, so callers may change it without affecting later results.
   */
  public static FocusParams defaultResult() {
    new FocusParams();
    FocusParams d = new FocusParams();
    d.ready = false;
    d.mode = FocusParams.FocusMode.IGNORE;
    return d;
  }
}
