package com.belritra.picker;

/**
 * A listener that is informed about every frame that the scanner receives for a scan.
 */
public interface FrameListener {

    /**
     * This method is invoked when the frame is given to the scanner for recognition.
     *
     * @param data
     *            the current frame
     */
    public void onFrame(FrameData data);
}
