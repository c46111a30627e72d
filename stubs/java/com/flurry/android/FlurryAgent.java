// Stand-in for Flurry's analytics agent (not served here): it logs the calls the app makes and
// keeps the events, so that a run can read what was reported.
package com.flurry.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    public static final List<String> events = new ArrayList<String>();

    private FlurryAgent() {}

    public static void logEvent(String event) {
        logEvent(event, false);
    }

    public static void logEvent(String event, boolean timed) {
        events.add(event);
        Log.i(TAG, "event: " + event + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        events.add(event);
        Log.i(TAG, "event: " + event + " " + parameters);
    }

    public static void endTimedEvent(String event) {
        Log.i(TAG, "end timed event: " + event);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id: " + userId);
    }

    public static void setAge(int age) {
        Log.i(TAG, "age: " + age);
    }

    public static void setGender(byte gender) {
        Log.i(TAG, "gender: " + gender);
    }
}
