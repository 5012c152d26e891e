/*
 * Stand-in for the Sina Weibo SDK's StatusList model (not served by any registry): a list of statuses
 * and their total.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StatusList {
    public ArrayList<Status> statusList = new ArrayList<Status>();
    public int total_number;

    public static StatusList parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            StatusList list = new StatusList();
            list.total_number = o.optInt("total_number");
            JSONArray a = o.optJSONArray("statuses");
            if (a != null)
                for (int i = 0; i < a.length(); i++)
                    list.statusList.add(Status.parse(a.optJSONObject(i)));
            return list;
        } catch (JSONException e) {
            return null;
        }
    }
}
