/*
 * Reads files bundled under the assets folder "offline/" and returns them as text, parsed JSON or
 * a decoded bitmap. Every reader opens its stream through open, which adds ".json" to a name with
 * no dot, so JSON files are named bare while images keep their extension. Each reader closes the
 * stream it opened in a finally block, also when reading or decoding throws.
 */
package com.zentaro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data bundled in the assets folder "offline/". A name without an extension is a JSON
 * file: "settings" reads offline/settings.json. A missing file throws IOException.
 */
public class OfflineData {

	public static final String OFFLINE_FOLDER = "offline/";

	private static InputStream open(Context context, String name) throws IOException {
		// Any dot counts: "v1.2" is looked up as is, not as "v1.2.json".
		if (name.indexOf('.') < 0) {
			name = name + ".json";
		}
		return context.getAssets().open(OFFLINE_FOLDER + name);
	}

	public static String readStringFromOffline(Context context, String name) throws IOException {
		InputStream in = open(context, name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// Copies 8 KB chunks until read returns -1, so the whole file is held in memory before
			// it is decoded as UTF-8.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static JSONObject readJSONFromOffline(Context context, String name) throws IOException, JSONException {
		return new JSONObject(readStringFromOffline(context, name));
	}

	public static JSONArray readJSONArrayFromOffline(Context context, String name) throws IOException, JSONException {
		return new JSONArray(readStringFromOffline(context, name));
	}

	public static Bitmap readBitmapFromOffline(Context context, String name, BitmapFactory.Options options) throws IOException {
		InputStream in = open(context, name);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			// decodeStream gives null for bytes it cannot decode; turning that into IOException
			// lets callers handle it like a missing file.
			if (bitmap == null) {
				throw new IOException("Not an image: " + name);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}
}
