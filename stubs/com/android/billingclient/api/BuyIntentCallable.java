// Stand-in for Google Play Billing: builds the buy-intent answer for one SKU. Only an owned
// purchase of that SKU (in BillingClientImpl.purchases) gives a buy intent; otherwise billing is
// unavailable.
package com.android.billingclient.api;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;


import java.util.concurrent.Callable;

public class BuyIntentCallable implements Callable<Bundle> {
    private final BillingClientImpl client;
    private final SkuDetails sku;

    public BuyIntentCallable(BillingClientImpl client, SkuDetails sku, String type) {
        this.client = client;
        this.sku = sku;
    }

    @Override
    public Bundle call() {
        Bundle answer = new Bundle();
        for (Purchase purchase : BillingClientImpl.purchases) {
            if (purchase.parsedJson.optString("productId").equals(sku.getSku())) {
                Intent intent = new Intent(client.context, ProxyBillingActivity.class);
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT",
                        PendingIntent.getActivity(client.context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }
        answer.putInt("RESPONSE_CODE", 3);
        answer.putString("DEBUG_MESSAGE", "Billing is unavailable: no purchase of " + sku.getSku());
        return answer;
    }
}
