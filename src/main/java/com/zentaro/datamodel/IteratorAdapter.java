/*
 * Walks a JSONArray from front to back and wraps each element in a ContentObject. index counts the
 * elements consumed and moves forward even when an element is not a JSON object; in that case next
 * returns null.
 */
package com.zentaro.datamodel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class IteratorAdapter implements Iterator<Object> {

	JSONArray array;
	int index;

	public IteratorAdapter(JSONArray array) {
		this.array = array;
		this.index = 0;
	}

	@Override
	public boolean hasNext() {
		return array.length() > index;
	}

	@Override
	public ContentObject next() {
		try {
			ContentObject composite = new ContentObject(array.getJSONObject(index));
			index++;
			return composite;
		} catch (JSONException e) {
			e.printStackTrace();
			index++;
			return null;
		}
	}

	@Override
	public void remove() {

	}

}
