// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here). "me" answers the
// stand-in profile of Session.standInProfile; a post to "me/feed" or an Open Graph action
// ("me/<namespace>:<action>") needs an open session with publish permission, answers with no
// error and is logged in `posted`. Anything else answers an error.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final String TAG = "FacebookRequest";
    /** Each post that was answered: its graph path and the JSON that was posted. */
    public static final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;
    private GraphObject graphObject;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath) {
        this(session, graphPath, null, HttpMethod.GET, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        this(session, graphPath, parameters, method, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method;
        this.callback = callback;
    }

    public void setGraphObject(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    public Callback getCallback() {
        return callback;
    }

    public static Response executeAndWait(Request request) {
        return request.executeAndWait();
    }

    /**
     * This stub answers locally and never contacts the Graph API, which the SDK's Request does; no
     * network call or delay happens here.
     */
    public Response executeAndWait() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("An open session is required"));
        }
        if (method == HttpMethod.GET && "me".equals(graphPath)) {
            return new Response(GraphObject.Factory.create(Session.standInProfile), null);
        }
        if (method == HttpMethod.POST && graphPath.startsWith("me/")) {
            if (!session.getPermissions().contains("publish_actions")
                    && !session.getPermissions().contains("publish_stream")) {
                return new Response(null, new FacebookRequestError("Publish permission is required"));
            }
            JSONObject body = graphObject == null ? new JSONObject() : graphObject.getInnerJSONObject();
            try {
                for (String key : parameters.keySet()) {
                    body.put(key, parameters.get(key));
                }
                JSONObject answer = new JSONObject().put("id", String.valueOf(posted.size() + 1));
                posted.add(graphPath + " " + body);
                Log.i(TAG, "posted to " + graphPath + ": " + body);
                return new Response(GraphObject.Factory.create(answer), null);
            } catch (JSONException e) {
                return new Response(null, new FacebookRequestError(e.getMessage()));
            }
        }
        return new Response(null, new FacebookRequestError("Unsupported request: " + method + " " + graphPath));
    }

    @Override
    public String toString() {
        return "Request{" + method + " " + graphPath + "}";
    }
}
