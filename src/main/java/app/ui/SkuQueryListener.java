/*
 * Receives the product details result and, when the query succeeded with at least one item, posts
 * a SkuButtonBuilder with this listener and the list to the activity's UI thread. The builder
 * reaches the settings and the loader through this listener.
 */
package app.ui;

import com.android.billingclient.api.SkuDetails;

import java.util.List;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

public class SkuQueryListener implements SkuDetailsResponseListener {
    public final PremiumSkuLoader loader;
    public final SettingsStore settings;

    public SkuQueryListener(PremiumSkuLoader loader, SettingsStore settings) {
        this.loader = loader;
        this.settings = settings;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> list) {
        if (list.size() > 0 && billingResult.responseCode == 0)
            this.loader.activity.runOnUiThread(new SkuButtonBuilder(this, list));
    }
}
