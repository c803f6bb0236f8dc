// Stand-in for Google Play Billing: purchases-updated listener (purchases is null on failure).
package com.android.billingclient.api;


import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
