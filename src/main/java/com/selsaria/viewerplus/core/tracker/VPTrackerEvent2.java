/*
 * Holds one tracked event and converts it to and from JSON for the saved state of VPTracker2. The
 * public constructor stamps the current time, and put adds parameters, turning each value into a
 * string. toJson and fromJson round-trip the name, section, state, timestamp and parameters.
 * fromJson uses the private constructor, so a reloaded event keeps its original time.
 */
package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracked event: a name, the app section it happened in (may be null), its state, the time it
 * was recorded and free string parameters.
 */
public class VPTrackerEvent2 {

    /**
     * Enum parameters are stored by constant name, so renaming a constant changes the values
     * recorded from then on.
     */
    public enum VPTrackerEventResult {
        SUCCESS,
        FAIL,
        CANCEL
    }

    public enum VPTrackerStore {
        PLAYSTORE,
        AMAZON,
        SAMSUNG
    }

    public enum VPTrackerBannerType {
        UNKNOW,
        PROMOBOX,
        SECOND_EXPERIENCE_PROMOBOX,
        VIEWER_INTERSTITIAL,
        CATALOG_BOTTOM_TALL,
        CATALOG_BOTTOM_SHORT,
        SPLASH_PAGE,
        SPONSOR_LOGO,
        VIEWER_FOOTER_FIXED,
        VIEWER_FOOTER_EXPANDABLE,
        VIEWER_PRE_COVER,
        VIEWER_SPLASH
    }

    public enum VPTrackerBannerAction {
        URL,
        VIDEO
    }

    private static final String KEY_NAME = "name";
    private static final String KEY_SECTION = "section";
    private static final String KEY_STATE = "state";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_PARAMS = "params";

    private final String mName;
    private final VPAppSection mSection;
    private final VPTrackerInterface2.EventState mState;
    private final long mTimestamp;
    /**
     * Keeps parameters in the order put added them, which toString follows. A repeated key
     * replaces the value but keeps its first position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public VPTrackerEvent2(String name, VPAppSection section, VPTrackerInterface2.EventState state) {
        this(name, section, state, System.currentTimeMillis());
    }

    private VPTrackerEvent2(String name, VPAppSection section, VPTrackerInterface2.EventState state, long timestamp) {
        mName = name;
        mSection = section;
        mState = state;
        mTimestamp = timestamp;
    }

    /**
     * Adds a parameter; a null value is left out. Returns this event, for chaining.
     */
    public VPTrackerEvent2 put(String key, Object value) {
        if (value != null) {
            // Values become strings here, e.g. 2.5f becomes 2.5 and an enum becomes its name. This
            // lets fromJson read every parameter back with getString.
            mParams.put(key, String.valueOf(value));
        }
        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, mName);
        // A null section is left out of the JSON, and fromJson restores null when the key is
        // absent.
        if (mSection != null) {
            json.put(KEY_SECTION, mSection.name());
        }
        json.put(KEY_STATE, mState.name());
        json.put(KEY_TIMESTAMP, mTimestamp);
        json.put(KEY_PARAMS, new JSONObject(mParams));
        return json;
    }

    public static VPTrackerEvent2 fromJson(JSONObject json) throws JSONException {
        // valueOf throws IllegalArgumentException for a name that is not a constant. VPTracker2
        // catches it and stops restoring.
        VPAppSection section = json.has(KEY_SECTION) ? VPAppSection.valueOf(json.getString(KEY_SECTION)) : null;
        VPTrackerEvent2 event = new VPTrackerEvent2(json.getString(KEY_NAME), section,
                VPTrackerInterface2.EventState.valueOf(json.getString(KEY_STATE)), json.getLong(KEY_TIMESTAMP));
        JSONObject params = json.getJSONObject(KEY_PARAMS);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            event.mParams.put(key, params.getString(key));
        }
        return event;
    }

    @Override
    public String toString() {
        return mName + " " + mState + " section=" + mSection + " " + mParams;
    }
}
