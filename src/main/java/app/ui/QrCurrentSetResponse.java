/*
 * Reply handler for the assign request sent by QrCurrentSetListener; the reply text itself is
 * never inspected.
 */
package app.ui;

import com.raltator.ffnmanager.FileBrowser;

import network.ResponseCallback;

import org.json.JSONObject;

public class QrCurrentSetResponse extends ResponseCallback {
        public final QrCurrentSetListener listener;
        public QrCurrentSetResponse(QrCurrentSetListener q) {
            super(1);
            this.listener = q;
        }

        @Override
        public void onResponse(String result) {
            try {
                // Only when the recorded mode is a remote folder is page 0 of directory "0"
                // refetched and written to the caches and then the saved session, in that order
                // because the session copies are read back from the caches.
                if (this.listener.mode.contains("remoteDir")) {
                    JSONObject remoteFL = FileBrowser.remoteClient.fetchDirPage("0", 0);
                    JSONObject sess = FileBrowser.sessionManager.getSessionData();
                    FileBrowser.localClient.cache.put("remoteFiles", remoteFL.getJSONArray("Files"));
                    FileBrowser.remoteClient.dirTree.put("remoteDir", remoteFL.getJSONArray("Dirs"));
                    sess.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                    sess.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                    FileBrowser.sessionManager.saveSessionData(sess);
                }
                // The listing is reloaded only if the browser is still in the mode recorded at
                // click time; if the user moved elsewhere meanwhile, the refresh is skipped.
                if (this.listener.mode.contentEquals(FileBrowser.currentMode)) {
                    AppBase.activity.runOnUiThread(new QrCurrentSetRefresh(this));
                }
            }catch (Exception e){}
        }
    }
