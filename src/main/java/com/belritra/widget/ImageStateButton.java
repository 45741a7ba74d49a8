package com.belritra.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import com.belritra.base.geometry.Rect;

import java.util.HashMap;

/**
 * <p>The ImageStateButton Class is derived from
 * the ImageButton, but is capable to hold multiple
 * state images. Each image is associated with a state string
 * that have to be unique to the image.</p>
 * <p>When setState() is called and the given
 * state string is not defined, the state is not changed
 * and the image remains unchanged.</p>
 * <p>By default, the state is "unknown".</p>
 *
 */
@SuppressLint("ViewConstructor")
public class ImageStateButton extends ImageButton {

	public final String defaultState = "unknown";

	protected Rect rect = null;
	
	/**
	 * One LogoImage per state key. Putting an existing key updates that image in place instead of
	 * replacing the map entry.
	 */
	private HashMap<String, LogoImage> stateImages;
	private String state = defaultState;

	
	public ImageStateButton(Context context, Rect rect) {
		super(context);
		this.rect = rect;
		
		this.stateImages = new HashMap<String, LogoImage>();
	}

	/**
	 * Only stores the rect; nothing here triggers a new layout.
	 */
	public void setRect(Rect rect) {
		this.rect = rect;
	}
	
	/**
	 * Associate an image to the given state.
	 * @param state The new state.
	 * @param resourceId The newly resource ID associated to the state.
	 */
	public void putStateImage(String state, int resourceId) {
		LogoImage stateImage = this.stateImages.get(state);
		
		if (stateImage == null) {
			stateImage = new LogoImage(resourceId);
			this.stateImages.put(state, stateImage);
		}
		else {
			stateImage.setResourceId(resourceId);
		}
		
		// Re-applies the active state so a new image for it shows at once. An image put for any
		// other state leaves the view unchanged.
		setState(this.state);
	}
	
	/**
	 * Associate an image to the given state.
	 * @param state The new state.
	 * @param image The image associated to the state.
	 */
	public void putStateImage(String state, Bitmap image) {
		LogoImage stateImage = this.stateImages.get(state);
		
		if (stateImage == null) {
			stateImage = new LogoImage(image);
			this.stateImages.put(state, stateImage);
		}
		else {
			stateImage.setBitmap(image);
		}
		
		setState(this.state);
	}
	
	
	/**
	 * Return the currently active state.
	 * @return the currently active state.
	 */
	public String getState() {
		return state;
	}

	/**
	 * Set the associated image with the given state.
	 * If the state is not defined, the image is not
	 * changed.
	 * @param state The new state.
	 */
	public void setState(String state) {
		// An undefined state changes neither the state nor the image. This includes the default
		// "unknown" until an image is put for it.
		LogoImage stateImage = this.stateImages.get(state);
		
		if (stateImage != null) {
			this.state = state;
			// The bitmap is resolved on every call, so a resource-backed image is decoded again
			// once its soft-cached copy is reclaimed.
			this.setImageBitmap(stateImage.getBitmap(getContext()));
		}
	}
}
