/*
 * Runs on the UI thread to rebuild the purchase buttons in BuyPremiumButtons from the queried
 * SkuDetails. For each premium type in the "PremiumTypes" session setting, every SKU whose id
 * contains "_type_" gets a button. The button shows the price, the type and the fourth HumanTime
 * entry, and gets a BuyButtonClick for that SKU's list position. Any exception, such as a missing
 * setting or a HumanTime with fewer than four parts, stops the build silently and keeps the
 * buttons already added.
 */
package app.ui;

import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.billingclient.api.SkuDetails;
import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

import java.util.List;

import org.json.JSONObject;

public class SkuButtonBuilder implements Runnable {
    public final SkuQueryListener listener;
    public final List<SkuDetails> skuDetails;

    public SkuButtonBuilder(SkuQueryListener listener, List<SkuDetails> skuDetails) {
        this.listener = listener;
        this.skuDetails = skuDetails;
    }

    @Override
    public void run() {
        try {
            String HumanTime = MainActivity.currentActivity.getApplicationContext().getResources().getString(R.string.HumanTime);
            String[] human_time_arr = HumanTime.split(",");
            JSONObject json = listener.settings.getSessionData();
            String str = json.getString("PremiumTypes");
            String[] premium_type_list = str.split(",");
            RelativeLayout layout = (RelativeLayout) MainActivity.currentActivity.findViewById(R.id.BuyPremiumButtons);
            // Old buttons are removed first, so a repeat query replaces the buttons instead of
            // adding more.
            layout.removeAllViews();
            int topMargin = 0; // vertical step between buttons
            for (int i = 0; i < premium_type_list.length; i++) {
                for (int j = 0; j < skuDetails.size(); j++) {
                    SkuDetails sku_details = (SkuDetails) skuDetails.get(j);
                    String sku = sku_details.getSku();
                    // Example: type "30" matches "x_30_y" but not "x_300", because the underscores
                    // on both sides must match.
                    String sub = "_" + premium_type_list[i] + "_";
                    if (sku.contains(sub)) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(MainActivity.currentActivity, R.style.btnBuyPremium);
                        Button btn = new Button(ctw, null, 0);
                        btn.setText(sku_details.parsedJson.optString("price") + " - " + premium_type_list[i] + " " + human_time_arr[3]);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // topMargin is a step per type, not per button, and more than four types
                        // use the smaller step.
                        if (premium_type_list.length > 4) {
                            // many premium types
                            if (AppBase.isTablet())
                                topMargin = 60;
                            else
                                topMargin = 50;
                        }
                        else {
                            // few premium types
                            if (AppBase.isTablet())
                                topMargin = 70;
                            else
                                topMargin = 60;
                        }
                        // The offset is the step times the type index i, so SKUs that match the
                        // same type get the same offset. Example: on a phone with 3 types, type
                        // index 2 sits 120 dp down.
                        lp.topMargin = AppBase.dpToPx(topMargin * i, AppBase.appContext);
                        if (AppBase.isTablet())
                            lp.height = AppBase.dpToPx(52, AppBase.appContext);
                        else
                            lp.height = AppBase.dpToPx(42, AppBase.appContext);
                        if (AppBase.isTablet())
                            lp.width = AppBase.dpToPx(230, AppBase.appContext);
                        else
                            lp.width = AppBase.dpToPx(180, AppBase.appContext);
                        btn.setLayoutParams(lp);
                        // j is passed, not i, so the click buys the matched entry of skuDetails.
                        btn.setOnClickListener(new BuyButtonClick(this, j));
                        layout.addView(btn);
                    }
                }
            }
        } catch (Exception e) { }
    }
}
