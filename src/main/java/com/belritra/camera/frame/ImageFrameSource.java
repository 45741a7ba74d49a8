package com.belritra.camera.frame;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.Image;

import com.belritra.recognition.FrameBuffer;
import com.belritra.recognition.Native;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Image FrameSource implementation that copies a YUV420 Image into a single byte array. The Y plane is copied
 * from its buffer directly, the UV planes are copied with Native.
 */
@TargetApi(19)
public class ImageFrameSource implements FrameSource {

    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private FrameSource.FrameData frameData;
    private ColorFormat format = ColorFormat.YCbCr_420;

    public ImageFrameSource() {
        frameData = new FrameSource.FrameData();
        frameData.frame = new FrameBuffer();
    }

    /**
     * Copies the image into frameData as the Y plane followed by the chroma bytes. Throws
     * IllegalArgumentException for any format other than YUV_420_888.
     */
    public void loadImage(Image frame) {
        // We (currently) only support YUV420 images
        if (frame.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("only YUV420 images are supported");
        }

        // Full-resolution Y plus quarter-resolution U and V: 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        int dataSize = frame.getWidth() * frame.getHeight() * 3 / 2;

        // realloc on dimension change
        if (frame.getWidth() != frameData.frame.getWidth() || frame.getHeight() != frameData.frame.getHeight()) {
            // The array is reused while width and height match the previous frame, so its contents
            // are overwritten in place.
            this.frameData.data = new byte[dataSize];
        }

        // set frame width, height, format and size
        this.frameData.frame.setWidth(frame.getWidth());
        this.frameData.frame.setHeight(frame.getHeight());
        frameData.frame.setFormat(FrameBuffer.FORMAT_YUV420);
        frameData.frame.setDataLength(dataSize);

        // copy Y plane
        Image.Plane[] planes = frame.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        int uvStart = frame.getWidth() * frame.getHeight();
        // Rows are packed only when the stride equals the width. Otherwise each row is copied
        // separately to skip the padding at its end.
        if (frame.getWidth() == planes[0].getRowStride()) {
            yBuffer.get(frameData.data, 0, frame.getWidth() * frame.getHeight());
        } else {
            for (int i = 0; i < frame.getHeight(); i++) {
                yBuffer.position(planes[0].getRowStride() * i);
                yBuffer.get(frameData.data, frame.getWidth() * i, frame.getWidth());
            }
        }

        // copy the two chroma planes after the Y plane
        for (int plane = 1; plane < 3; plane++) {
            // Chroma starts right after the Y plane. Plane 1 writes from uvStart and plane 2 from
            // uvStart + 1, each at half width and half height.
            Native.sc_copy_direct_uv_buffer_plane(planes[plane].getBuffer(), frameData.data,
                uvStart + plane - 1, frame.getWidth() / 2, planes[plane].getPixelStride(),
                planes[plane].getRowStride(), frame.getHeight() / 2);
        }

        // The source is marked loaded only after both copies have finished.
        loaded.set(true);
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    @Override
    public int getWidth() {
        return frameData.frame.getWidth();
    }

    @Override
    public int getHeight() {
        return frameData.frame.getHeight();
    }

    @Override
    public FrameSource.FrameData getFrameData() {
        return frameData;
    }

    @Override
    public void stop() {
        // Only clears the flag; the buffer and dimensions are kept for the next load.
        loaded.compareAndSet(true, false);
    }

}
