package com.garrinix.onpremise.rtcplatform.api.common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.JSONWriter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * DataWraper converts objects to JSON text and JSON text back to Hashtable, ArrayList, Long,
 * String and Boolean values.
 */
public class DataWraper {

	/**
	 * Maps become JSON objects, lists and arrays JSON arrays, and a String a quoted JSON string.
	 * @param obj
	 * @return JSON text of the object
	 */
	public static String getString(Object obj) {
		return JSONWriter.valueToString(obj);
	}

	/**
	 * Parses text that holds one whole JSON value. Objects become Hashtables without their null
	 * members, arrays ArrayLists and integral numbers Longs.
	 * @param data
	 * @return the parsed value, or null when the text is not one JSON value
	 */
	public static Object getObject(String data) {
		try {
			JSONTokener tokener = new JSONTokener(data);
			Object value = tokener.nextValue();
			// An unquoted word is not a JSON string, and nothing may follow the value.
			if (tokener.nextClean() != 0 || (value instanceof String && !data.trim().startsWith("\""))) {
				return null;
			}
			return toObject(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Deep copy of maps, lists and plain values through their JSON form.
	 * @param obj
	 * @return copy of the object
	 */
	public static Object clone(Object obj) {
		return getObject(getString(obj));
	}

	private static Object toObject(Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			for (String key : json.keySet()) {
				Object member = toObject(json.get(key));
				if (member != null) {
					table.put(key, member);
				}
			}
			return table;
		}
		if (value instanceof JSONArray) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object element : (JSONArray) value) {
				list.add(toObject(element));
			}
			return list;
		}
		if (value instanceof Integer) {
			return Long.valueOf((Integer) value);
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}
}
