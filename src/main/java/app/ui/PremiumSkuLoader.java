package app.ui;

import com.raltator.ffnmanager.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//load SkuDetails
public class PremiumSkuLoader implements m1.c_2 {
    public final MainActivity activity;

    public PremiumSkuLoader(MainActivity main_activity) {
        this.activity = main_activity;
    }

    /**
     * Queries only when responseCode.a is 0. The ids come from the comma-separated "skuList"
     * setting and are queried as type "inapp".
     */
    @Override
    public void a(m1.e_2 responseCode) {
        if (responseCode.a == 0) {
            List skuList = new ArrayList();
            SettingsStore settings_store = new SettingsStore();
            try {
                JSONObject json = settings_store.getSessionData();
                String str = json.getString("skuList");
                String[] premium_sku_list = str.split(",");
                for (int i = 0; i < premium_sku_list.length; i++)
                    skuList.add(premium_sku_list[i]);
                ArrayList skuListClone = (ArrayList) ((ArrayList) skuList).clone();

                final m1.j_2 skuParams = new m1.j_2();
                skuParams.a = "inapp";
                skuParams.b = skuListClone;

                final m1.a_2 mClient = activity.billingClient;
                mClient.a(skuParams, new SkuQueryListener(this, settings_store));
            } catch (Exception e) {
                // A failed settings load or a missing "skuList" key ends here, so no query is
                // made.
                AppBase.premiumState.log(e.getMessage());
            }
        }
    }
}
