/*
 * Shows the camera preview in a SurfaceView and forwards the surface lifecycle to a
 * PreviewListener: creation reports the view's current size, a change reports the new size, and
 * destruction calls onCameraReady. setPreviewCamera points the camera's output at the view's
 * holder; unlike TexturePreview, it does not start the preview.
 */
package com.belritra.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class SurfacePreview implements CameraPreview {
    SurfaceView surfaceView;
    PreviewListener listener;

    SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The creation callback carries no dimensions, so the view's own size is reported.
            listener.onSurfaceChanged(SurfacePreview.this, surfaceView.getWidth(), surfaceView.getHeight());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                int height) {
            listener.onSizeChanged(SurfacePreview.this, width, height);
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            listener.onCameraReady(SurfacePreview.this);
        }
    };
    
    public SurfacePreview(Context context, PreviewListener listener) {
        this.surfaceView = new SurfaceView(context);
        this.listener = listener;
        // Older Android versions need the push-buffer type for camera preview surfaces; newer ones
        // set it automatically.
        this.surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.surfaceView.getHolder().addCallback(this.callback);
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void setPreviewCamera(Camera camera) throws IOException {
        camera.setPreviewDisplay(surfaceView.getHolder());
    }

}
