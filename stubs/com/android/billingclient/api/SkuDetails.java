// Stand-in for Google Play Billing: one SKU's details, kept as JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final String originalJson;
    public final JSONObject parsedJson;

    public SkuDetails(String json) throws JSONException {
        this.originalJson = json;
        this.parsedJson = new JSONObject(json);
    }

    /** The SKU id. */
    public String getSku() {
        return parsedJson.optString("productId");
    }

    /** The item type ("inapp", "subs"). */
    public String getType() {
        return parsedJson.optString("type");
    }

    /** The package name, "" when absent. */
    public String getSkuPackageName() {
        return parsedJson.optString("packageName");
    }
}
