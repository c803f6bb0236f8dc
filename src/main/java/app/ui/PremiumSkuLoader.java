/*
 * Starts the in-app product query once the billing client has finished setup. It reads the SKU ids
 * from the session settings and asks activity.billingClient for their details, handing the answer
 * to a SkuQueryListener that shares the same SettingsStore. A failed setup ends the flow silently,
 * and a failure while reading settings or querying is logged through AppBase.errorReporter.
 */
package app.ui;

import com.raltator.ffnmanager.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

//load SkuDetails
public class PremiumSkuLoader implements BillingClientStateListener {
    public final MainActivity activity;

    public PremiumSkuLoader(MainActivity main_activity) {
        this.activity = main_activity;
    }

    /**
     * Queries only when billingResult.responseCode is 0. The ids come from the comma-separated
     * "skuList" setting and are queried as type "inapp".
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.responseCode == 0) {
            List skuList = new ArrayList();
            SettingsStore settings_store = new SettingsStore();
            try {
                JSONObject json = settings_store.getSessionData();
                // getString throws a JSONException when "skuList" is missing, and the catch below
                // logs it.
                String str = json.getString("skuList");
                // Example: "a,b" gives the ids a and b; split keeps spaces, so "a, b" gives " b"
                // as the second id.
                String[] premium_sku_list = str.split(",");
                for (int i = 0; i < premium_sku_list.length; i++)
                    skuList.add(premium_sku_list[i]);
                // The query is given a shallow clone, so the local skuList itself is not handed to
                // the client.
                ArrayList skuListClone = (ArrayList) ((ArrayList) skuList).clone();

                final SkuDetailsParams skuParams = new SkuDetailsParams();
                skuParams.skuType = "inapp";
                skuParams.skusList = skuListClone;

                final BillingClient mClient = activity.billingClient;
                mClient.querySkuDetailsAsync(skuParams, new SkuQueryListener(this, settings_store));
            } catch (Exception e) {
                AppBase.errorReporter.log(e.getMessage());
            }
        }
    }
}
