package app.ui;

import com.raltator.ffnmanager.FileBrowser;

import network.ResponseCallback;

import java.io.File;

/**
 * Response handler for a download of a selected remote item that is deleted remotely after the
 * download succeeds: when the server answers with a file URL it starts the progress task and a
 * {@link SelectedDownloadWorker}; otherwise it marks the copy as finished.
 */
public class SelectedDownloadCallback extends ResponseCallback {
    public final FileOperations owner;
    public final String fileId;
    public final String dirKey;
    public final File targetDir;
    public final String selected;

    /**
     * Stores the owning operations object, the download target and the selected remote entry.
     */
    public SelectedDownloadCallback(FileOperations owner, String id, String dirMode, File destFolder, String copyfile) {
        super(1);
        this.owner = owner;
        fileId = id;
        dirKey = dirMode;
        targetDir = destFolder;
        // selected keeps the full entry string. deleteRemoteFiles parses the id from it, up to
        // "|".
        selected = copyfile;

    }

    /**
     * Reacts to a response by downloading the returned file URL into the chosen
     * local location or marking the copy as finished.
     */
    @Override
    public void onResponse(String response) {
        // Any reply containing "http" starts the download. Any other reply sets copy_finished so
        // the waiting loop moves on without deleting anything.
        if (response.contains("http")) {
            owner.runProgressTask(fileId, dirKey);
            new SelectedDownloadWorker(this, response).start();
        } else {
            try {
                FileBrowser.localClient.progressInfo.getJSONObject(fileId).put("copy_finished", true);
            } catch (Exception ignored) {
            }
        }
    }

}
