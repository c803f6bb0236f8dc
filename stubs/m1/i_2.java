// Stand-in for Google Play Billing: purchases-updated listener (purchases is null on failure).
package m1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface i_2 {
    void a(e_2 result, List<Purchase> purchases);
}
