package app.ui;

import com.raltator.ffnmanager.FileBrowser;

import network.ResponseCallback;

import java.io.File;

/**
 * Response handler for a download request: when the server answers with a file URL it starts
 * the progress task and a {@link DownloadWorker}; otherwise it marks the copy as finished.
 */
public class DownloadCallback extends ResponseCallback {
    public final FileOperations owner;
    public final String fileId;
    public final String dirKey;
    public final File targetDir;

    /**
     * Stores the owning operations object and the target of the download.
     */
    public DownloadCallback(FileOperations owner, String id, String dirMode, File destFolder) {
        super(1);
        this.owner = owner;
        fileId = id;
        dirKey = dirMode;
        targetDir = destFolder;
    }

    /**
     * Reacts to a response by downloading the returned file URL into the chosen
     * local location or marking the copy as finished.
     */
    @Override
    public void onResponse(String response) {
        // Any reply containing "http" is taken as the download URL and handed on unchanged. Any
        // other reply ends the entry at once, so the waiting loop moves on.
        if (response.contains("http")) {
            owner.runProgressTask(fileId, dirKey);
            new DownloadWorker(this, response).start();
        } else {
            try {
                // Without a progressInfo entry for fileId the exception is ignored, and
                // copy_finished is not set.
                FileBrowser.localClient.progressInfo.getJSONObject(fileId).put("copy_finished", true);
            } catch (Exception ignored) {
            }
        }
    }

}
