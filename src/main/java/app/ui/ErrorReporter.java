/*
 * Keeps error messages in a JSON log and shows the latest one in the on-screen error banner.
 * showError always switches to the UI thread. When delayMillis is positive it also schedules an
 * ErrorHideTask, and clearing the handler first leaves only the newest hide queued. show instead
 * opens the premium purchase screen and starts the billing connection.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

import base.BaseActivity;

import org.json.JSONObject;

public class ErrorReporter {
    /**
     * Keys are the entry count at insert time ("0", "1", "2", ...), so each message takes the next
     * free key.
     */
    public JSONObject log = new JSONObject();
    public BaseActivity activity;
    /**
     * Bound to the looper of the thread that builds the reporter; both showError and ErrorHideTask
     * clear its whole queue.
     */
    public final Handler handler = new Handler();
    /**
     * Zero, the default, leaves the banner up until something else hides it; a positive value is
     * the hide delay in milliseconds.
     */
    public int delayMillis = 0;

    public ErrorReporter(BaseActivity activity) {
        this.activity = activity;
    }

    public void reportSelectFilesError() {
        showError(activity.getString(R.string.SelectSomeFilesDir));
        try {
            log.put(log.length() + "", activity.getString(R.string.SelectSomeFilesDir));
        } catch (Exception e) {}
    }

    public void reportNoInternet() {
        showError(activity.getString(R.string.noInternetConnection));
        try {
            log.put(log.length() + "", activity.getString(R.string.noInternetConnection));
        } catch (Exception e) {}
    }

    public void log(String message) {
        try {
            log.put(log.length() + "", message);
        } catch (Exception e) {}
    }

    /**
     * Shows the premium screen and asks the billing client for the products to buy.
     */
    public void show() {
        // activity must be a MainActivity here, or the cast throws ClassCastException.
        final MainActivity main = (MainActivity) activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.BuyPremium).setVisibility(View.VISIBLE);
                main.billingClient.startConnection(new PremiumSkuLoader(main));
            }
        });
    }

    public void showError(String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView errorsText = activity.findViewById(R.id.ErrorsText);
                errorsText.setText(message);
                activity.findViewById(R.id.Errors).setVisibility(View.VISIBLE);

                if (delayMillis > 0) {
                    // An earlier error's pending hide gives way to this one's.
                    handler.removeCallbacksAndMessages(null);
                    // This outer runnable runs on the handler's thread and reposts the hide to the
                    // UI thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new ErrorHideTask(ErrorReporter.this));
                        }
                    }, delayMillis);
                }
            }
        });
    }
}
