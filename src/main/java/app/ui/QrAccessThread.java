/*
 * Sends a QR code to the app/qrcode endpoint with the addAccess flag from a background thread,
 * then refreshes the cached remote listing. The response callback refetches the root remote page,
 * writes its Files and Dirs arrays into the shared caches and the saved session, and on a reply of
 * "1" switches the browser to the "-5" remote mode and loads it. The three QR panels are hidden as
 * soon as the request is started, not when the reply arrives.
 */
package app.ui;

import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.util.HashMap;

import network.ResponseCallback;

import org.json.JSONObject;

public class QrAccessThread extends Thread {

    public final String qrCode;

    public QrAccessThread(QrShareScreen state, String code) {
        this.qrCode = code;
    }

    @Override
    public void run() {
        try {
            // getString on a session without a "sess" key throws JSONException, so the catch ends
            // the run and the panels stay visible.
            String sess = FileBrowser.sessionManager.getSessionData().getString("sess");

            // An empty token skips the request but still falls through to hiding the panels below.
            if (sess.length() != 0) {
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("sess", sess);
                // IDFiles is sent as a fixed "1" together with the addAccess flag; no selected ids
                // are read here.
                postData.put("IDFiles", "1");
                postData.put("qrcode", this.qrCode);
                postData.put("addAccess", "1");
                HttpPostTask requestTask = new HttpPostTask(new ResponseCallback(1) {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // Refetches page 0 of directory "0" and stores its arrays in the
                            // in-memory caches first, because the session entries below are
                            // serialized from those caches before being saved.
                            JSONObject remoteFL = FileBrowser.remoteClient.fetchDirPage("0", 0);
                            JSONObject sess = FileBrowser.sessionManager.getSessionData();
                            FileBrowser.localClient.cache.put("remoteFiles", remoteFL.getJSONArray("Files"));
                            FileBrowser.remoteClient.dirTree.put("remoteDir", remoteFL.getJSONArray("Dirs"));
                            sess.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                            sess.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                            FileBrowser.sessionManager.saveSessionData(sess);
                            // Only an exact reply of "1" switches to the "-5" remote mode; the
                            // caches are refreshed whatever the reply.
                            if (result.contentEquals("1")) {
                                FileBrowser.currentMode = "remoteDir_-5";
                                FileBrowser.currentDir = "-5";
                                // The posted runnable reads currentMode when it executes on the UI
                                // thread, not when it is posted, so the new mode set just above is
                                // what gets loaded.
                                AppBase.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new FileBrowser().loadDirectory(FileBrowser.currentMode);
                                    }
                                });
                            }
                        }catch (Exception e){}
                    }
                });
                requestTask.url = AppBase.activity.getResources().getString(R.string.domain_url)+"app/qrcode";
                requestTask.params = postData;
                requestTask.startRequest();
            }
            // Views may only be changed on the UI thread.
            AppBase.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppBase.activity.findViewById(R.id.qr_window).setVisibility(View.INVISIBLE);
                    AppBase.activity.findViewById(R.id.qr_delete).setVisibility(View.INVISIBLE);
                    AppBase.activity.findViewById(R.id.qr_curr_set).setVisibility(View.INVISIBLE);
                }
            });
        }catch (Exception e){}
    }
}
