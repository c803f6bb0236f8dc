// Stand-in for Google Play Billing: a billing result (response code and debug message).
package com.android.billingclient.api;

public class BillingResult {
    public int responseCode;
    public String debugMessage = "";
}
