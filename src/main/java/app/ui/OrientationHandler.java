/*
 * Relays Android sensor events to a MainActivity: each reading makes the activity held since
 * construction refresh its orientation. Accuracy changes are ignored.
 */
package app.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.raltator.ffnmanager.MainActivity;
import base.BaseActivity;

public class OrientationHandler implements SensorEventListener {
    /**
     * Fixed at construction; every sensor reading is forwarded to this activity.
     */
    public final MainActivity activity;

    public OrientationHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        MainActivity mainActivity = activity;
        if (activity.getResources().getConfiguration().orientation == 1) {
            mainActivity = activity;
        }
        BaseActivity instance = MainActivity.currentActivity;
        mainActivity.updateOrientation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
