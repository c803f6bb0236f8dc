package app.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

public class ProgressHideListener implements View.OnClickListener {


    public ProgressHideListener(FileBrowser fileBrowser) {

    }

    @Override
    public void onClick(View v) {
        try {


            // Hiding the progress form also sets cancelled on the local client and marks the app
            // initialized.
            AppBase.initialized = true;
            FileBrowser.localClient.cancelled = true;
            ((RelativeLayout) AppBase.activity.findViewById(R.id.ProgressForm)).setVisibility(View.INVISIBLE);

        } catch (Exception e) {


        }
    }
}
