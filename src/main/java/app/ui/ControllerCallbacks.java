package app.ui;

/**
 * Holds the AdManager that FreeKeyCodeThread reads through owner. The rewarded ad calls a() when
 * the user has earned the reward: the ad is used up and the free key is fetched.
 */
public class ControllerCallbacks implements r1.n_2 {
    public final AdManager owner;

    public ControllerCallbacks(AdManager owner) {
        this.owner = owner;
    }

    @Override
    public void a() {
        AdManager.rewardAd = null;
        new FreeKeyCodeThread(this).start();
    }
}
