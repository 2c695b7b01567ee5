package com.cyreno.mwx2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bidding network's entry in an ad request: its token, placement and app id, and any extra
 * values added. The request body carries the values under the network's name.
 */
public class MWXBidderInfo {
    public final String name;
    public final JSONObject values = new JSONObject();

    public MWXBidderInfo(String name, String token, String placement, String appId) {
        this.name = name;
        // A null value leaves its key out.
        add("token", token);
        add("placement", placement);
        add("appid", appId);
    }

    public void add(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
