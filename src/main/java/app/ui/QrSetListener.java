/*
 * Handles the confirm button under a freshly generated QR code: it turns the pre-split file and
 * folder entries into comma-separated id lists, posts them with the session token and the code to
 * app/qrcode, and closes the QR window. QrSetResponse receives the reply and reads mode to decide
 * on a refresh.
 */
package app.ui;

import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.util.HashMap;

public class QrSetListener implements View.OnClickListener {

    /**
     * QrShareScreen passes these already split into remote file and folder entries; either may be
     * empty, but it only creates the listener when at least one is not.
     */
    public final String[] files;
    public final String[] dirs;
    public final String qrCode;
    public final String mode;
    public QrSetListener(QrShareScreen state, String[] fileArray, String[] dirArray, String qrCode, String mode) {
        this.files = fileArray;
        this.dirs = dirArray;
        this.qrCode = qrCode;
        this.mode = mode;
    }
    @Override
    public void onClick(View v) {
        HashMap<String, String> postData = new HashMap<String, String>();
        try {
            String sess = FileBrowser.sessionManager.getSessionData().getString("sess");
            StringBuilder addFil  = new StringBuilder();
            StringBuilder addDir  = new StringBuilder();
            if(files.length > 0) {
                // File ids sit between "_file_" and the first "|", folder ids after the last "_";
                // two files with ids 42 and 57 give "42,57".
                addFil.append(files[0].substring(files[0].indexOf("_file_") + 6, files[0].indexOf("|")));
                for (int i = 1; i < files.length; i++) {
                    addFil.append("," + files[i].substring(files[i].indexOf("_file_") + 6, files[i].indexOf("|")));
                }
            }
            if(dirs.length > 0) {
                addDir.append(dirs[0].substring(dirs[0].lastIndexOf("_") + 1));
                for (int i = 1; i < dirs.length; i++) {
                    addDir.append("," + dirs[i].substring(dirs[i].lastIndexOf("_") + 1));
                }
            }

            // Without a token nothing is posted, but the window and set button are still hidden
            // below.
            if(sess.length() != 0) {

                postData.put("sess", sess);
                if (this.files.length > 0) {
                    postData.put("IDFiles", addFil.toString());
                }
                if (this.dirs.length > 0) {
                    postData.put("IDDirs", addDir.toString());
                }
                postData.put("qrcode", this.qrCode);
                HttpPostTask requestTask = new HttpPostTask(new QrSetResponse(this));
                requestTask.url = AppBase.activity.getResources().getString(R.string.domain_url)+"app/qrcode";
                requestTask.params = postData;
                requestTask.startRequest();
            }
            // Only the window and set button are hidden here; the delete and assign buttons are
            // left as they were.
            AppBase.activity.findViewById(R.id.qr_window).setVisibility(View.INVISIBLE);
            AppBase.activity.findViewById(R.id.qr_set).setVisibility(View.INVISIBLE);
        }catch (Exception e){}
    }
}
