package com.belritra.camera.frame;

import com.belritra.camera.CameraManager2;
import com.belritra.recognition.FrameBuffer;

/**
 * Simple class that just wraps FrameBuffer and byte array in a FrameData.
 */
public class ByteFrameSource implements FrameSource {

    byte[] data;
    FrameBuffer frame;
    CameraManager2 sink;

    public ByteFrameSource(byte[] data, FrameBuffer frame, CameraManager2 sink) {
        this.data = data;
        this.frame = frame;
        this.sink = sink;
    }

    @Override
    public int getWidth() {
        return frame.getWidth();
    }

    @Override
    public int getHeight() {
        return frame.getHeight();
    }

    @Override
    public FrameData getFrameData() {
        // A new FrameData is made on each call, but every one shares the same array and
        // FrameBuffer.
        FrameData frameData = new FrameData();
        frameData.data = data;
        frameData.frame = frame;
        return frameData;
    }

    /**
     * After stop the array goes back to the sink, so FrameData taken from this source should not
     * be read afterwards.
     */
    @Override
    public void stop() {
        // hand the byte array back to the sink as a callback buffer
        sink.addCallbackBuffer(data);
    }
}
