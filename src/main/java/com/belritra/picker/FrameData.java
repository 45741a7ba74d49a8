package com.belritra.picker;

/**
 * Class containing all frame data.
 */
public interface FrameData {}
