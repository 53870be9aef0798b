// Stand-in for a Facebook Graph API reply (com.facebook.GraphResponse): an error reply has raw text
// and no JSON object.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final String raw;

    GraphResponse(JSONObject body) {
        this.json = body.has("error") ? null : body;
        this.raw = body.toString();
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public String getRawResponse() {
        return raw;
    }
}
