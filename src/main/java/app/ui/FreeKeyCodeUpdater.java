/*
 * Runs on the UI thread to append suffix to the FreeKeyCodeText view. The first run saves the
 * view's text in owner.pendingKey, so later runs append to that saved text and suffixes do not
 * stack.
 */
package app.ui;

import android.widget.TextView;

import com.raltator.ffnmanager.R;

public class FreeKeyCodeUpdater implements Runnable {
    public final AdManager owner;
    public final String suffix;

    public FreeKeyCodeUpdater(AdManager owner, String suffix) {
        this.owner = owner;
        this.suffix = suffix;
    }

    @Override
    public void run() {
        TextView t = (TextView) AppBase.activity.findViewById(R.id.FreeKeyCodeText);
        if (this.owner.pendingKey == null) this.owner.pendingKey = t.getText().toString();
        t.setText(this.owner.pendingKey + suffix);
    }
}
