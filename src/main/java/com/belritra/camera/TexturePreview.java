/*
 * Shows the camera preview in a TextureView, which needs API 14, and maps texture events onto
 * PreviewListener: availability reports the initial size, a size change the new size, and
 * destruction calls onCameraReady. setPreviewCamera binds the camera to the view's SurfaceTexture
 * and starts the preview at once.
 */
package com.belritra.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

@TargetApi(14)
public class TexturePreview implements CameraPreview {
    TextureView textureView;
    PreviewListener listener;

    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            listener.onSizeChanged(TexturePreview.this, width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Do nothing
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            listener.onCameraReady(TexturePreview.this);
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            listener.onSurfaceChanged(TexturePreview.this, width, height);
        }
    };

    public TexturePreview(Context context, PreviewListener listener) {
        this.textureView = new TextureView(context);
        this.textureView.setSurfaceTextureListener(textureListener);
        this.listener = listener;
    }

    @Override
    public View getView() {
        return this.textureView;
    }

    @Override
    public void setPreviewCamera(Camera camera) throws IOException {
        // The texture exists only after onSurfaceTextureAvailable, so this should run after that
        // event.
        camera.setPreviewTexture(this.textureView.getSurfaceTexture());
        camera.startPreview();
    }

}
