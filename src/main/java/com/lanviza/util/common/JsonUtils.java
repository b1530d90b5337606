package com.lanviza.util.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON helpers.
 */
public final class JsonUtils {

	/**
	 * A value that can write itself as a JSON object.
	 */
	public interface JsonConvertible {
		JSONObject toJson();
	}

	private JsonUtils() {
	}

	/**
	 * Returns each item's toJson, in list order; a null list gives an empty array.
	 */
	public static JSONArray toJsonArray(List<? extends JsonConvertible> items) {
		JSONArray array = new JSONArray();
		if (items != null) {
			for (JsonConvertible item : items) {
				// A null item becomes JSON null rather than being skipped, so positions keep
				// matching the list's indices.
				array.put(item != null ? item.toJson() : JSONObject.NULL);
			}
		}
		return array;
	}
}
