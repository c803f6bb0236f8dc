/*
 * Hides the error banner and empties its text. It then drops every pending callback and message on
 * the reporter's handler, including any other scheduled hide.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.raltator.ffnmanager.R;

public class ErrorHideTask implements Runnable {
    public final ErrorReporter reporter;

    public ErrorHideTask(ErrorReporter reporter) {
        this.reporter = reporter;
    }

    public void run() {
        TextView errorsText = reporter.activity.findViewById(R.id.ErrorsText);

        reporter.activity.findViewById(R.id.Errors).setVisibility(View.INVISIBLE);
        errorsText.setText("");

        reporter.handler.removeCallbacksAndMessages(null);
    }
}
