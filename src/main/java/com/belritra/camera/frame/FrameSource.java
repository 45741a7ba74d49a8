package com.belritra.camera.frame;

import com.belritra.recognition.FrameBuffer;

/**
 * Abstract interface for receiving captured frames. Supports basic color format identification and can wrap
 * FrameBuffer frames to buffer bytes.
 */
public interface FrameSource {

    /**
     * The color format for a frame. YCrCb and YCbCr are just UV-swapped versions of YUV420SP.
     */
    public enum ColorFormat {
        /**
         * Two chroma byte orders for 4:2:0 frames; UNKNOWN covers any other format.
         */
        YCrCb_420,
        YCbCr_420,
        UNKNOWN
    }

    /**
     * A class wrapping together frame buffer bytes and an associated FrameBuffer. The byte array, buffer size
     * and dimensions defined by the frame buffer should always match.
     */
    public class FrameData {
        public FrameBuffer frame;
        public byte[] data;
    }

    public int getWidth();

    public int getHeight();

    /**
     * Returns the bytes together with the FrameBuffer that gives their width, height, format and
     * size.
     */
    public FrameData getFrameData();

    /**
     * Ends use of the current frame; each implementation decides what that releases.
     */
    public void stop();

}
