/*
 * Handles a click that assigns the currently checked remote files and folders to the given QR
 * code. It splits the checked entries into folder and file entries, turns each into an id (text
 * after "_file_" up to the first "|" for files, text after the last "_" for folders), and posts
 * them as comma lists with the session token and code to app/qrcode. QrCurrentSetResponse receives
 * the reply and uses the stored mode to decide whether to refresh.
 */
package app.ui;

import android.view.View;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QrCurrentSetListener implements View.OnClickListener {

    public final String[] currentFiles;
    public final String qrCode;
    public final String mode;

    public QrCurrentSetListener(QrShareScreen state, String[] currentFiles, String qrcode, String curDir) {
        this.currentFiles = currentFiles;
        this.qrCode = qrcode;
        this.mode = curDir;
    }
    @Override
    public void onClick(View v) {
        HashMap<String, String> postData = new HashMap<String, String>();
        try {
            ArrayList<String> filelist = new ArrayList<>();
            ArrayList<String> dirlist = new ArrayList<>();
            for (int i = 0; i < this.currentFiles.length; i++) {
                // Entries containing "remoteDir" go to folders before "remoteFile" is tested, so
                // one matching both counts as a folder; entries matching neither are dropped.
                if (this.currentFiles[i].contains("remoteDir"))
                    dirlist.add(this.currentFiles[i]);
                else if (this.currentFiles[i].contains("remoteFile"))
                    filelist.add(this.currentFiles[i]);
            }
            String[] dirArray = dirlist.toArray(new String[dirlist.size()]);
            String[] fileArray = filelist.toArray(new String[filelist.size()]);
            String sess = FileBrowser.sessionManager.getSessionData().getString("sess");
            StringBuilder addFil = new StringBuilder();
            StringBuilder addDir = new StringBuilder();
            if (fileArray.length > 0) {
                // For an entry like "remoteFile_file_42|a.txt" the start skips the 6 characters of
                // "_file_" and keeps "42"; an entry without "|" makes substring throw, so the
                // catch skips the request and leaves the panels open.
                addFil.append(fileArray[0].substring(fileArray[0].indexOf("_file_") + 6, fileArray[0].indexOf("|")));
                for (int i = 1; i < fileArray.length; i++) {
                    addFil.append("," + fileArray[i].substring(fileArray[i].indexOf("_file_") + 6, fileArray[i].indexOf("|")));
                }
            }
            if (dirArray.length > 0) {
                // For "remoteDir_abc_17" the text after the last underscore gives "17"; each
                // further entry appends a comma and its id, e.g. "17,23".
                addDir.append(dirArray[0].substring(dirArray[0].lastIndexOf("_") + 1));
                for (int i = 1; i < dirArray.length; i++) {
                    addDir.append("," + dirArray[i].substring(dirArray[i].lastIndexOf("_") + 1));
                }
            }
            if (sess.length() != 0) {
                postData.put("sess", sess);
                // IDFiles and IDDirs are only sent when their list is non-empty, so a folders-only
                // selection carries no IDFiles key.
                if (fileArray.length > 0) {
                    postData.put("IDFiles", addFil.toString());
                }
                if (dirArray.length > 0) {
                    postData.put("IDDirs", addDir.toString());
                }
                postData.put("qrcode", this.qrCode);
                HttpPostTask requestTask = new HttpPostTask(new QrCurrentSetResponse(this));
                requestTask.url = AppBase.activity.getResources().getString(R.string.domain_url) + "app/qrcode";
                requestTask.params = postData;
                requestTask.startRequest();
            }
            // All four QR panels close right after the request is started, whether or not a token
            // was present; onClick runs on the UI thread, so views are changed directly.
            AppBase.activity.findViewById(R.id.qr_window).setVisibility(View.INVISIBLE);
            AppBase.activity.findViewById(R.id.qr_set).setVisibility(View.INVISIBLE);
            AppBase.activity.findViewById(R.id.qr_curr_set).setVisibility(View.INVISIBLE);
            AppBase.activity.findViewById(R.id.qr_delete).setVisibility(View.INVISIBLE);
        }catch (Exception e){}
    }
}
