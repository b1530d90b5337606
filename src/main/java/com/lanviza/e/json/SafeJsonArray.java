package com.lanviza.e.json;

import org.json.JSONArray;

/**
 * Adds no members; all behaviour comes from JSONArray.
 */
public class SafeJsonArray extends JSONArray {
}
