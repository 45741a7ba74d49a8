package com.zentaro.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.squareup.a.ad;
import com.squareup.a.u;

/**
 * Keeps the last loaded bitmap under a caller-given key. Failure and prepare calls leave it
 * unchanged.
 */
public class ImageTarget implements ad {

	Bitmap bitmap;
	String key;
	
	public ImageTarget(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	@Override
	public void onBitmapFailed(Drawable placeHolderDrawable) {
	}

	@Override
	public void onBitmapLoaded(Bitmap loadedBitmap, u.d_2 arg1) {
		bitmap = loadedBitmap;
		Log.i("ImageTarget", "Loaded: " + bitmap);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {

	}

}
