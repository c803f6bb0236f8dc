/*
 * Click handler that starts a transfer of the selected entries into FileBrowser's current
 * location. On click it hides the option button and button row, shows the progress area, and on a
 * new thread calls one helper chosen from the kind of the first selected entry and the current
 * mode, both read from FileBrowser's static fields at that moment. An exception on that thread is
 * reported through FileBrowser.progressController.onTransferFailed.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raltator.ffnmanager.FileBrowser;

public class TransferClickListener implements View.OnClickListener {
    public final Button btnOption;
    public final RelativeLayout linearBtn;
    public final RelativeLayout linearProgress;
    /**
     * Kept by reference; only element 0 decides the branch, and the whole array goes to the
     * helper.
     */
    public final String[] selectedFile;

    public TransferClickListener(FileBrowser fileBrowser, Button btnOption,RelativeLayout linearBtn, RelativeLayout linearProgress, String[] selectedFileList){
       this.btnOption=btnOption;
       this.linearBtn=linearBtn;
       this.linearProgress=linearProgress;
       this.selectedFile=selectedFileList;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            btnOption.setVisibility(View.INVISIBLE);
            linearBtn.setVisibility(View.INVISIBLE);
            linearProgress.setVisibility(View.VISIBLE);
            new Thread() {

                public void run() {
                    // Picks the transfer by the kind of the selected entries and the current mode
                    try
                    {
                        // The first matching test wins, so the order of tests matters. An empty
                        // array throws ArrayIndexOutOfBoundsException, which is caught and
                        // reported as a failure; when no test matches, no helper is called.
                        if(FileBrowser.currentMode.startsWith("remoteDir") && selectedFile[0].contains("remoteFile")){
                            FileBrowser.operationHelper.moveRemoteFiles(selectedFile);
                        } else if(selectedFile[0].contains("remoteFile") && FileBrowser.currentMode.startsWith("root")){
                            FileBrowser.operationHelper.downloadSelectedFiles(selectedFile, FileBrowser.currentMode, FileBrowser.currentDir);
                        } else if(selectedFile[0].contains("rootFile") && FileBrowser.currentMode.startsWith("remoteDir")){
                            FileBrowser.operationHelper.uploadSelectedFiles(selectedFile, FileBrowser.currentMode, FileBrowser.currentDir);
                        } else if(selectedFile[0].contains("rootFile") && FileBrowser.currentMode.startsWith("root")){
                            FileBrowser.operationHelper.copyFiles(selectedFile, FileBrowser.currentMode, FileBrowser.currentDir);
                        } else if(selectedFile[0].contains("root_") && FileBrowser.currentMode.startsWith("root")){
                            FileBrowser.createDirHelper.moveLocalItems(selectedFile, FileBrowser.currentMode, FileBrowser.currentDir);
                        } else if(selectedFile[0].contains("root_") && FileBrowser.currentMode.startsWith("remoteDir")){
                            FileBrowser.createDirHelper.moveUploadItems(selectedFile, FileBrowser.currentMode, FileBrowser.currentDir);
                        } else if(selectedFile[0].contains("remoteDir") && FileBrowser.currentMode.startsWith("root")){
                            FileBrowser.createDirHelper.moveRemoteItems(selectedFile, FileBrowser.currentMode, FileBrowser.currentDir);
                        }
                    }
                    catch(Exception e){
                        // Runs on the worker thread, not the UI thread.
                        FileBrowser.progressController.onTransferFailed();
                    }
                }
            }.start();
        }
        catch(Exception e){
        }
    }
}
