package com.belritra.picker.scan.overlay.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

/**
 * The camera switch button (top right). Its visibility setting is read by the overlay: 0 never,
 * 1 only with the tablet preview, 2 always.
 */
@SuppressLint("ViewConstructor")
public class CameraSwitchButton extends OverlayButton {

    private int visibilitySetting = 0;
    private int facing = 0;
    private String descriptionBack = "Switch to front camera";
    private String descriptionFront = "Switch to back camera";

    public CameraSwitchButton(Context context, boolean tablet) {
        super(context, tablet, true);
        setBackgroundColor(Color.argb(120, 0, 0, 0));
        setCameraFacingDirection(0);
    }

    @Override
    String getLabel() {
        return "Switch";
    }

    public int getVisibilityIfTorchAvailable() {
        return visibilitySetting;
    }

    public void setVisibilityIfTorchAvailable(int visibility) {
        visibilitySetting = visibility;
    }

    /** 1 the front camera is in use, otherwise the back one. */
    public void setCameraFacingDirection(int facing) {
        this.facing = facing;
        setContentDescription(facing == 1 ? descriptionFront : descriptionBack);
        showState(facing == 1 ? "front" : "back");
    }

    public void setContentDescriptionWhenBack(String description) {
        descriptionBack = description;
        setCameraFacingDirection(facing);
    }

    public void setContentDescriptionWhenFront(String description) {
        descriptionFront = description;
        setCameraFacingDirection(facing);
    }
}
