/*
 * An update controller that does nothing. It ignores data, show and dismiss calls, returns no
 * token and always reports that no update is available.
 */
package com.lanviza.engine.update;

import android.app.Activity;

import org.json.JSONObject;

public class NoopUpdateController implements UpdateController {
    @Override
    public void show(Activity activity, boolean isActivityReset) {
        // noop
    }

    @Override
    public void parseData(JSONObject json) {
        //  noop
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void dismiss() {
        // noop
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
