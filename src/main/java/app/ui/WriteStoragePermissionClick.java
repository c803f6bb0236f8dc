/*
 * Asks for WRITE_EXTERNAL_STORAGE when the view is clicked; request code 1 distinguishes this
 * reply from the read request, which uses 0.
 */
package app.ui;

import android.Manifest;
import android.view.View;

import com.raltator.ffnmanager.MainActivity;

public class WriteStoragePermissionClick implements View.OnClickListener {
    public final MainActivity activity;

    public WriteStoragePermissionClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }
}
