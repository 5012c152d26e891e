/*
 * Stand-in for the Sina Weibo SDK's Status model (not served by any registry): a posted status.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {
    public String created_at;
    public String id;
    public String text;

    public static Status parse(String json) {
        try {
            return parse(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static Status parse(JSONObject o) {
        if (o == null)
            return null;
        Status s = new Status();
        s.created_at = o.optString("created_at");
        s.id = o.optString("id");
        s.text = o.optString("text");
        return s;
    }
}
