// Stand-in for Google Mobile Ads' rewarded ad: no ad loads until a test provides one; showing it
// reports the reward once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static RewardedAd provided;
    private boolean shown;

    public static synchronized void provide(RewardedAd ad) {
        provided = ad;
    }

    /** Returns the provided ad once, or null. */
    public static synchronized RewardedAd load(Context context) {
        RewardedAd ad = provided;
        provided = null;
        return ad;
    }

    /** Shows the ad: the first showing reports the reward to the listener. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (shown) {
            return;
        }
        shown = true;
        listener.onUserEarnedReward();
    }
}
