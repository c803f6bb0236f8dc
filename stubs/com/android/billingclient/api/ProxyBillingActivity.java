// Stand-in for Google Play Billing: the purchase screen. It hands the owned purchases to the
// client's purchases listener and closes.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No purchase screen: reports all owned purchases, then closes.
        BillingClientImpl.client.purchasesListener.onPurchasesUpdated(BillingResults.OK, new ArrayList<Purchase>(BillingClientImpl.purchases));
        finish();
    }
}
