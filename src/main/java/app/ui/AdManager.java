package app.ui;

import android.app.Activity;

import licensing.LicenseChecker;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Holds the loaded ads of the free-key form and the countdown that AdsRefreshTask ticks while
 * the form is open.
 */
public class AdManager {
    public static int countdown = 0;
    public static RewardedAd rewardAd = null;
    public static LicenseChecker interstitialAd = null;
    public final Activity activity;
    /**
     * The free-key label's text before the countdown was added to it.
     */
    public String pendingKey = null;
    /**
     * Shows the countdown after the free-key label; posted to the UI thread on each tick.
     */
    public final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            new FreeKeyCodeUpdater(AdManager.this, " " + countdown).run();
        }
    };

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void loadAd() {
        rewardAd = RewardedAd.load(activity);
    }

    public void loadInterstitialAd() {
        interstitialAd = LicenseChecker.load(activity);
    }
}
