package base;

import android.app.Activity;

/**
 * The activity type the screen helpers hold: MainActivity extends it.
 */
public abstract class BaseActivity extends Activity {
}
