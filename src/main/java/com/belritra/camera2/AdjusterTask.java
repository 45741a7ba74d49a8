/*
 * Base for work that must run on a CameraController's camera thread once the camera is started.
 * attach binds the controller, schedule posts the task to it, and run parks the task in the
 * controller's pending tasks until isReady holds, then calls execute.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.util.Log;

import java.util.Arrays;

@TargetApi(21)
abstract class AdjusterTask implements Runnable {

    private CameraController controller;

    public final void attach(CameraController controller) {
        this.controller = controller;
    }

    protected CameraController getController() {
        return controller;
    }

    protected void schedule() {
        if (controller == null) {
            Log.e("BelritraSDK", "Camera not registered on parameter adjuster:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
        } else {
            controller.post(this);
        }
    }

    @Override
    public final void run() {
        // postTask requires the camera thread, which holds here because run is delivered through
        // the controller's post.
        if (!isReady(controller)) {
            controller.postTask(this);
        } else {
            execute(controller);
        }
    }

    protected boolean isReady(CameraController controller) {
        return controller.isStarted();
    }

    protected abstract void execute(CameraController controller);
}
