/*
 * Hides the FreeKeyCodeText label and shows keyCode in the FreeKeyCode view; it touches views, so
 * it has to run on the UI thread.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.raltator.ffnmanager.R;

public class FreeKeyCodeUpdater2 implements Runnable {

    public final String keyCode;

    public FreeKeyCodeUpdater2(AdManager instance, String keyCode) {

        this.keyCode = keyCode;
    }

    @Override
    public void run() {

        AppBase.activity.findViewById(R.id.FreeKeyCodeText).setVisibility(View.INVISIBLE);
        TextView tv = (TextView) AppBase.activity.findViewById(R.id.FreeKeyCode);
        tv.setText(keyCode);
        tv.setVisibility(View.VISIBLE);

    }
}
