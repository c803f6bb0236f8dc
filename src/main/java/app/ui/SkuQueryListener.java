package app.ui;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Receives the "inapp" query result started by PremiumSkuLoader and passes it on together with
 * that loader's SettingsStore.
 */
public class SkuQueryListener implements m1.k_2 {
    public final PremiumSkuLoader loader;
    public final SettingsStore settings;

    public SkuQueryListener(PremiumSkuLoader loader, SettingsStore settings) {
        this.loader = loader;
        this.settings = settings;
    }

    @Override
    public void a(m1.e_2 billingResult, final List<SkuDetails> list) {
        // Buttons are built on the UI thread, and only when the query returned code 0 and at least
        // one SkuDetails.
        if (list.size() > 0 && billingResult.a == 0)
            this.loader.activity.runOnUiThread(new SkuButtonBuilder(this, list));
    }
}
