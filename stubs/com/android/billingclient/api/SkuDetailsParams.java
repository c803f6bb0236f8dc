// Stand-in for Google Play Billing: SKU details query parameters (item type and SKU ids).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public String skuType;
    public List<String> skusList;
}
