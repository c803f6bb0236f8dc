// Stand-in for Google Play Billing: the billing client's API.
package com.android.billingclient.api;

/**
 * Only four calls; the library's client also has launchBillingFlow and others.
 */
public abstract class BillingClient {
    /** Queries the details of params.skusList of type params.skuType. */
    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    /** True once the client is connected. */
    public abstract boolean isReady();

    /** Connects the client. */
    public abstract void startConnection(BillingClientStateListener listener);

    /** Consumes the purchase with this token. */
    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);
}
