// Stand-in for Google Mobile Ads' rewarded ad: no ad loads until a test provides one; showing it
// reports the reward once.
package e2;

import android.app.Activity;
import android.content.Context;

public class a_2 {
    private static a_2 provided;
    private boolean shown;

    public static synchronized void provide(a_2 ad) {
        provided = ad;
    }

    /** Returns the provided ad once, or null. */
    public static synchronized a_2 load(Context context) {
        a_2 ad = provided;
        provided = null;
        return ad;
    }

    /** Shows the ad: the first showing reports the reward to the listener. */
    public void a(Activity activity, r1.n_2 listener) {
        if (shown) {
            return;
        }
        shown = true;
        listener.a();
    }
}
