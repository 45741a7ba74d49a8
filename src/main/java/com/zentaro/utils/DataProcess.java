/*
 * URL-decodes a string as UTF-8 and returns null for null input; as URLDecoder does, plus signs
 * become spaces and %XX sequences become characters.
 */
package com.zentaro.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DataProcess {

	public static String getJsonDecodedURL(String json) {
		String decodedJason = null;
		if (json != null) {
			try {
				decodedJason = URLDecoder.decode(json, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("SeviceProvider", "Can't decode image url:" + json, e);
			}
		}
		return decodedJason;
	}
}
