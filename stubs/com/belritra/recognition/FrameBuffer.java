// Stand-in for the native recognition library's frame description: size and plane layout of a camera frame.
package com.belritra.recognition;

public class FrameBuffer {
    public static final int FORMAT = 1;          // NV21: Y plane, then interleaved VU
    public static final int FORMAT_YUV420 = 2;   // Y plane, then interleaved UV
    private int format = FORMAT, width, height, yRowStride, yOffset, uvRowStride, uvOffset, length;

    public void setFormat(int format) { this.format = format; }
    public int getFormat() { return format; }
    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }
    public void setHeight(int height) { this.height = height; }
    public int getHeight() { return height; }
    public void setYRowStride(int stride) { yRowStride = stride; }
    public int getYRowStride() { return yRowStride > 0 ? yRowStride : width; }
    public void setYPlaneOffset(int offset) { yOffset = offset; }
    public int getYPlaneOffset() { return yOffset; }
    public void setUvRowStride(int stride) { uvRowStride = stride; }
    public void setUvPlaneOffset(int offset) { uvOffset = offset; }
    public void setDataLength(int length) { this.length = length; }
    public int getDataLength() { return length; }
}
