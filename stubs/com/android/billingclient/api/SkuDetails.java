// Stand-in for Google Play Billing: one SKU's details, kept as JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final String a;
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        this.a = json;
        this.b = new JSONObject(json);
    }

    /** The SKU id. */
    public String a() {
        return b.optString("productId");
    }

    /** The item type ("inapp", "subs"). */
    public String b() {
        return b.optString("type");
    }

    /** The package name, "" when absent. */
    public String c() {
        return b.optString("packageName");
    }
}
