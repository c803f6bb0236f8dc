package app.ui;

import com.android.billingclient.api.Purchase;
import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

import java.util.HashMap;

import org.json.JSONObject;

import network.ResponseCallback;

/**
 * Sends a consumed purchase to the server's purchase check. The server extends the account's
 * premium and answers like a login, which refreshes the account screen.
 */
public class PremiumCheckThread extends Thread {
    public final MainActivity activity;
    public final Purchase purchase;

    public PremiumCheckThread(MainActivity activity, Purchase purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("sess", FileBrowser.sessionManager.getSessionData().getString("sess"));
            params.put("productId", purchase.parsedJson.getString("productId"));
            params.put("purchaseToken", purchase.parsedJson.getString("purchaseToken"));
            HttpPostTask task = new HttpPostTask(new ResponseCallback(1) {
                @Override
                public void onResponse(JSONObject response) {
                    new FileBrowser().onLoginResult(response, 1);
                }
            });
            task.url = activity.getResources().getString(R.string.domain_url) + "app/checkpurchase";
            task.params = params;
            task.startRequest();
        } catch (Exception e) {
            AppBase.errorReporter.log(e.getMessage());
        }
    }
}
