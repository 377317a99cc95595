/*
 * Stand-in for the Facebook SDK's GraphRequest and for the Graph server, which can't be reached
 * here. The server holds the raw JSON that a test's own call to put() stored for a path; it
 * answers on the main thread, with an error when the request has no current, unexpired token or
 * nothing is stored for its path. A delete takes away what is stored under that id, and the
 * entries with that id from the stored "data" lists.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, String> GRAPH = new HashMap<String, String>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        // The parameters are dropped, whereas the SDK sends them with the request.
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, null, HttpMethod.DELETE, callback);
    }

    /** A test's own call: what the Graph server holds for the path. */
    public static void put(String graphPath, String rawJson) {
        synchronized (GRAPH) {
            GRAPH.put(graphPath, rawJson);
        }
    }

    public void executeAsync() {
        // Unlike the SDK, this returns no task and does the whole request on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(execute());
                }
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        synchronized (GRAPH) {
            if (httpMethod == HttpMethod.DELETE) {
                boolean found = GRAPH.remove(graphPath) != null;
                for (Map.Entry<String, String> entry : GRAPH.entrySet()) {
                    found |= removeFromData(entry, graphPath);
                }
                return found ? new GraphResponse("{\"success\":true}", null)
                        : new GraphResponse(null, new FacebookRequestError("Unknown object " + graphPath));
            }
            String raw = GRAPH.get(graphPath);
            return raw != null ? new GraphResponse(raw, null)
                    : new GraphResponse(null, new FacebookRequestError("Unknown path " + graphPath));
        }
    }

    private static boolean removeFromData(Map.Entry<String, String> entry, String id) {
        try {
            JSONObject object = new JSONObject(entry.getValue());
            JSONArray data = object.optJSONArray("data");
            boolean found = false;
            for (int i = data == null ? -1 : data.length() - 1; i >= 0; i--) {
                if (id.equals(data.getJSONObject(i).optString("id"))) {
                    data.remove(i);
                    found = true;
                }
            }
            entry.setValue(object.toString());
            return found;
        } catch (JSONException e) {
            return false;
        }
    }
}
