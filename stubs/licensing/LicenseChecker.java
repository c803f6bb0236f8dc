// Stand-in for Google Mobile Ads' interstitial ad (the type the code gives it; it checks no
// licence): no ad loads until a test provides one.
package licensing;

import android.content.Context;

public class LicenseChecker {
    private static LicenseChecker provided;

    public static synchronized void provide(LicenseChecker ad) {
        provided = ad;
    }

    /** Returns the provided ad once, or null. */
    public static synchronized LicenseChecker load(Context context) {
        // Returns at once, unlike the library's InterstitialAd.load, which answers later through a
        // callback.
        LicenseChecker ad = provided;
        provided = null;
        return ad;
    }
}
