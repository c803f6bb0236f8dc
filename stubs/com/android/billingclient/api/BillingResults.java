// Stand-in for Google Play Billing: the fixed billing results the purchase flow reports.
package com.android.billingclient.api;

public final class BillingResults {
    public static final BillingResult EXTRA_PARAMS_NOT_SUPPORTED = result(-2, "Client does not support extra params.");
    public static final BillingResult OFFER_ID_TOKENS_NOT_SUPPORTED = result(-2, "Client does not support offer id tokens.");
    public static final BillingResult OK = result(0, "");
    public static final BillingResult SERVICE_DISCONNECTED = result(-1, "Service disconnected.");
    public static final BillingResult SERVICE_TIMEOUT = result(-3, "Service timeout.");
    public static final BillingResult SUBSCRIPTIONS_NOT_SUPPORTED = result(-2, "Client does not support subscriptions.");
    public static final BillingResult MULTI_ITEM_NOT_SUPPORTED = result(-2, "Client does not support multi-item purchases.");

    private static BillingResult result(int code, String message) {
        BillingResult r = new BillingResult();
        r.responseCode = code;
        r.debugMessage = message;
        return r;
    }
}
