// Stand-in for Google Play Billing: listener for a SKU details query.
package m1;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface k_2 {
    void a(e_2 result, List<SkuDetails> list);
}
