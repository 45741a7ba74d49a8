// Stand-in for the native frame processor: decodes the luminance of each camera frame with ZXing core, within the scan area, for the enabled symbologies, and light-on-dark codes too when the settings turn inverse recognition on.
package com.belritra.recognition;

import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class FrameProcessor {
    public static final int ORIENTATION_UNKNOWN = 0, ORIENTATION_PORTRAIT = 1, ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2,
            ORIENTATION_LANDSCAPE_RIGHT = 3, ORIENTATION_LANDSCAPE_LEFT = 4, ORIENTATION_PORTRAIT_REFLECTED = 5,
            ORIENTATION_LANDSCAPE_REFLECTED = 6;

    private final long handle;
    private FrameSettings settings;
    final List<BarcodeResult> results = new ArrayList<>();

    private FrameProcessor(FrameSettings settings) {
        this.settings = settings.copy();
        handle = Native.put(this);
    }

    public static FrameProcessor create(RecognitionContext context, FrameSettings settings) {
        FrameProcessor p = new FrameProcessor(settings);
        context.processors.add(p);
        return p;
    }

    public void applySettings(FrameSettings settings) {
        this.settings = settings.copy();
    }

    public long getNativeHandle() {
        return handle;
    }

    void process(FrameBuffer frame, byte[] data) {
        results.clear();
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int bit = 1; bit != 0 && bit <= BarcodeResult.SYMBOLOGY_RM4SCC; bit <<= 1) {
            BarcodeFormat f = BarcodeResult.toFormat(bit);
            if (f != null && settings.isSymbologyEnabled(bit)) formats.add(f);
        }
        if (settings.isSymbologyEnabled(BarcodeResult.SYMBOLOGY_TWO_DIGIT_ADD_ON)
                || settings.isSymbologyEnabled(BarcodeResult.SYMBOLOGY_FIVE_DIGIT_ADD_ON)) formats.add(BarcodeFormat.UPC_EAN_EXTENSION);
        if (formats.isEmpty()) return;

        int w = frame.getWidth(), h = frame.getHeight();
        RectF a = settings.restrictedArea;
        int left = clamp(Math.round(Math.min(a.left, a.right) * w), w), top = clamp(Math.round(Math.min(a.top, a.bottom) * h), h);
        int right = clamp(Math.round(Math.max(a.left, a.right) * w), w), bottom = clamp(Math.round(Math.max(a.top, a.bottom) * h), h);
        if (right - left < 8 || bottom - top < 8) { left = 0; top = 0; right = w; bottom = h; }
        int stride = frame.getYRowStride(), rows = frame.getYPlaneOffset() / stride + h;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, stride, rows, left,
                frame.getYPlaneOffset() / stride + top, right - left, bottom - top, false);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (settings.getProperty("inverse_recognition") != 0) hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        if (formats.contains(BarcodeFormat.UPC_EAN_EXTENSION)) hints.put(DecodeHintType.ALLOWED_EAN_EXTENSIONS, new int[]{2, 5});
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result[] found = settings.maxCodes > 1
                    ? new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)
                    : new Result[]{reader.decodeWithState(bitmap)};
            for (Result r : found) {
                if (results.size() >= Math.max(1, settings.maxCodes)) break;
                int symbology = BarcodeResult.toSymbology(r.getBarcodeFormat());
                if (symbology == BarcodeResult.SYMBOLOGY_UNKNOWN) continue;
                ResultPoint[] points = r.getResultPoints();
                float[] location = new float[points == null ? 0 : points.length * 2];
                for (int i = 0; points != null && i < points.length; i++) {
                    location[2 * i] = points[i].getX() + left;
                    location[2 * i + 1] = points[i].getY() + top;
                }
                String text = r.getText();
                Object id = r.getResultMetadata() == null ? null : r.getResultMetadata().get(com.google.zxing.ResultMetadataType.SYMBOLOGY_IDENTIFIER);
                boolean gs1 = "]C1".equals(id) || "]Q3".equals(id) || "]d2".equals(id);
                BarcodeResult br = new BarcodeResult(text, symbology, gs1, location);
                if (!results.contains(br)) results.add(br);
            }
        } catch (ReaderException e) {
            // nothing readable in this frame
        } finally {
            reader.reset();
        }
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }
}
