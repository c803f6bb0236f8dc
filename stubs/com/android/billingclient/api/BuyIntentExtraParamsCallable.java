// Stand-in for Google Play Billing: the buy-intent request with extras; answers as
// BuyIntentCallable does.
package com.android.billingclient.api;

import android.os.Bundle;


public class BuyIntentExtraParamsCallable extends BuyIntentCallable {
    public BuyIntentExtraParamsCallable(BillingClientImpl client, int apiVersion, SkuDetails sku, String type, BillingFlowParams params, Bundle extras) {
        // apiVersion, params and extras are ignored.
        super(client, sku, type);
    }
}
