/*
 * Reacts to a click by swapping the visible panels and then running a file transfer on a new
 * background thread. The kind of transfer comes from two strings: a marker in the first entry of
 * the files array (remoteFile, rootFile, root_ or remoteDir) and the prefix of the static
 * FileBrowser.currentMode (remoteDir or root). The matching helper on FileBrowser gets the whole
 * array along with the static current mode and directory, which are read when the thread runs, not
 * when the listener is built. The thread ends by telling FileBrowser.progressController the
 * transfer is done, on success or failure.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raltator.ffnmanager.FileBrowser;

public class FileActionListener implements View.OnClickListener {
    public final Button currentButton;
    public final RelativeLayout currentSlideOne;
    public final RelativeLayout currentSlideTwo;
    public final String[] currentFiles;

    /**
     * The context argument is not kept; only the views and the files array are stored for use on
     * click.
     */
    public FileActionListener(FileBrowser context, Button button, RelativeLayout slideOne, RelativeLayout slideTwo, String[] files) {
        this.currentButton = button;
        this.currentSlideOne = slideOne;
        this.currentSlideTwo = slideTwo;
        this.currentFiles = files;
    }

    @Override
    public void onClick(View v) {
        try {
            // The panels are swapped on the click thread before the transfer thread starts, so the
            // second panel is already shown while the transfer runs.
            this.currentButton.setVisibility(View.INVISIBLE);
            this.currentSlideOne.setVisibility(View.INVISIBLE);
            this.currentSlideTwo.setVisibility(View.VISIBLE);

            new Thread() {
                @Override
                public void run() {
                    // Only currentFiles[0] decides the branch, and the first true test wins. For
                    // example, an entry containing rootFile with a mode starting with root goes to
                    // moveLocalFiles and never reaches the root_ tests. A remoteDir entry in a
                    // remoteDir mode matches no branch, so nothing is copied before
                    // onTransferDone.
                    try {
                        // remote files into a remote dir
                        if (FileBrowser.currentMode.startsWith("remoteDir") && FileActionListener.this.currentFiles[0].contains("remoteFile")) {
                            FileBrowser.operationHelper.copyRemoteFiles(FileActionListener.this.currentFiles);
                        }
                        // remote files into a root dir
                        else if (FileActionListener.this.currentFiles[0].contains("remoteFile") && FileBrowser.currentMode.startsWith("root")) {
                            FileBrowser.operationHelper.downloadFiles(FileActionListener.this.currentFiles, FileBrowser.currentMode, FileBrowser.currentDir);
                        }
                        // root files into a remote dir
                        else if (FileActionListener.this.currentFiles[0].contains("rootFile") && FileBrowser.currentMode.startsWith("remoteDir")) {
                            FileBrowser.operationHelper.uploadFiles(FileActionListener.this.currentFiles, FileBrowser.currentMode, FileBrowser.currentDir);
                        }
                        // root files into a root dir
                        else if (FileActionListener.this.currentFiles[0].contains("rootFile") && FileBrowser.currentMode.startsWith("root")) {
                            FileBrowser.operationHelper.moveLocalFiles(FileActionListener.this.currentFiles, FileBrowser.currentMode, FileBrowser.currentDir);
                        }
                        // root dirs into a root dir
                        else if (FileActionListener.this.currentFiles[0].contains("root_") && FileBrowser.currentMode.startsWith("root")) {
                            FileBrowser.createDirHelper.copyLocalItems(FileActionListener.this.currentFiles, FileBrowser.currentMode, FileBrowser.currentDir);
                        }
                        // root dirs into a remote dir
                        else if (FileActionListener.this.currentFiles[0].contains("root_") && FileBrowser.currentMode.startsWith("remoteDir")) {
                            FileBrowser.createDirHelper.uploadItems(FileActionListener.this.currentFiles, FileBrowser.currentMode, FileBrowser.currentDir);
                        }
                        // remote dirs into a root dir
                        else if (FileActionListener.this.currentFiles[0].contains("remoteDir") && FileBrowser.currentMode.startsWith("root")) {
                            FileBrowser.createDirHelper.downloadItems(FileActionListener.this.currentFiles, FileBrowser.currentMode, FileBrowser.currentDir);
                        }

                        // This also runs on the exception path below, so an empty files array
                        // (index error) or a failing helper still ends the progress state.
                        FileBrowser.progressController.onTransferDone();

                    } catch (Exception ex) {
                        FileBrowser.progressController.onTransferDone();
                    }
                }
            }.start();
        } catch (Exception ex) {
        }
    }
}
