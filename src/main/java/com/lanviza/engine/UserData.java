package com.lanviza.engine;

import android.content.Context;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.core.ExceptionReporter;
import com.lanviza.core.SessionHost;
import com.lanviza.events.Event;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds the meta info set by the user through the public API
 */
public class UserData extends ExceptionReporter {
    /**
     * Limits are 64 attributes, keys up to 64 chars, and values up to 1024 chars.
     */
    public static final int MAX_ATTRIBUTES = 64;
    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_VALUE_LENGTH = 1024;

    private static final String EMAIL_KEY = "email";


    private HashMap<String, String> attributes = new HashMap<String, String>();
    private String correlationId = null;
    private boolean dirty = true;
    private boolean correlationIdSet = false;
    
    private final SessionHost session;

    public UserData(SessionHost session) {
        this.session = session;
    }

    private void sendUserData() {
        // Sends only when there are unsent changes, a user id, and a started session. Otherwise
        // onMetadata retries later.
        if (dirty && getUserId() != null && session.isSessionStarted()) {
            Log.d(AppConstants.TAG, "sendUserData: " + getUserId());
            try {

                JSONObject data = new JSONObject();
                // With org.json, putting a null value omits the key, so email is left out when it
                // was never set.
                data.put("email", attributes.get(EMAIL_KEY));
                data.put("correlationId", getUserId());

                RequestParams request = new RequestParams();
                request.put("data", data.toString());
                request.put("sessionToken", session.getSession().getSessionToken());

                HttpCallback callback = new HttpCallback("sendUserData", null);
                session.getRestClient().sendAppInfo(request, callback);

            } catch (Throwable e) {
                Log.d(AppConstants.TAG, "sendUserData Throwable ", e);
            }
        }
    }

    /**
     * Sets a property for current session.
     * Returns true if new property is added,
     * false if it was already set or exceeds the limits.
     *
     * @param property name of user property
     * @param value value of user property
     */
    public boolean setAttribute(String property, String value) {
        if (property == null || value == null) {
            Log.w(AppConstants.TAG, "setAttribute will not accepts null key or value");
            return false;
        }

        // The count check runs before the existing-key check. Once 64 attributes are stored,
        // changing an existing key's value is refused too.
        if (attributes.size() >= MAX_ATTRIBUTES
            || property.length() > MAX_KEY_LENGTH
            || value.length() > MAX_VALUE_LENGTH) {
            return false;
        }
        // Setting an unchanged value returns false and emits no event.
        if (!attributes.containsKey(property) || attributes.get(property).compareTo(value) != 0) {
            attributes.put(property, value);
            // Before the session starts, the value is only stored; onMetadata replays all
            // attributes later.
            if (session.isSessionStarted()) {
                // 20: session attribute meta event
                session.getEventQueue().addMetaEvent(Event.META_TYPE_SESSION_ATTRIBUTE, property, value);
            }
            return true;
        }
        return false;
    }

    /**
     * Set User Identifier. Accepts string with names such as username or alias.
     * Do NOT use sensitive information.
     * @param correlationId unique id of the user
     */
    public void setUserId(String correlationId) {
        // Marked dirty even when the id is unchanged, so the same id is sent again.
        dirty = true;
        this.correlationId = correlationId;
        sendUserData();
    }

    /**
     * Returns json representation of this object for the `identify` call.
     * Returns null if identify call is not required
     *
     * @return json that's needs to be sent to the server on each change
     */
    public String toIdentifyJson() {
        String email = attributes.get(EMAIL_KEY);
        final String correlationId = this.correlationId;
        if ( email == null && correlationId == null ) {
            return null;
        }
        try {
            // Clearing dirty here means sendUserData skips sending until the next setUserId. This
            // happens even if serialization then fails.
            dirty = false;
            JSONObject identity = new JSONObject();
            identity.put("email", email);
            identity.put("correlationId", correlationId);
            return identity.toString();
        } catch (JSONException ignored) {
            Log.e(AppConstants.TAG, "Could not serialize identify request");
            return null;
        }
    }

    @Override
    public String toString() {
        return "UserId: " + getUserId() + "\n" +
                "attributes: " + attributes.toString();
    }

    public void setCorrelationId(String correlationId, Map<String, Object> metrics) {
        // A null map returns before the once-only flag is set, so it does not use up the single
        // allowed call.
        if (metrics == null) {
            return;
        }

        if (correlationIdSet) {
            Log.i(AppConstants.TAG, "LanviZa.setCorrelationId() function can be called only once, " +
                    "Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
            return;
        } else {
            correlationIdSet = true;
        }

        for (Map.Entry<String, Object> stringObjectEntry : metrics.entrySet()) {
            // Only Serializable values are kept, stored via toString(), and the attribute limits
            // still apply to them.
            if (stringObjectEntry.getValue() instanceof Serializable) {
                setAttribute(stringObjectEntry.getKey(), stringObjectEntry.getValue().toString());
            }
        }
        // A null or empty id leaves the user id unchanged.
        if (correlationId != null && !correlationId.isEmpty()) {
            setUserId(correlationId);
        }
    }

    public Map<String, String> getAttributes() {
        // Returns a copy, so callers cannot change the stored attributes.
        return new HashMap<String, String>(attributes);
    }

    public String getUserId() {
        return correlationId;
    }

    @Override
    public void onMetadata(Context context, JSONObject metadata) {
        // if we have unsent identity data, we send it
        sendUserData();
        // Replays every attribute as meta event 20, including ones set before the session started.
        for (Map.Entry<String, String> attr : attributes.entrySet()) {
            session.getEventQueue().addMetaEvent(Event.META_TYPE_SESSION_ATTRIBUTE, attr.getKey(), attr.getValue());
        }
    }
}
