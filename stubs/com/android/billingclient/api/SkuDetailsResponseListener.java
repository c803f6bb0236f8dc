// Stand-in for Google Play Billing: listener for a SKU details query.
package com.android.billingclient.api;


import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list);
}
