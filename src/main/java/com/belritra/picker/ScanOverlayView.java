package com.belritra.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

/**
 * Base class for overlay views.
 *
 * Implementations of the class MUST make sure to implement all of the methods and behave accordingly.
 */
public abstract class ScanOverlayView extends RelativeLayout {

    /**
     * Default constructor
     *
     * @param context the passed down context
     */
    public ScanOverlayView(Context context) {
        // Only passes the context on to RelativeLayout. This base class keeps no state of its own,
        // so the camera switch, torch images and state, accessibility descriptions, beep,
        // vibration and GUI style all live in the subclass, and each abstract setter must update
        // that state itself.
        super(context);
    }

    /**
     * Sets the visibility of the switch camera button.
     *
     * @param visibility The visibility of the button.
     */
    public abstract void setCameraSwitchVisibility(int visibility);

    /**
     * Set the content description of the switch camera button for accessibility.
     *
     * @param description The content description of the button.
     */
    public abstract void setCameraSwitchFrontContentDescription(String description);

    /**
     * Set the content description of the switch camera button for accessibility.
     *
     * @param description The content description of the button.
     */
    public abstract void setCameraSwitchBackContentDescription(String description);

    /**
     * Set the content description of the torch off button for accessibility.
     *
     * @param description The content description of the button.
     */
    public abstract void setTorchOffContentDescription(String description);

    /**
     * Set the content description of the torch on button for accessibility.
     *
     * @param description The content description of the button.
     */
    public abstract void setTorchOnContentDescription(String description);

    /**
     * Change the beep sound state.
     *
     * @param enabled Set it to true if the beep is turned on, false otherwise.
     */
    public abstract void setBeepEnabled(boolean enabled);

    /**
     * Change the vibrate mode state.
     *
     * @param enabled Set it to true if the vibrate mode is turned on, false otherwise.
     */
    public abstract void setVibrateEnabled(boolean enabled);

    /**
     * Sets the style of the gui.
     *
     * @param style the style to set
     */
    public abstract void setGuiStyle(int style);

    /**
     * Sets the flash state to the given value
     *
     * @param on true for On, and false for Off
     */
    public abstract void setTorchEnabled(boolean on);

    /**
     * Sets the bitmap for the off-state
     *
     * @param bitmap the bitmap to change to
     */
    public abstract void setTorchOffImage(Bitmap bitmap);

    /**
     * Sets the bitmap for the on-state
     *
     * @param bitmap the bitmap to change to
     */
    public abstract void setTorchOnImage(Bitmap bitmap);
}
