/*
 * Drives the torch button's look from three inputs: the camera's torch value, a visibility switch
 * and explicit on/off calls. Each setter stores its input and then calls updateState. updateState
 * recomputes visibility, the content description, the "on"/"off" image state and, when there is no
 * image, the background tint, so the order of calls does not change the result.
 */
package com.belritra.picker.scan.overlay.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The torch button (top left). Torch availability is the camera's torch value: 0 no torch, 1 off,
 * 2 on. It shows only while a torch is available and the torch is enabled.
 */
@SuppressLint("ViewConstructor")
public class TorchButton extends OverlayButton {

    private boolean visibleIfAvailable = true;
    private int availability = 0;
    private boolean on = false;
    private String descriptionOn = "Torch on";
    private String descriptionOff = "Torch off";

    public TorchButton(Context context, boolean tablet) {
        super(context, tablet, false);
        updateState();
    }

    @Override
    String getLabel() {
        return on ? "Torch on" : "Torch";
    }

    public void setTorchAvailability(int availability) {
        this.availability = availability;
        // A value of 0 keeps the last on flag, while 1 or 2 overwrite it, so
        // setTorchAvailability(2) shows the button lit and 1 shows it off.
        if (availability != 0) {
            on = availability == 2;
        }
        updateState();
    }

    public void setVisibleIfTorchAvailable(boolean visible) {
        visibleIfAvailable = visible;
        updateState();
    }

    public void turnOn() {
        on = true;
        updateState();
    }

    public void turnOff() {
        on = false;
        updateState();
    }

    public void setContentDescriptionWhenOn(String description) {
        descriptionOn = description;
        updateState();
    }

    public void setContentDescriptionWhenOff(String description) {
        descriptionOff = description;
        updateState();
    }

    private void updateState() {
        setVisibility(visibleIfAvailable && availability != 0 ? View.VISIBLE : View.GONE);
        setContentDescription(on ? descriptionOn : descriptionOff);
        showState(on ? "on" : "off");
        // The tint replaces a missing image: amber when on, translucent black when off.
        if (getDrawable() == null) {
            setBackgroundColor(on ? Color.argb(160, 255, 200, 0) : Color.argb(120, 0, 0, 0));
        }
    }
}
