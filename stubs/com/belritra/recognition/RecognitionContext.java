// Stand-in for the native recognition context: owns the frame processors and hands each frame to them (decoding is ZXing's).
package com.belritra.recognition;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RecognitionContext {
    private static String libraryName;
    final long handle;
    final String appKey, deviceId;
    String deviceName;
    int deviceOrientation, cameraFacing;
    float latitude = Float.NaN, longitude = Float.NaN;
    final List<FrameProcessor> processors = new ArrayList<>();

    /** Nothing to load: the decoding is plain Java. The name is kept for reference. */
    public static void init(String name) {
        libraryName = name;
    }

    public static RecognitionContext create(Context context, String appKey, String deviceId) {
        return new RecognitionContext(appKey, deviceId);
    }

    private RecognitionContext(String appKey, String deviceId) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        handle = Native.put(this);
    }

    public long nativeHandle() {
        return handle;
    }

    public void process(FrameBuffer frame, byte[] data) throws RecognitionException {
        if (frame == null || data == null) throw new RecognitionException("no frame");
        if (frame.getWidth() <= 0 || frame.getHeight() <= 0
                || data.length < frame.getYPlaneOffset() + frame.getYRowStride() * (frame.getHeight() - 1) + frame.getWidth())
            throw new RecognitionException("frame size does not match its data");
        for (FrameProcessor p : processors) p.process(frame, data);
    }

    /** Drops what the processors track. */
    public void flush() {
        for (FrameProcessor p : processors) p.results.clear();
    }

    public void stop() {
        flush();
    }

    public void setLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
