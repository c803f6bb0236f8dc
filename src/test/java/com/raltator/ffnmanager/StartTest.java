/*
 * Exercises the screen before any login, against the test server: the start layout, the tabs,
 * registration input checks, the storage permission buttons, the error banner's timer, the
 * orientation lock and the keyboard resizer. Robolectric shadows drive what a device would: the
 * main looper's clock, sensor events and the last permission request.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import app.ui.AppBase;

/** The start, against the server stand-in, and the screen's own jobs before any account. */
public class StartTest extends AppTest {

    @Test
    public void startsWithTheLoginFormAndFetchesTheProducts() throws Exception {
        waitForProducts();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LoginRegLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LoginLayout).getVisibility());
        // The hidden forms are INVISIBLE, not GONE, so they keep their layout space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.RegistrationLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.UserMain).getVisibility());
    }

    @Test
    public void tabsSwitchBetweenLoginAndRegistration() {
        activity.findViewById(R.id.RegistrationBookMark).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RegistrationLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.LoginLayout).getVisibility());
        activity.findViewById(R.id.LoginBookMark).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LoginLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.RegistrationLayout).getVisibility());
    }

    @Test
    public void registrationWithBadInputMarksBothFields() {
        EditText user = activity.findViewById(R.id.RegistrationUser);
        EditText pass = activity.findViewById(R.id.RegistrationPassword);
        // Kept so the test can see that the click replaced the field's drawable.
        android.graphics.drawable.Drawable before = user.getBackground();
        user.setText("no-at-sign");
        // register() accepts this password elsewhere, yet the assertions below expect it marked
        // too: a bad user name alone marks both fields.
        pass.setText("secret1");
        activity.findViewById(R.id.btnRegistration).performClick();
        assertNotEquals(before, user.getBackground());
        // getCreatedFromResId names the resource a drawable came from, which tells the error
        // background apart without comparing pixels.
        assertEquals(R.drawable.edittext_background_error, shadowOf(user.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.edittext_background_error, shadowOf(pass.getBackground()).getCreatedFromResId());
    }

    @Test
    public void permissionButtonsRequestStorage() {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btnReadPermission).performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);
        activity.findViewById(R.id.btnWritePermission).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void errorBannerShowsAndHidesAfterItsDelay() {
        AppBase.errorReporter.delayMillis = 500;
        AppBase.errorReporter.reportSelectFilesError();
        // idle() runs only tasks already due, so the banner shows but the hide scheduled 500 ms
        // later has not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Errors).getVisibility());
        assertEquals(activity.getString(R.string.SelectSomeFilesDir), ((TextView) activity.findViewById(R.id.ErrorsText)).getText().toString());
        // Advancing the looper clock 600 ms passes the 500 ms delay, so the hide runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Errors).getVisibility());
    }

    @Test
    public void sensorEventsKeepAPhoneUprightAndTheKeyboardResizerFollowsTheWindow() {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(MainActivity.SENSOR_SERVICE));
        // Gravity entirely on the y axis (0, 9.8, 0) means the device stands upright, which locks
        // the screen to portrait.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{0, 9.8f, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        View content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A global layout pass makes the resizer set the content's height to the root view's
        // height.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(content.getRootView().getHeight(), content.getLayoutParams().height);
    }
}
