package com.belritra.picker;

/**
 * A listener that allows to access the raw frame buffer.
 */
public interface RawFrameListener {

    /**
     * Access to the raw frame.
     *
     * @param data
     *            The buffer that contains the frame.
     * @param offset
     *            The offset within the buffer to start reading at.
     * @param length
     *            The length of the frame contained in the buffer.
     * @param frame
     *            The frame data for the frame.
     */
    public void onRawFrame(byte[] data, int offset, int length, FrameData frame);
}
