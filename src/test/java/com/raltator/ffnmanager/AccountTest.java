/*
 * Covers the account flow through the real screen and the test server. Registration fills the
 * account view, LogOut empties the stored session, and bad credentials paint the fields with the
 * error background. A rebuilt activity resumes from the saved session. Every test registers its
 * own address, because accounts stay on the server for the whole class.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Register, log in, resume and log out against the server stand-in. */
public class AccountTest extends AppTest {

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registerLogOutAndLogInAgain() throws Exception {
        register("ann@example.com", "secret1");
        assertEquals("ann@example.com", text(R.id.UserName));
        // A fresh registration comes back with a non-empty premium date.
        assertFalse(text(R.id.DatePremium).isEmpty());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.LogOut));
        assertTrue(visible(R.id.LoginRegLayout));
        assertFalse(visible(R.id.UserMain));
        // LogOut stores an empty sess rather than dropping the key, so getString still succeeds.
        assertEquals("", FileBrowser.sessionManager.getSessionData().getString("sess"));

        // register left the registration tab selected, so the login tab is chosen before typing.
        click(R.id.LoginBookMark);
        type(R.id.UserLogin, "ann@example.com");
        type(R.id.UserPassword, "secret1");
        click(R.id.btnLogin);
        waitFor(() -> visible(R.id.UserMain));
        assertEquals("ann@example.com", text(R.id.UserName));
    }

    @Test
    public void wrongPasswordAndTakenNameMarkTheFields() throws Exception {
        register("bob@example.com", "secret2");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.LogOut));

        type(R.id.UserLogin, "bob@example.com");
        type(R.id.UserPassword, "wrong-password");
        click(R.id.btnLogin);
        // The wait compares the drawable resource each field's background was created from, as
        // Robolectric's shadow records it.
        waitFor(() -> shadowOf(activity.findViewById(R.id.UserPassword).getBackground()).getCreatedFromResId() == R.drawable.edittext_background_error);
        assertEquals(R.drawable.edittext_background_error, shadowOf(activity.findViewById(R.id.UserLogin).getBackground()).getCreatedFromResId());
        assertFalse(visible(R.id.UserMain));

        // Registering an address that already exists marks both registration fields.
        click(R.id.RegistrationBookMark);
        type(R.id.RegistrationUser, "bob@example.com");
        type(R.id.RegistrationPassword, "secret3");
        click(R.id.btnRegistration);
        waitFor(() -> shadowOf(activity.findViewById(R.id.RegistrationUser).getBackground()).getCreatedFromResId() == R.drawable.edittext_background_error);
        assertEquals(R.drawable.edittext_background_error, shadowOf(activity.findViewById(R.id.RegistrationPassword).getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyFieldsSendNothing() throws Exception {
        // A request for an unknown account would come back refused and mark the fields.
        type(R.id.UserLogin, "nobody@example.com");
        type(R.id.UserPassword, " ");
        click(R.id.btnLogin);
        // A fixed sleep and then one looper idle give any reply time to arrive; the login field
        // keeps its normal background, so no refusal came back.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertFalse(visible(R.id.UserMain));
        assertEquals(R.drawable.edittext_background, shadowOf(activity.findViewById(R.id.UserLogin).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aNewStartResumesTheSessionWithItsSettings() throws Exception {
        register("cid@example.com", "secret4");
        // The first activity is destroyed, so the new one has only the saved session to resume
        // from.
        stopApp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> visible(R.id.UserMain));
        assertEquals("cid@example.com", text(R.id.UserName));
        JSONObject settings = FileBrowser.sessionManager.getSessionData();
        // PremiumTypes, stored with the session, survives the restart as the server sent it.
        assertEquals("1,3,12", settings.getString("PremiumTypes"));
        assertFalse(settings.getString("sess").isEmpty());
    }
}
