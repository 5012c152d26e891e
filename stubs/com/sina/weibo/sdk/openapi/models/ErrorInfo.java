/*
 * Stand-in for the Sina Weibo SDK's ErrorInfo model (not served by any registry): an API error reply.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
    public String error = "";
    public String error_code = "";
    public String request = "";

    /** The error reply's fields; a message that is no JSON object becomes the error text. */
    public static ErrorInfo parse(String json) {
        ErrorInfo info = new ErrorInfo();
        try {
            JSONObject o = new JSONObject(json);
            info.error = o.optString("error");
            info.error_code = o.optString("error_code");
            info.request = o.optString("request");
        } catch (JSONException | NullPointerException e) {
            info.error = String.valueOf(json);
        }
        return info;
    }

    @Override
    public String toString() {
        return "error: " + error + ", error_code: " + error_code + ", request: " + request;
    }
}
