/*
 * Implements a_2's decode. It reads the bitmap for a key from OfflineData using shared decode
 * options, and returns null when the read fails with an IOException.
 */
package com.zentaro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.e.d.c.a_2;
import com.zentaro.utils.OfflineData;

import java.io.IOException;

public class TrailMapOfflineImageDecoder implements a_2 {
	private static final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();
	static {
		// RGB_565 stores two bytes per pixel with no alpha channel, half the memory of ARGB_8888.
		OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	public final String TAG = "OfflineImageDecoder";	

	@Override
	public Bitmap decode(String imageKey, Context context) {
		Bitmap bitmap = null;
		try {
			bitmap = OfflineData.readBitmapFromOffline(context,
						imageKey, OPTIONS);
		} catch (IOException e) {
			Log.e(TAG, "decode", e);
		}
		return bitmap;
	}

}
