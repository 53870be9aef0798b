// Stand-in for a Facebook Graph API request (com.facebook.GraphRequest): answers on the main looper
// what the Graph API would for the path, method and parameters, from the token's user and
// permissions: me, me/permissions, me/friends (no friends), {id}/picture, and posts to me/feed.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static int posts;
    private final AccessToken token;
    private final String path;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.token = accessToken;
        this.path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /**
     * Nothing goes over the network here, unlike the SDK, which sends the request over HTTP;
     * answer() builds the reply from the token alone and it reaches the callback on the main
     * looper.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onCompleted(new GraphResponse(answer()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private JSONObject answer() throws JSONException {
        if (token == null) {
            return error(104, "An access token is required to request this resource.");
        }
        boolean get = method == HttpMethod.GET;
        if (get && path.equals("me")) {
            return new JSONObject().put("id", token.userId).put("name", token.userName);
        }
        if (get && path.equals("me/permissions")) {
            JSONArray data = new JSONArray();
            for (String permission : token.permissions) {
                data.put(new JSONObject().put("permission", permission).put("status", "granted"));
            }
            return new JSONObject().put("data", data);
        }
        // The list is always empty in this stub, whereas the Graph API lists the user's friends
        // who also use the app.
        if (get && path.equals("me/friends")) {
            return new JSONObject().put("data", new JSONArray());
        }
        if (get && path.matches("[^/]+/picture")) {
            String id = path.substring(0, path.indexOf('/'));
            String user = id.equals("me") ? token.userId : id;
            return new JSONObject().put("data", new JSONObject()
                    .put("url", "https://graph.facebook.com/" + user + "/picture"));
        }
        if (!get && path.equals("me/feed")) {
            if (!token.permissions.contains("publish_actions")) {
                return error(200, "The user hasn't authorized the application to perform this action");
            }
            if (!parameters.containsKey("message") && !parameters.containsKey("link")) {
                return error(100, "Missing message or attachment");
            }
            return new JSONObject().put("id", token.userId + "_" + (++posts));
        }
        return error(2500, "Unknown path components: /" + path);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", "OAuthException").put("code", code));
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
