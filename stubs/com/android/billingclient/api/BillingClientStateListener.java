// Stand-in for Google Play Billing: listener told when the client's setup has finished.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
