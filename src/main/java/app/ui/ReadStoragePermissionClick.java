/*
 * Asks for READ_EXTERNAL_STORAGE when the view is clicked; request code 0 distinguishes this reply
 * from the write request, which uses 1.
 */
package app.ui;

import android.Manifest;
import android.view.View;

import com.raltator.ffnmanager.MainActivity;

public class ReadStoragePermissionClick implements View.OnClickListener {
    public final MainActivity activity;

    public ReadStoragePermissionClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.requestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                0);
    }
}
