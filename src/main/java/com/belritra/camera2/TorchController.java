/*
 * Switches the torch through AdjusterTask scheduling: setTorch stores the wanted state and calls
 * schedule(), and execute submits a request that sets FLASH_MODE to torch or off.
 */
package com.belritra.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TorchController extends AdjusterTask {

    /**
     * Written by setTorch and read later, when the submitted configurer runs.
     */
    volatile boolean torchOn = false;

    @Override
    protected void execute(CameraController camera) {
        camera.submitRequest(new CameraController.RequestConfigurer() {
            @Override
            public void configure(CaptureRequest.Builder builder) {
                int flashMode = torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
                builder.set(CaptureRequest.FLASH_MODE, flashMode);
            }
        });
    }

    void setTorch(boolean torch) {
        torchOn = torch;
        schedule();
    }
}
