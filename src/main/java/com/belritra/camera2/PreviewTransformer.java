/*
 * Computes a TextureView transform that rotates the camera preview for the display and scales it
 * to cover the view. It maps the view rectangle onto a buffer rectangle centred in the view,
 * rotates by the requested degrees corrected for sensor orientation, and scales by the larger of
 * the two view-to-buffer ratios. The matrix is applied through view.post.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

import com.belritra.camera2.Camera2Controller;
import com.belritra.sdk.display.DisplayUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PreviewTransformer {

    // the width and height were inverted already
    public static void configureTransform(final TextureView view, int viewDegrees, Context context, CameraController camera) {
        final int previewHeight = camera.getResolution().height;
        final int previewWidth = camera.getResolution().width;

        int rotation = DisplayUtils.getRotation(context);
        // The buffer dimensions are swapped for 90 and 270 degree display rotations.
        int width = previewHeight;
        int height = previewWidth;
        if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
            width = previewWidth;
            height = previewHeight;
        }
        RectF bufferRect = new RectF(0, 0, width, height);
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

        final Matrix matrix = new Matrix();
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

        // Back cameras subtract the sensor orientation and front cameras add it.
        int cameraOffset = -camera.getSensorOrientation();
        if (camera.isFrontFacing()) {
            cameraOffset = -cameraOffset;
        }
        viewDegrees += cameraOffset;

        viewDegrees = Camera2Controller.normalizeAngle(viewDegrees);

        matrix.postRotate(viewDegrees, centerX, centerY);

        // For rotations that are multiples of 180, the dimensions are swapped again before
        // scaling; taking the larger ratio makes the preview fill the view on both axes.
        if (viewDegrees % 180 == 0) {
            int temp = width;
            width = height;
            height = temp;
        }

        float scale = Math.max(viewHeight / (float)width, viewWidth / (float)height);
        matrix.postScale(scale, scale, centerX, centerY);
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setTransform(matrix);
            }
        });
    }
}
