/*
 * After a server reply, refetches the remote top-level page and stores its Files and Dirs in the
 * shared caches and session data. The list is redrawn only when the reply contains "1", the mode
 * is still shown and no confirmation is pending.
 */
package app.ui;

import org.json.JSONObject;

import network.ResponseCallback;

import static com.raltator.ffnmanager.FileBrowser.confirmPending;
import static com.raltator.ffnmanager.FileBrowser.currentMode;
import static com.raltator.ffnmanager.FileBrowser.localClient;
import static com.raltator.ffnmanager.FileBrowser.remoteClient;
import static com.raltator.ffnmanager.FileBrowser.sessionManager;

// Callback that refreshes the file list after a remote delete request.
public class RefreshCallback extends ResponseCallback {
    public final String mode;

    public RefreshCallback(DirectoryActions owner, String mode) {
        super(1);
        this.mode = mode;
    }

    /**
     * The caches are refreshed on every reply, before the "1" check. Any exception is swallowed.
     */
    @Override
    public void onResponse(String r) {
        try {
            JSONObject tempMain = remoteClient.fetchDirPage("0", 0);
            JSONObject sessObj = sessionManager.getSessionData();
            localClient.cache.put("remoteFiles", tempMain.getJSONArray("Files"));
            remoteClient.dirTree.put("remoteDir", tempMain.getJSONArray("Dirs"));
            sessObj.put("Files", localClient.cache.getJSONArray("remoteFiles").toString());
            sessObj.put("Dirs", remoteClient.dirTree.getJSONArray("remoteDir").toString());
            sessionManager.saveSessionData(sessObj);
            if (r.contains("1")) {
                if (mode.contentEquals(currentMode)) {
                    AppBase.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // confirmPending is read on the UI thread when the Runnable runs, not
                            // when the reply arrived.
                            if (!confirmPending) {
                                DirectoryActions.refreshList(mode);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }
}
