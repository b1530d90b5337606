/*
 * Contract for update controllers: parse server data, show or dismiss the offer for an activity,
 * expose the token and report whether an update is available.
 */
package com.lanviza.engine.update;

import android.app.Activity;

import org.json.JSONObject;

public interface UpdateController {
    public void show(Activity activity, boolean isActivityReset);

    public void parseData(JSONObject json);

    public String getToken();

    public void dismiss();

    public boolean isAvailable();
}
