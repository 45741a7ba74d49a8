/*
 * Serializes a small tree of values (Integer, Double, String, ArrayList, String-keyed Map, or
 * null) into an Android Parcel and rebuilds it. Each value is written as an int type tag followed
 * by its payload. Arrays and maps first write their element count, then recurse through
 * writeObjectToParcel for each element; a map also writes each key as a string before its value.
 * Reads must mirror writes exactly, because the tag read first decides how many further fields
 * readObjectFromParcel consumes.
 */
package com.zentaro.utils;

import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ParcelUtils {
	public static final String TAG = "ParcelUtils";

	public static final int PARCEL_TYPE_STRING = 0;
	public static final int PARCEL_TYPE_INTEGER = 1;
	public static final int PARCEL_TYPE_DOUBLE = 2;
	public static final int PARCEL_TYPE_ARRAY = 3;
	public static final int PARCEL_TYPE_MAP = 4;
	public static final int PARCEL_TYPE_NULL = 5;

	/**
	 * Only ArrayList, not other List kinds, is treated as an array, and any unsupported value maps
	 * to -1.
	 */
	public static int getParcelType(Object obj){
		if(obj==null)
			return PARCEL_TYPE_NULL;
		else if(obj instanceof Integer)
			return PARCEL_TYPE_INTEGER;
		else if(obj instanceof Double)
			return PARCEL_TYPE_DOUBLE;
		else if(obj instanceof String)
			return PARCEL_TYPE_STRING;
		else if(obj instanceof ArrayList)
			return PARCEL_TYPE_ARRAY;
		else if(obj instanceof Map)
			return PARCEL_TYPE_MAP;
		else
			return -1;
	}

	public static ArrayList<Object> readArrayFromParcel(Parcel in){
		int size = in.readInt();
		ArrayList<Object> dst = new ArrayList<Object>();
		for(int i=0; i<size; i++) {
			Object o = readObjectFromParcel(in);
			dst.add(o);
		}
		return dst;
	}

	public static void readMapFromParcel(Map<String,Object> dst, Parcel in){
		int size = in.readInt();
		for(int i=0; i<size; i++) {
			String s = in.readString();
			Object o = readObjectFromParcel(in);
			dst.put(s, o);
		}
	}

	/**
	 * The NULL tag and -1 have no case, so nothing more is read and null is returned. A value
	 * written as -1 therefore comes back as null.
	 */
	public static Object readObjectFromParcel(Parcel in){
		int type = in.readInt();
		Object o = null;
		switch(type){
		case PARCEL_TYPE_INTEGER:
			o = (Integer) in.readInt();
			break;
		case PARCEL_TYPE_DOUBLE:
			o = (Double) in.readDouble();
			break;
		case PARCEL_TYPE_STRING:
			o = in.readString();
			break;
		case PARCEL_TYPE_MAP:
			o = new HashMap<String,Object>();
			readMapFromParcel((Map<String,Object>)o, in);
			break;
		case PARCEL_TYPE_ARRAY:
			o = readArrayFromParcel(in);
			break;
		}
		return o;
	}

	public static void writeArrayToParcel(ArrayList<Object> src, Parcel out, int flags){
		out.writeInt(src.size());
		for(Object o : src){
			writeObjectToParcel(o, out, flags);
		}
	}

	public static void writeMapToParcel(Map<String,Object> src, Parcel out, int flags){
		out.writeInt(src.size());
		// Keys go out in the source map's iteration order, but the reader rebuilds them into a
		// HashMap, so that order is not kept.
		for(String k : src.keySet()){
			out.writeString(k);
			Object value = src.get(k);
			writeObjectToParcel(value, out, flags);
		}
	}

	public static void writeObjectToParcel(Object o, Parcel out, int flags){
		int type = getParcelType(o);
		out.writeInt(type);
		switch(type){
		case PARCEL_TYPE_DOUBLE:
			out.writeDouble((Double)o);
			break;
		case PARCEL_TYPE_INTEGER:
			out.writeInt((Integer)o);
			break;
		case PARCEL_TYPE_STRING:
			out.writeString((String)o);
			break;
		case PARCEL_TYPE_MAP:
			writeMapToParcel((Map<String,Object>) o, out, flags);
			break;
		case PARCEL_TYPE_ARRAY:
			writeArrayToParcel((ArrayList<Object>) o, out, flags);
			break;
		case PARCEL_TYPE_NULL:
			break;
		default:
			// Nothing follows the -1 tag, so the stream stays aligned for the reader.
			Log.e(TAG, "writeObjectToParcel. IllegalType:"+o);
		}
	}
}
