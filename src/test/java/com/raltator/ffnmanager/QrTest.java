/*
 * Drives the QR-code feature through the activity against the test server. account() seeds a cloud
 * folder, premium() buys premium so the QR buttons appear, and openCloud, check, share and scan
 * then work the file table, finding rows by their shown name. They must run in that order, since
 * share and scan need the premium buttons and a listing that shows a.txt. Server answers arrive
 * asynchronously, so each step that depends on the screen waits through waitFor instead of
 * asserting at once.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.ui.TextHolder;
import com.android.billingclient.api.BillingClientImpl;

/** QR codes: share checked cloud entries, manage a code, scan a code. */
public class QrTest extends AppTest {

    @Before
    public void clearBilling() {
        // catalogue and purchases are static lists. Without this, a purchase added in one test
        // would still be owned in the next, and BuyIntentCallable grants a buy intent for any
        // owned purchase of the SKU.
        BillingClientImpl.catalogue.clear();
        BillingClientImpl.purchases.clear();
    }

    /** Registers and puts a folder Docs in the cloud: a.txt, b.txt, c.txt, Sub (with s.txt), Tmp. */
    void account(String user) throws Exception {
        register(user, "secret1");
        JSONObject s = FileBrowser.sessionManager.getSessionData();
        // Parent "0" puts Docs at the top of the account's cloud; the returned map's IDDir is the
        // parent id for Sub and Tmp.
        Map<String, Object> docs = server.store.addDir(server.store.account(s.getString("sess")), "0", "Docs");
        String id = String.valueOf(docs.get("IDDir"));
        Map<String, Object> sub = server.store.addDir(server.store.account(s.getString("sess")), id, "Sub");
        server.store.addDir(server.store.account(s.getString("sess")), id, "Tmp");
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
            server.store.upload(s.getString("UserID"), s.getString("upl_sess"), id, name, new byte[10]);
        }
        server.store.upload(s.getString("UserID"), s.getString("upl_sess"), String.valueOf(sub.get("IDDir")), "s.txt", new byte[10]);
    }

    /** Buys premium through the premium screen with a purchase set in the billing stand-in. */
    void premium(String user) throws Exception {
        waitForProducts();
        BillingClientImpl.catalogue.add(new SkuDetails("{\"productId\":\"ffn_1_months\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
        // The token is tok- plus the user, so each account's purchase matches the one token the
        // next line adds to the server's paidPurchases.
        BillingClientImpl.purchases.add(new Purchase("{\"productId\":\"ffn_1_months\",\"purchaseToken\":\"tok-" + user + "\",\"purchaseState\":1}"));
        server.store.paidPurchases.add("tok-" + user);
        buy(openPremiumScreen(), 0);
        waitFor(() -> visible(R.id.QrCode) && visible(R.id.QrScanner));
    }

    /**
     * Matches a row of R.id.DirsFiles by its second cell, which shows the name after one leading
     * space, and returns null when no row matches, which callers treat as "not listed yet". The
     * first cell is the check box that check() clicks; a fourth cell, when present, is the QR
     * icon.
     */
    View row(String name) {
        TableLayout rows = activity.findViewById(R.id.DirsFiles);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().equals(" " + name)) {
                return row;
            }
        }
        return null;
    }

    /** Opens the cloud from the root listing, then the named folders. */
    void openCloud(String... folders) {
        TableLayout parent = activity.findViewById(R.id.ParrentDir);
        // The root listing must be built before its cloud entry can be clicked, and that entry is
        // found by its TextHolder tag value "remoteDir", not by position.
        waitFor(() -> parent.getChildCount() > 0 && FileBrowser.currentMode.equals("root"));
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (((TextHolder) parent.getChildAt(i).getTag()).value.equals("remoteDir")) {
                parent.getChildAt(i).performClick();
            }
        }
        for (String folder : folders) {
            waitFor(() -> row(folder) != null);
            row(folder).performClick();
        }
        // Ending on a.txt means the last folder named must be Docs, as account() lays it out.
        waitFor(() -> row("a.txt") != null);
    }

    void check(String... names) {
        for (String name : names) {
            waitFor(() -> row(name) != null);
            ((ViewGroup) row(name)).getChildAt(0).performClick();
        }
    }

    boolean hasQrIcon(String name) {
        // A shared entry's row gains a fourth cell, the QR icon at index 3 that opens its code.
        return row(name) != null && ((ViewGroup) row(name)).getChildCount() == 4;
    }

    /** The text that the shown QR image encodes. */
    String shownCode() throws Exception {
        // Reads the image's pixels and decodes them with ZXing, so tests compare the code's text
        // rather than the bitmap; PURE_BARCODE tells the reader the image holds only an unrotated
        // code.
        Bitmap b = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_img)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Checks the entries, shares them under a new code and returns the code. */
    String share(String... names) throws Exception {
        check(names);
        click(R.id.QrCode);
        assertTrue(visible(R.id.qr_window) && visible(R.id.qr_set));
        // The code is read before qr_set is clicked, because qr_set closes the window, as the next
        // assertion checks.
        String code = shownCode();
        click(R.id.qr_set);
        assertFalse(visible(R.id.qr_window) || visible(R.id.qr_set));
        return code;
    }

    /** Shows the scanner and hands it a code; waits for the access request's answer. */
    void scan(String code) throws Exception {
        // Keeps this exact array, so the wait below ends only once the cache holds a different
        // array object, that is, after the scan's answer has been stored; the comparison is by
        // reference, not content.
        JSONArray files = FileBrowser.localClient.cache.getJSONArray("remoteFiles");
        click(R.id.QrScanner);
        assertTrue(visible(R.id.qr_scanner_view));
        DecoratedBarcodeView scanner = activity.findViewById(R.id.qr_scanner_view);
        // Hands the result to the barcode view as if the camera had read it, with no raw bytes or
        // result points.
        assertTrue(scanner.barcodeView.deliver(new Result(code, null, null, BarcodeFormat.QR_CODE)));
        assertFalse(visible(R.id.qr_scanner_view));
        waitFor(() -> {
            try {
                return FileBrowser.localClient.cache.getJSONArray("remoteFiles") != files;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void sharingCheckedEntriesPutsThemUnderANewCode() throws Exception {
        account("qa@example.com");
        premium("qa@example.com");
        openCloud("Docs");
        String mode = FileBrowser.currentMode;
        String code = share("a.txt", "b.txt", "Sub");
        assertEquals(33, code.length());
        // The icons appear only after the share request's answer, hence the wait; a.txt was shared
        // in the same request, so it is checked without waiting.
        waitFor(() -> hasQrIcon("b.txt"));
        assertTrue(hasQrIcon("a.txt"));
        assertFalse(hasQrIcon("c.txt"));
        // Sharing leaves the listing's mode as it was, so the user stays in Docs.
        assertEquals(mode, FileBrowser.currentMode);
    }

    @Test
    public void aCodeIsShownDeletedOrAssignedToTheCheckedEntries() throws Exception {
        account("qm@example.com");
        premium("qm@example.com");
        openCloud("Docs");
        String code = share("a.txt");
        waitFor(() -> hasQrIcon("a.txt"));

        // b.txt and Tmp are checked before a.txt's code is opened, so qr_curr_set assigns that
        // existing code to them instead of making a new one.
        check("b.txt", "Tmp");
        ((ViewGroup) row("a.txt")).getChildAt(3).performClick();
        assertEquals(code, shownCode());
        assertTrue(visible(R.id.qr_window) && visible(R.id.qr_delete) && visible(R.id.qr_curr_set));
        click(R.id.qr_curr_set);
        assertFalse(visible(R.id.qr_window) || visible(R.id.qr_delete) || visible(R.id.qr_curr_set));
        waitFor(() -> hasQrIcon("b.txt"));
        assertFalse(hasQrIcon("c.txt"));

        // A code deleted beside a checked entry takes its "Add selected" away with it.
        share("c.txt");
        waitFor(() -> hasQrIcon("c.txt"));
        check("Sub");
        ((ViewGroup) row("c.txt")).getChildAt(3).performClick();
        click(R.id.qr_delete);
        assertFalse(visible(R.id.qr_window) || visible(R.id.qr_curr_set));
        waitFor(() -> !hasQrIcon("c.txt"));

        // The owner's own scan lists what the code holds.
        scan(code);
        // The mode turns -5 before the old listing (with Sub) is replaced, so the wait covers Sub
        // too.
        waitFor(() -> FileBrowser.currentMode.equals("remoteDir_-5") && row("b.txt") != null && row("Tmp") != null
                && row("Sub") == null);
        assertTrue(row("a.txt") != null);

        // In the shared folder (-5) only the code and its delete button show, with the premium screen.
        ((ViewGroup) row("a.txt")).getChildAt(3).performClick();
        assertTrue(visible(R.id.qr_delete) && visible(R.id.BuyPremium));
        assertFalse(visible(R.id.qr_curr_set));
        click(R.id.BuyPremium);
        click(R.id.qr_delete);
        // Deleting from inside the shared folder empties the listing but keeps the mode at
        // remoteDir_-5.
        waitFor(() -> activity.<TableLayout>findViewById(R.id.DirsFiles).getChildCount() == 0 && FileBrowser.currentMode.equals("remoteDir_-5"));

        // A deleted code opens nothing.
        ((ViewGroup) activity.findViewById(R.id.ParrentDir)).getChildAt(0).performClick();
        waitFor(() -> row("Docs") != null);
        scan(code);
        assertEquals("remoteDir", FileBrowser.currentMode);
    }

    @Test
    public void aCodeOpensItsEntriesForAnotherAccount() throws Exception {
        account("qb@example.com");
        premium("qb@example.com");
        openCloud("Docs");
        String code = share("a.txt", "Sub", "Tmp");
        // Logs out through the options-menu handler directly; a second account then registers and
        // buys premium, so the scan below comes from someone other than the owner.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.LogOut));
        register("qc@example.com", "secret1");
        premium("qc@example.com");

        // A second tap hides the scanner; an unknown code leaves the screen as it was.
        click(R.id.QrScanner);
        assertTrue(visible(R.id.qr_scanner_view));
        click(R.id.QrScanner);
        assertFalse(visible(R.id.qr_scanner_view));
        scan("unknown");
        // A fresh account sits at the root listing, and an unknown code leaves it there.
        assertEquals("root", FileBrowser.currentMode);

        scan(code);
        waitFor(() -> FileBrowser.currentMode.equals("remoteDir_-5") && row("a.txt") != null && row("Sub") != null && row("Tmp") != null);
        // b.txt is in Docs but was not shared, so the other account does not see it.
        assertNull(row("b.txt"));
        row("Sub").performClick();
        // Opening the shared Sub lists its own file, so a shared folder's contents reach the
        // scanning account.
        waitFor(() -> row("s.txt") != null);
    }

    @Test
    public void onlyCheckedCloudEntriesGetACodeSizedForTheScreen() throws Exception {
        // Makes a local folder Music in external storage, so the local listing has a row to check.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        account("qr@example.com");
        premium("qr@example.com");
        check("Music");
        // With only a local entry checked, QrCode brings up the premium screen instead of a code
        // window.
        click(R.id.QrCode);
        assertTrue(visible(R.id.BuyPremium));
        click(R.id.BuyPremium);
        openCloud("Docs");
        click(R.id.QrCode);
        assertTrue(visible(R.id.BuyPremium));
        assertFalse(visible(R.id.qr_window));
        click(R.id.BuyPremium);

        // dpToPx(200) on a phone, dpToPx(400) on a tablet.
        check("c.txt");
        // Robolectric's "+" prefix adds to the current qualifiers, so the passes are the default
        // screen (200 px), a large screen (400 dp at 1 px per dp, 400 px) and large plus hdpi (400
        // dp times 1.5, 600 px).
        String[] qualifiers = {"", "+large", "+hdpi"};
        int[] sizes = {200, 400, 600};
        for (int i = 0; i < sizes.length; i++) {
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            click(R.id.QrCode);
            assertTrue(visible(R.id.qr_window));
            ImageView image = activity.findViewById(R.id.qr_img);
            assertEquals(sizes[i], ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            click(R.id.qr_window);
        }
    }
}
