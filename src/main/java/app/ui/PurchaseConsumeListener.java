/*
 * Receives the result of consuming purchase and, when the consume succeeded, starts
 * PremiumCheckThread with activity and purchase unless the purchase is pending.
 */
package app.ui;

import com.android.billingclient.api.Purchase;
import com.raltator.ffnmanager.MainActivity;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

//result of consume request
//if the purchase state isn't pending (4), PremiumCheckThread is started
public class PurchaseConsumeListener implements ConsumeResponseListener {
    public final MainActivity activity;
    public final Purchase purchase;

    public PurchaseConsumeListener(MainActivity activity, Purchase purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    /**
     * Starts PremiumCheckThread only when billingResult.responseCode is 0.
     */
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.responseCode == 0) {
            // A missing purchaseState defaults to 1 and counts as not pending; only the value 4
            // maps to 2, which skips the check.
            int purchase_state = (this.purchase.parsedJson.optInt("purchaseState", 1) != 4 ? 1 : 2);
            if (purchase_state == 1) {
                new PremiumCheckThread(activity, purchase).start();
            }
        }
    }
}
