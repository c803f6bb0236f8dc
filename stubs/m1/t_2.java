// Stand-in for Google Play Billing: builds the buy-intent answer for one SKU. Only an owned
// purchase of that SKU (in b_2.purchases) gives a buy intent; otherwise billing is unavailable.
package m1;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class t_2 implements Callable<Bundle> {
    private final b_2 client;
    private final SkuDetails sku;

    public t_2(b_2 client, SkuDetails sku, String type) {
        this.client = client;
        this.sku = sku;
    }

    @Override
    public Bundle call() {
        Bundle answer = new Bundle();
        for (Purchase purchase : b_2.purchases) {
            if (purchase.c.optString("productId").equals(sku.a())) {
                Intent intent = new Intent(client.e, ProxyBillingActivity.class);
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT",
                        PendingIntent.getActivity(client.e, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }
        answer.putInt("RESPONSE_CODE", 3);
        answer.putString("DEBUG_MESSAGE", "Billing is unavailable: no purchase of " + sku.a());
        return answer;
    }
}
