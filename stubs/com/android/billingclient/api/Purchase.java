// Stand-in for Google Play Billing: one purchase, kept as JSON (productId, purchaseToken,
// purchaseState).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public final String originalJson;
    public final JSONObject parsedJson;

    /**
     * Takes no signature, unlike the library's Purchase.
     */
    public Purchase(String json) throws JSONException {
        this.originalJson = json;
        this.parsedJson = new JSONObject(json);
    }
}
