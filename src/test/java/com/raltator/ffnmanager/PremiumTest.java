/*
 * Checks buying premium through the billing client and earning a free key through a rewarded ad.
 * Products and owned purchases live in static lists on BillingClientImpl, which clearBilling
 * empties before and after every test so none carries over. openPremium lists the 1-, 3- and
 * 12-month products, registers, waits for them and opens the premium screen. purchase builds a
 * Purchase from JSON with a product id, token and state, and premium reads the account's Premium
 * value from the test server's store by logging in again. The ad test drives AdManager's countdown
 * by idling the main looper in simulated seconds.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import app.ui.AdManager;
import com.android.billingclient.api.BillingClientImpl;
import com.google.android.gms.ads.rewarded.RewardedAd;

/** Premium bought through the billing stand-in, and a free key earned through a rewarded ad. */
public class PremiumTest extends AppTest {

    @Before
    @After
    public void clearBilling() {
        BillingClientImpl.catalogue.clear();
        BillingClientImpl.purchases.clear();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    Object premium(String user) {
        // A fresh login reads the store as it is now: 0 before premium is granted and 1 after.
        return server.store.login(user, "secret1").get("Premium");
    }

    /** Puts the server's products on sale, registers and opens the premium screen. */
    ViewGroup openPremium(String user) throws Exception {
        for (String months : new String[] {"1", "3", "12"}) {
            // Product ids follow ffn_<months>_months with the price $<months>.99, so the 3-month
            // button reads $3.99 - 3 months.
            BillingClientImpl.catalogue.add(new SkuDetails("{\"productId\":\"ffn_" + months + "_months\",\"type\":\"inapp\",\"price\":\"$" + months + ".99\"}"));
        }
        register(user, "secret1");
        waitForProducts();
        return reopenPremium();
    }

    ViewGroup reopenPremium() {
        ViewGroup buttons = openPremiumScreen();
        assertTrue(visible(R.id.BuyPremium));
        return buttons;
    }

    Purchase purchase(String productId, String token, int state) throws Exception {
        // The tests use state 1 for a purchase that grants premium and 4 for a pending one that
        // grants nothing.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}");
    }

    @Test
    public void buyingPremiumMakesTheAccountPremium() throws Exception {
        ViewGroup buttons = openPremium("pia@example.com");
        // Three products give three buttons, in catalogue order.
        assertEquals(3, buttons.getChildCount());
        assertEquals("$3.99 - 3 months", ((Button) buttons.getChildAt(1)).getText().toString());
        String date = text(R.id.DatePremium);
        assertFalse(visible(R.id.QrCode) || visible(R.id.QrScanner));

        // Nothing bought: billing answers code 3 and the account stays as it was.
        buttons.getChildAt(1).performClick();
        assertFalse(visible(R.id.BuyPremium));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(l -> l.msg.endsWith("Error response code: 3")));
        assertEquals(date, text(R.id.DatePremium));
        assertEquals(0, premium("pia@example.com"));

        // The bought purchase counts only once its token is in the server's paidPurchases. It is
        // then consumed, leaving purchases empty; the account becomes premium, the server's end
        // date shows in yellow, and the QR buttons appear.
        BillingClientImpl.purchases.add(purchase("ffn_3_months", "tok-pia", 1));
        server.store.paidPurchases.add("tok-pia");
        buy(reopenPremium(), 1);
        waitFor(() -> !text(R.id.DatePremium).equals(date));
        assertTrue(BillingClientImpl.purchases.isEmpty());
        assertEquals(1, premium("pia@example.com"));
        Object until = server.store.login("pia@example.com", "secret1").get("DatePremium");
        assertEquals(app.ui.AppBase.formatDate((String) until), text(R.id.DatePremium));
        assertEquals(Color.YELLOW, ((TextView) activity.findViewById(R.id.DatePremium)).getCurrentTextColor());
        assertTrue(visible(R.id.QrCode) && visible(R.id.QrScanner));
    }

