/*
 * Picasso target that keeps the last loaded bitmap under a caller-chosen key and logs each load;
 * failures and the prepare step are ignored, leaving bitmap as it was.
 */
package com.zentaro.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageTarget implements Target {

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
	public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom arg1) {
		bitmap = loadedBitmap;
		Log.i("ImageTarget", "Loaded: " + bitmap);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {

	}

}
