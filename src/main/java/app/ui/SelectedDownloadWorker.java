package app.ui;

import com.raltator.ffnmanager.FileBrowser;

/**
 * Downloads the resolved file URL, deletes the selected remote entry when the download succeeded
 * and nothing was cancelled, then clears selection-mode state.
 */
public class SelectedDownloadWorker extends Thread {
    public final SelectedDownloadCallback callback;
    public final String url;

    /**
     * Captures the owning callback and the resolved file URL to download.
     */
    public SelectedDownloadWorker(SelectedDownloadCallback callback, String response) {
        this.callback = callback;
        url = response;
    }

    @Override
    public void run() {
        boolean downloaded = false;
        try {
            downloaded = FileBrowser.localClient.download(callback.fileId, url, callback.targetDir.getAbsolutePath());
        } catch (Exception ex) {
            FileBrowser.selectionMode = false;
        } finally {
            try {
                // The remote entry is deleted only when download returned true and neither stop
                // nor cancel is set. confirmPending is set first so the delete reply does not
                // refresh the view.
                if (!AppBase.stopRequested && !FileBrowser.localClient.cancelled && downloaded) {
                    FileBrowser.confirmPending = true;
                    callback.owner.deleteRemoteFiles(new String[]{callback.selected});
                    // Only when moveFromRemote is set are both flags cleared here. Otherwise
                    // confirmPending stays set until downloadSelectedFiles ends the batch.
                    if (FileBrowser.moveFromRemote) {
                        FileBrowser.confirmPending = false;
                        FileBrowser.moveFromRemote = false;
                    }
                }
            } catch (Exception ex) {
                FileBrowser.confirmPending = false;
                FileBrowser.moveFromRemote = false;
                FileBrowser.selectionMode = false;
            }
        }
        // selectionMode is cleared on every path, including after a failed download or delete.
        FileBrowser.selectionMode = false;

    }

}
