package app.ui;

import android.view.View;
import android.widget.TextView;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

/**
 * Shows a transfer's progress in the progress form and brings the bottom menu back when the
 * transfer ends. Any thread may call it.
 */
public class ProgressController {

    public void showProgress(final String percent) {
        AppBase.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppBase.activity.findViewById(R.id.ProgressForm).setVisibility(View.VISIBLE);
                ((TextView) AppBase.activity.findViewById(R.id.PercentProgress)).setText(percent);
            }
        });
    }

    public void onTransferDone() {
        AppBase.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppBase.activity.findViewById(R.id.ProgressForm).setVisibility(View.INVISIBLE);
                AppBase.activity.findViewById(R.id.CopyMove).setVisibility(View.INVISIBLE);
                AppBase.activity.findViewById(R.id.bottomMenu).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A failed batch leaves no stop or cancel pending for the next one.
     */
    public void onTransferFailed() {
        AppBase.stopRequested = false;
        FileBrowser.localClient.cancelled = false;
        onTransferDone();
    }
}
