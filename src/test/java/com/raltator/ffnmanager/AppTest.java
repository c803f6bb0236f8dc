/*
 * Base for the Robolectric tests: one test server per test class on port 8443 with a fresh
 * temporary store, a fully set-up activity per test, and helpers that type, click and poll. Work
 * on background threads reaches the views only through the main looper, so every wait idles that
 * looper before it tests its condition. openPremiumScreen and buy add the premium-screen and
 * billing steps on top.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import com.android.billingclient.api.ProxyBillingActivity;

import app.ui.AppBase;
import server.AppServer;

/**
 * Starts the server stand-in on the port that domain_url names and the app's screen, and drives
 * the screen as a user does, waiting for the app's background work to reach the main looper.
 * Conscrypt stays out: its EC parameters break the JDK's TLS that both ends use here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    static AppServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The store is a new temporary directory per class, so accounts carry between the tests of
        // one class but not into the next class.
        server = AppServer.start(8443, Files.createTempDirectory("server"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        // Static state outlives each test in the same JVM, so the stop flag and the current mode
        // are reset before the activity is built.
        AppBase.stopRequested = false;
        FileBrowser.currentMode = "";
        // setup drives the activity through create, start and resume and makes it visible, so
        // onCreate's session read and requests start here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    /** Idles the main looper until the condition holds, for at most 30 s. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs every task already posted to the main looper, which is where results from
            // background threads land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // After 30 s the assertion fails the test with "timed out"; otherwise the loop sleeps
            // 20 ms to let background work progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Registers a new account through the registration tab and waits for the account screen. */
    void register(String user, String pass) {
        click(R.id.RegistrationBookMark);
        type(R.id.RegistrationUser, user);
        type(R.id.RegistrationPassword, pass);
        click(R.id.btnRegistration);
        waitFor(() -> visible(R.id.UserMain));
    }

    /** Waits for the products that the start fetched into the settings. */
    void waitForProducts() {
        waitFor(() -> {
            try {
                // skuList appears in the saved settings once the product list fetched in onCreate
                // is stored; a read failure counts as not yet.
                return FileBrowser.sessionManager.getSessionData().has("skuList");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Opens the premium screen from the menu and waits for its buy buttons. */
    ViewGroup openPremiumScreen() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Premium));
        ViewGroup buttons = activity.findViewById(R.id.BuyPremiumButtons);
        waitFor(() -> buttons.getChildCount() > 0);
        return buttons;
    }

    /** Taps a buy button and lets billing's purchase screen, started by the flow, answer. */
    void buy(ViewGroup buttons, int index) {
        buttons.getChildAt(index).performClick();
        // The buy button starts billing's ProxyBillingActivity by intent; setting up an activity
        // from that intent here lets the billing screen run and answer.
        Robolectric.buildActivity(ProxyBillingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }
}
