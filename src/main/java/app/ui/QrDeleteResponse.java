/*
 * Reply handler for the QR delete request; the reply text is ignored.
 */
package app.ui;

import com.raltator.ffnmanager.FileBrowser;

import network.ResponseCallback;

import org.json.JSONObject;

public class QrDeleteResponse extends ResponseCallback {
        public final QrDeleteListener listener;
        public QrDeleteResponse(QrDeleteListener q) {
            super(1);
            this.listener = q;
        }

        @Override
        public void onResponse(String result) {
            try {
                // Unlike the set and assign handlers, the remote root page is refetched and
                // persisted for any recorded mode, caches first because the session copies are
                // serialized from them.
                JSONObject remoteFL = FileBrowser.remoteClient.fetchDirPage("0", 0);
                JSONObject sess = FileBrowser.sessionManager.getSessionData();
                FileBrowser.localClient.cache.put("remoteFiles", remoteFL.getJSONArray("Files"));
                FileBrowser.remoteClient.dirTree.put("remoteDir", remoteFL.getJSONArray("Dirs"));
                sess.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                sess.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                FileBrowser.sessionManager.saveSessionData(sess);
                // The refresh is posted only while the browser still shows the mode recorded when
                // the delete button was clicked.
                if (this.listener.mode.contentEquals(FileBrowser.currentMode)) {
                    AppBase.activity.runOnUiThread(new QrDeleteRefresh(this));
                }
            }catch (Exception e){}
        }
    }
