/*
 * Runs the free-key request off the UI thread. It asks FileBrowser.serverApi for a key and posts a
 * FreeKeyCodeUpdater2 carrying holder.owner and the key to AppBase.activity's UI thread; any
 * exception is dropped.
 */
package app.ui;

import com.raltator.ffnmanager.FileBrowser;

import licensing.LicenseChecker;

public class FreeKeyCodeThread extends Thread {
    public final ControllerCallbacks holder;

    public FreeKeyCodeThread(ControllerCallbacks outer) {
        super();
        this.holder = outer;
    }

    @Override public void run() {
        try {
            String key_code = FileBrowser.serverApi.fetchFreeKey();
            if (key_code != "") {
                AdManager holder = this.holder.owner;
                LicenseChecker acts_owner = AdManager.interstitialAd;
                FreeKeyCodeUpdater2 runnable = new FreeKeyCodeUpdater2(holder, key_code);
                AppBase.activity.runOnUiThread(runnable);
            }
        } catch (Exception e) {
        }
    }
}
