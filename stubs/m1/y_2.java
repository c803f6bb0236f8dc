// Stand-in for Google Play Billing: the buy-intent request with extras; answers as t_2 does.
package m1;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

public class y_2 extends t_2 {
    public y_2(b_2 client, int apiVersion, SkuDetails sku, String type, d_2 params, Bundle extras) {
        super(client, sku, type);
    }
}
