/*
 * Reply handler for the QR set request; the reply text is not checked.
 */
package app.ui;

import com.raltator.ffnmanager.FileBrowser;

import network.ResponseCallback;

import org.json.JSONObject;

public class QrSetResponse extends ResponseCallback {
    public final QrSetListener listener;
    public QrSetResponse(QrSetListener q) {
        super(1);
        this.listener = q;
    }

    @Override
    public void onResponse(String result) {
        try {
            // The root remote page is refetched only for a remote mode; caches are filled before
            // the session because the session strings are read back from the caches.
            if (this.listener.mode.contains("remoteDir")) {
                JSONObject remoteFL = FileBrowser.remoteClient.fetchDirPage("0", 0);
                JSONObject sess = FileBrowser.sessionManager.getSessionData();
                FileBrowser.localClient.cache.put("remoteFiles", remoteFL.getJSONArray("Files"));
                FileBrowser.remoteClient.dirTree.put("remoteDir", remoteFL.getJSONArray("Dirs"));
                sess.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                sess.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                FileBrowser.sessionManager.saveSessionData(sess);
            }
            // Refresh only when currentMode still equals the mode captured when the code was
            // generated, so navigating away meanwhile leaves the new view alone.
            if (this.listener.mode.contentEquals(FileBrowser.currentMode)) {
                AppBase.activity.runOnUiThread(new QrSetRefresh(this));
            }
        }catch (Exception e){}
    }
}