    /**
     * Button i's top margin is step times its index among the server's premium types, and all
     * buttons share one height and width.
     */
    void assertButtons(ViewGroup buttons, int step, int height, int width, int... typeIndex) {
        assertEquals(typeIndex.length, buttons.getChildCount());
        for (int i = 0; i < typeIndex.length; i++) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttons.getChildAt(i).getLayoutParams();
            assertEquals(step * typeIndex[i], lp.topMargin);
            assertEquals(height, lp.height);
            assertEquals(width, lp.width);
        }
    }

    @Test
    public void buttonsStepByTypeIndexTypeCountAndScreenSize() throws Exception {
        // mdpi: one dp is one pixel. The server sells types 1, 3 and 12.
        ViewGroup buttons = openPremium("lay@example.com");
        // Three types 1, 3 and 12: the step is 60, the buttons are 42×180, and the indexes are 0,
        // 1, 2.
        assertButtons(buttons, 60, 42, 180, 0, 1, 2);
        FileBrowser.sessionManager.saveSessionData(new JSONObject().put("PremiumTypes", "1,2,3,6,12"));
        // With five types from the session the step shrinks to 50, and the products for 1, 3 and
        // 12 sit at indexes 0, 2 and 4.
        assertButtons(reopenPremium(), 50, 42, 180, 0, 2, 4);

        RuntimeEnvironment.setQualifiers("+large");
        // A large screen raises the height to 52 and the width to 230, and the step to 60 for five
        // types and 70 for three.
        assertButtons(reopenPremium(), 60, 52, 230, 0, 2, 4);
        FileBrowser.sessionManager.saveSessionData(new JSONObject().put("PremiumTypes", "1,3,12"));
        assertButtons(reopenPremium(), 70, 52, 230, 0, 1, 2);
    }

    @Test
    public void pendingPurchaseAndUnreadyClientGrantNothing() throws Exception {
        ViewGroup buttons = openPremium("pen@example.com");
        // The pending purchase is taken off the list but grants nothing, even after a second's
        // wait for the server.
        BillingClientImpl.purchases.add(purchase("ffn_12_months", "tok-pen", 4));
        buy(buttons, 2);
        assertTrue(BillingClientImpl.purchases.isEmpty());
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(0, premium("pen@example.com"));

        // A client not yet connected refuses at once with code -1, owned purchase or not.
        BillingClientImpl.purchases.add(purchase("ffn_12_months", "tok-pen2", 1));
        List<Integer> codes = new ArrayList<>();
        // A new client that has not connected replaces the activity's one; its listener records
        // every response code.
        activity.billingClient = new BillingClientImpl(activity, (result, purchases) -> codes.add(result.responseCode));
        buttons.getChildAt(2).performClick();
        assertEquals(Arrays.asList(-1), codes);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRewardedAdEarnsAKeyFromTheServer() throws Exception {
        // AdManager's countdown and both ads start empty. With no rewarded ad provided, the first
        // key click leaves rewardAd null.
        AdManager.countdown = 0;
        AdManager.rewardAd = null;
        AdManager.interstitialAd = null;
        RewardedAd.provide(null);
        licensing.LicenseChecker.provide(new licensing.LicenseChecker());
        register("ads@example.com", "secret1");
        String label = text(R.id.FreeKeyCodeText);

        // The open Ads form ticks once per simulated second, shown after the label: 3 seconds give
        // label 3.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Ads));
        assertTrue(visible(R.id.AdsForm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(label + " 3", text(R.id.FreeKeyCodeText));
        assertNull(AdManager.interstitialAd);

        click(R.id.btnFreeKeyCode);
        assertNull(AdManager.rewardAd);
        // Once an ad is provided, the two further clicks end with a 20-character key replacing the
        // label text.
        RewardedAd.provide(new RewardedAd());
        click(R.id.btnFreeKeyCode);
        click(R.id.btnFreeKeyCode);
        waitFor(() -> visible(R.id.FreeKeyCode));
        assertFalse(visible(R.id.FreeKeyCodeText));
        assertEquals(20, text(R.id.FreeKeyCode).length());

        // At tick 50 an interstitial is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(47));
        assertNotNull(AdManager.interstitialAd);

        // Closing the form hides the key, restores the plain label and resets the countdown to 0;
        // three more idle seconds leave the label unchanged, so the ticking has stopped.
        click(R.id.closeAdsForm);
        assertFalse(visible(R.id.AdsForm));
        assertFalse(visible(R.id.FreeKeyCode));
        assertEquals(label, text(R.id.FreeKeyCodeText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(label, text(R.id.FreeKeyCodeText));
        assertEquals(0, AdManager.countdown);
    }
}
