// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here). Opening a session,
// or asking an open one for more permissions, grants the permissions asked for unless
// `standInRefuses` is set, and calls the status callbacks on the main thread. The access token
// names the stand-in profile's id, so that the API stand-in can tell Facebook accounts apart.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    /** Set by a run to make Facebook refuse the permissions it is asked for. */
    public static volatile boolean standInRefuses = false;
    /** The profile that a request for "me" answers. */
    public static volatile JSONObject standInProfile = profile("1001", "fb.user@example.com", "Fay", "Book", "female", "04/15/1990");

    private static Session activeSession;

    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken = "";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static JSONObject profile(String id, String email, String firstName, String lastName, String gender, String birthday) {
        try {
            return new JSONObject().put("id", id).put("email", email).put("first_name", firstName)
                    .put("last_name", lastName).put("gender", gender).put("birthday", birthday);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    /**
     * This stub opens synchronously with no login screen and grants everything asked for. The
     * state is set at once, but callbacks run later on the main looper.
     */
    private void open(OpenRequest request) {
        if (request.callback != null) {
            addCallback(request.callback);
        }
        state = SessionState.OPENING;
        if (standInRefuses) {
            change(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
        } else {
            permissions.addAll(request.permissions);
            accessToken = "FB-" + standInProfile.optString("id");
            change(SessionState.OPENED, null);
        }
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        if (!standInRefuses) {
            for (String permission : request.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }
        change(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    /**
     * This stub always returns false and ignores the result, unlike the SDK, where this method
     * completes a pending authorisation from the returned activity.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        accessToken = "";
        change(SessionState.CLOSED, null);
    }

    private void change(final SessionState newState, final Exception exception) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> current;
                synchronized (callbacks) {
                    current = new ArrayList<StatusCallback>(callbacks);
                }
                for (StatusCallback callback : current) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "Session{state=" + state + ", permissions=" + permissions + "}";
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * This stub ignores the id, and the Context given to the Builder, whereas the SDK's
         * builder uses both for the session it builds.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }
    }
}
