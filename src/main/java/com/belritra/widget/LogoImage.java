/*
 * Supplies a bitmap either from one passed in directly or by decoding a resource id on demand.
 * Decodes are kept through a SoftReference, which the garbage collector may clear. When validate
 * is set, an unscaled decode must match a stored checksum before the bitmap is used.
 */
package com.belritra.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;

@SuppressLint("ViewConstructor")
public class LogoImage {

	private int resourceId = 0;
	private Bitmap bitmap = null;
	private int checksum = 0;
	private boolean validate = false;
	private SoftReference<Bitmap> cachedBitmap = null;
	
	public LogoImage(int resourceId) {
		this.resourceId = resourceId;
	}

	public LogoImage(int resourceId, int checkSum) {
		this.resourceId = resourceId;
		this.checksum = checkSum;
		
		this.validate = false;
	}

	public LogoImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
		// Clears both the direct bitmap and the cache, so the next getBitmap decodes the new
		// resource.
		this.bitmap = null;
		this.cachedBitmap = null;
	}
	
	public Bitmap getBitmap(Context context) {
		if (this.bitmap != null) {
			return this.bitmap;
		}
		else {
			return loadBitmap(context, this.resourceId);
		}
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.cachedBitmap = null;
	}
	
	private Bitmap loadBitmap(Context context, int resourceId) {
		Bitmap bitmap = null;
		
		// The cache is checked twice because the reference can be cleared at any time. A cleared
		// cache falls through to a fresh decode.
		if (this.cachedBitmap != null && this.cachedBitmap.get() != null) {
			bitmap = this.cachedBitmap.get();
		}
		else if (resourceId > 0) {

			if (this.validate) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at the resource's stored pixel size, so the checksummed row does not
				// depend on screen density.
				options.inScaled = false;
				Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
				// Only ARGB_8888 decodes are verified; any other config skips the check.
				if (logoBitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
					verifyChecksum(logoBitmap);
				}
			}
			// The bitmap that is returned is a separate decode with default scaling, and it
			// replaces the cache.
			bitmap =  BitmapFactory.decodeResource(context.getResources(), resourceId);
			this.cachedBitmap = new SoftReference<Bitmap>(bitmap);
		}
		else {
			// A resource id of 0 or below yields null, or throws when validation is on.
			if (this.validate) {
				throw new RuntimeException("Invalid logo image");
			}
		}
		
		return bitmap;
	}
	
	// Compares the checksum of the middle pixel row with the expected one.
	private void verifyChecksum(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width];
		
		// Reads the single row at height / 2, for example row 50 of a 100-pixel-high bitmap.
		bitmap.getPixels(pixels, 0, width, 0, height / 2, width, 1);
		
		int checksum = computeChecksum(pixels);
		
		if (checksum != this.checksum) {
			throw new RuntimeException("Invalid logo image");
		}
	}
	
	private int computeChecksum(int[] pixels) {
		int hash = 0;
		
		for (int i = 0; i < pixels.length; i++) {
            // Int overflow wraps silently, and the sum does not depend on pixel order.
            hash += pixels[i] * 0x9e3779b1;
		}
		
		return hash;
	}
}
