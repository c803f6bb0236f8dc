// Stand-in for Google Mobile Ads' reward listener.
package com.google.android.gms.ads;

public interface OnUserEarnedRewardListener {
    /** The user earned the reward. */
    void onUserEarnedReward();
}
