/*
 * Stand-in for the Sina Weibo SDK's User model (not served by any registry): a user's profile as
 * users/show answers it.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String id;
    public String idstr;
    public String screen_name;
    public String name;
    public String profile_image_url;

    public static User parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            if (!o.has("id"))
                return null;
            User u = new User();
            u.id = o.optString("id");
            u.idstr = o.optString("idstr");
            u.screen_name = o.optString("screen_name");
            u.name = o.optString("name");
            u.profile_image_url = o.optString("profile_image_url");
            return u;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "User[" + id + ", " + screen_name + "]";
    }
}
