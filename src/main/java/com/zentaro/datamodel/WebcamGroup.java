/*
 * Collects Webcam objects parsed from a JSON array into a Vector. It offers indexed access, an
 * item count and a bulk update of each member's refresh flag. The group name is not set by parse,
 * only through setName or the public field.
 */
package com.zentaro.datamodel;

import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebcamGroup {
	public static final String TAG = "WebcamGroup";
	public String name;
	Vector<Webcam> webcams = new Vector<Webcam>();

	/**
	 * JSON null entries are skipped silently. Entries that are not objects, such as a bare string,
	 * are logged and skipped. getItemCount can therefore be smaller than the array length; for
	 * example, an array of 3 entries with one null gives 2 items.
	 */
	public static WebcamGroup parse(JSONArray webcams) throws JSONException {
		int count = webcams.length();
		WebcamGroup webcamGroup = new WebcamGroup();

		for (int i=0; i < count; i++) {
			Webcam webcam = null;
			if (!webcams.isNull(i)) {
				Object o = webcams.get(i);
				if (o instanceof JSONObject)
					webcam = Webcam.parse((JSONObject)o);
				else
					Log.e(TAG, "Wrong WebCam Value: " + o);
				
				if (webcam != null)
					webcamGroup.addItem(webcam);
			}
		}
		
		return webcamGroup;
	}

	public void addItem(Webcam item) {
		webcams.add(item);
	}

	public void clear() {
		webcams.clear();
	}
	
	public int getItemCount() {
		return webcams.size();
	}

	public String getName() {
		return name;
	}

	/**
	 * elementAt throws ArrayIndexOutOfBoundsException for any i outside 0 to getItemCount minus
	 * one.
	 */
	public Webcam getWebcam(int i) {
		return webcams.elementAt(i);
	}

	public void removeItem(GalleryItem item) {
		webcams.remove(item);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the same flag on every webcam currently held; webcams added later keep their own value.
	 */
	public void setRefreshPending(boolean refreshPending) {
		for(int i = 0; i < webcams.size(); i++) {
			webcams.elementAt(i).setRefreshPending(refreshPending);
		}		
	}
	
	/**
	 * Delegates to Vector.toString, which lists each Webcam's own toString inside square brackets.
	 */
	@Override
	public String toString() {
		return webcams.toString();
	}
}
