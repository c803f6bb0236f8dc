/*
 * Starts a one-second tick loop on a new MainActivity.handler. Each tick runs only while AdsForm
 * is visible: it raises the shared AdManager.countdown, has the owner load an interstitial at tick
 * 50 if none is held, and runs owner.countdownTask on the UI thread.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

public class AdsRefreshTask implements Runnable {
    public final AdManager owner;

    public AdsRefreshTask(AdManager instance) {

        this.owner = instance;
    }

    @Override
    public void run() {
        final Runnable r = new Runnable() {
            public void run() {

                if (AppBase.activity.findViewById(R.id.AdsForm).getVisibility() == View.VISIBLE) {
                    try {
                        AdManager.countdown++;
                        if (AdManager.countdown == 50 && AdManager.interstitialAd == null) {
                            owner.loadInterstitialAd();
                        }

                        AppBase.activity.runOnUiThread(owner.countdownTask);
                    } catch (Exception e) {


                    } finally {
                        // Reposting happens in finally, so a tick that throws still schedules the
                        // next one; the loop ends only when a tick finds AdsForm not visible.
                        MainActivity.handler.postDelayed(this, 1000);
                    }
                }
            }
        };
        // Once countdown is nonzero, later calls start no second loop.
        if (AdManager.countdown == 0) {
            MainActivity.handler = new Handler();
            MainActivity.handler.postDelayed(r, 1000);
        }

    }
}
