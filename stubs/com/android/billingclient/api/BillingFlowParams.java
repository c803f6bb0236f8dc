// Stand-in for Google Play Billing: billing flow parameters.
package com.android.billingclient.api;


import java.util.ArrayList;

public class BillingFlowParams {
    public boolean hasSkuPackageName;
    public String accountId;
    public String oldSkuPurchaseToken;
    public String obfuscatedProfileId;
    public int prorationMode;
    public ArrayList<SkuDetails> skuDetailsList;
    public boolean vrPurchaseFlow;
}
