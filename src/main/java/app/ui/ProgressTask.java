package app.ui;

import android.os.AsyncTask;

import com.raltator.ffnmanager.FileBrowser;

import org.json.JSONObject;

/**
 * Follows one transfer's entry in progressInfo or uploadInfo and shows its percent while the
 * listing it started from is on screen. It ends when the entry is finished or gone, when the
 * transfer is stopped, or when no entry shows up within 3 s.
 */
public class ProgressTask extends AsyncTask<Void, Void, Void> {
    public final ProgressController controller;
    public final String targetFile;
    public final String copyMode;

    public ProgressTask(ProgressController controller, String targetFile, String copyMode) {
        this.controller = controller;
        this.targetFile = targetFile;
        this.copyMode = copyMode;
    }

    @Override
    public Void doInBackground(Void... params) {
        boolean seen = false;
        try {
            for (int waited = 0; !AppBase.stopRequested && !FileBrowser.localClient.cancelled; waited += 100) {
                JSONObject info = FileBrowser.localClient.progressInfo.optJSONObject(targetFile);
                if (info == null) {
                    info = FileBrowser.localClient.uploadInfo.optJSONObject(targetFile);
                }
                if (info == null ? seen || waited > 3000 : info.optBoolean("copy_finished", false)) {
                    break;
                }
                seen = info != null;
                if (seen && info.has("Percent") && copyMode.contentEquals(FileBrowser.currentMode)) {
                    controller.showProgress(info.getString("Percent"));
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
