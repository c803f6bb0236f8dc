package app.ui;

import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

public class ProgressHideListener implements View.OnClickListener {

    public ProgressHideListener(FileBrowser fileBrowser) {

    }

    @Override
    public void onClick(View v) {
        try {
            // Hiding the progress form also requests a stop of the batch and sets cancelled on the
            // local client.
            AppBase.stopRequested = true;
            FileBrowser.localClient.cancelled = true;
            AppBase.activity.findViewById(R.id.ProgressForm).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }
}
