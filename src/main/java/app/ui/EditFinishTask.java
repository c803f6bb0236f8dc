/*
 * Runnable that closes the three edit forms and reloads the current listing. In "root" mode it
 * first rebuilds the cached local folder tree and root file list, so the reload reads fresh
 * entries.
 */
package app.ui;

import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import org.json.JSONException;

public class EditFinishTask implements Runnable {
    public final FileBrowser browser;

    public EditFinishTask(FileBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void run() {
        AppBase.activity.findViewById(R.id.EditFormName).setVisibility(View.INVISIBLE);
        AppBase.activity.findViewById(R.id.EditDirName).setVisibility(View.INVISIBLE);
        AppBase.activity.findViewById(R.id.EditFileName).setVisibility(View.INVISIBLE);

        // Only the exact mode "root" refreshes the caches; a subfolder mode such as "root_x" goes
        // straight to loadDirectory.
        if (FileBrowser.currentMode.contentEquals("root")) {
            try {
                RemoteFileManager remote = FileBrowser.remoteClient;
                // If either put throws a JSONException, the earlier put stays in place and the
                // reload still runs.
                remote.dirTree.put("root", remote.listDirs(FileBrowser.localClient.rootPath));
                FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
            } catch (JSONException e) {}
        }

        browser.loadDirectory(FileBrowser.currentMode);
    }
}
