package app.ui;

import com.raltator.ffnmanager.FileBrowser;

/**
 * Downloads the resolved file URL into the callback's target directory and then clears
 * selection-mode state.
 */
public class DownloadWorker extends Thread {
    public final DownloadCallback callback;
    public final String url;

    /**
     * Captures the owning callback and the resolved file URL to download.
     */
    public DownloadWorker(DownloadCallback callback, String response) {
        this.callback = callback;
        url = response;
    }

    @Override
    public void run() {

        try {
            // Download failures are ignored.
            FileBrowser.localClient.download(callback.fileId, url, callback.targetDir.getAbsolutePath());
        } catch (Exception ignored) {
        }
        // This runs on every path, so the next download batch is not blocked.
        FileBrowser.selectionMode = false;
    }

}
