package app.ui;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Holds the AdManager that FreeKeyCodeThread reads through owner. The rewarded ad calls
 * onUserEarnedReward() when the user has earned the reward: the ad is used up and the free key is
 * fetched.
 */
public class ControllerCallbacks implements OnUserEarnedRewardListener {
    public final AdManager owner;

    public ControllerCallbacks(AdManager owner) {
        this.owner = owner;
    }

    @Override
    public void onUserEarnedReward() {
        AdManager.rewardAd = null;
        new FreeKeyCodeThread(this).start();
    }
}
