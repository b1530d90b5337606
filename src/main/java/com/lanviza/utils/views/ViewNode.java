package com.lanviza.utils.views;

import org.json.JSONObject;

/**
 * One node of a captured view tree, built by {@link DisplayUtils#buildTree}. Being a JSONObject, it
 * keeps its content when put into event data, and two trees compare by toString.
 */
public class ViewNode extends JSONObject {
}
