package com.lanviza.data.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * A JSONObject whose put methods throw nothing: a value JSON cannot hold (NaN, infinity) is left
 * out. Object values are wrapped first, so a Map becomes a nested object.
 */
public class DataMap extends JSONObject {

	public DataMap() {
		super();
	}

	@SuppressWarnings("rawtypes")
	public DataMap(Map map) {
		super(map);
	}

	public DataMap(String json) throws JSONException {
		super(json);
	}

	/**
	 * Shallow copy of the keys of src; null gives an empty map.
	 */
	public static DataMap copyOf(JSONObject src) {
		DataMap copy = new DataMap();
		if (src == null) {
			return copy;
		}
		Iterator<String> keys = src.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Goes through the Object overload below, so each value is wrapped on the way in, and
			// a value JSON cannot hold is dropped rather than thrown.
			copy.put(key, src.opt(key));
		}
		return copy;
	}

	@Override
	public DataMap put(String name, boolean value) {
		try {
			super.put(name, value);
		} catch (JSONException e) {
			// a null name: nothing is stored
		}
		// Returns this even when nothing was stored, so chained puts carry on.
		return this;
	}

	@Override
	public DataMap put(String name, int value) {
		try {
			super.put(name, value);
		} catch (JSONException e) {
			// a null name: nothing is stored
		}
		return this;
	}

	@Override
	public DataMap put(String name, long value) {
		try {
			super.put(name, value);
		} catch (JSONException e) {
			// a null name: nothing is stored
		}
		return this;
	}

	@Override
	public DataMap put(String name, double value) {
		try {
			super.put(name, value);
		} catch (JSONException e) {
			// NaN, infinity or a null name: nothing is stored
		}
		return this;
	}

	/**
	 * A null value removes the key, as in JSONObject.
	 */
	@Override
	public DataMap put(String name, Object value) {
		try {
			// Null skips wrap, because wrap would turn it into JSONObject.NULL and store that
			// instead of removing the key.
			super.put(name, value == null ? null : JSONObject.wrap(value));
		} catch (JSONException e) {
			// a value JSON cannot hold or a null name: nothing is stored
		}
		return this;
	}
}
