package app.ui;

import android.os.Environment;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.io.File;
import java.util.HashMap;

import network.ResponseCallback;

/**
 * Downloads a cloud media file ("id|name") into the storage's Download folder and opens it.
 */
public class FileDownloader extends AppBase {

    public void downloadFile(final String idFile) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("sess", FileBrowser.sessionManager.getSessionData().getString("sess"));
            params.put("IDFile", idFile);
            params.put("url", "1");
            params.put("download", "1");
            HttpPostTask task = new HttpPostTask(new ResponseCallback(1) {
                @Override
                public void onResponse(String url) {
                    File folder = new File(FileBrowser.localClient.rootPath, Environment.DIRECTORY_DOWNLOADS);
                    folder.mkdirs();
                    if (url.contains("http") && FileBrowser.localClient.download(idFile, url, folder.getAbsolutePath())) {
                        FileBrowser.localClient.openFile(new File(folder, idFile.substring(idFile.indexOf("|") + 1)).getAbsolutePath());
                    }
                }
            });
            task.url = activity.getResources().getString(R.string.domain_url) + "app/download";
            task.params = params;
            task.startRequest();
        } catch (Exception e) {
            errorReporter.log(e.getMessage());
        }
    }
}
