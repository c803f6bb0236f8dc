/*
 * Background thread that renames the selected remote folder (editMode 1) or file (editMode 2) to
 * the text in EditNameInput, after replacing disallowed characters with "_". If the rename
 * succeeds in "remoteDir" mode, it fetches the directory page again and stores its files and
 * folders in the caches and in the saved session. It then closes the edit forms and reloads the
 * listing on the UI thread. Blank input, any other editMode, a failed rename or any exception
 * changes nothing on screen.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import org.json.JSONObject;

public class RenameThread extends Thread {
    public final FileBrowser browser;

    public RenameThread(FileBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void run() {
        TextView nameInput = AppBase.activity.findViewById(R.id.EditNameInput);
        try {
            if (nameInput.getText().toString().trim().length() > 0) {
                int editMode = FileBrowser.editMode;
                boolean success = false;
                String currentPath;
                int modeEnd;

                if (editMode == 1) {
                    currentPath = FileBrowser.selectedPath;
                    // The folder's id is the text after the last "_" of its row tag, e.g.
                    // "remoteDir_7_12" gives "12"; the server's rename takes that id.
                    modeEnd = currentPath.lastIndexOf("_") + 1;
                    String dirId = currentPath.substring(modeEnd);

                    String tempName = nameInput.getText().toString().trim();
                    // Each listed punctuation character becomes "_", e.g. "a/b:c" gives "a_b_c".
                    String newName = tempName.replaceAll("[|?*<\\\":>+\\\\\\[\\\\\\]/,#@$%&~!;+='\\\\{\\\\}\\\\(\\\\)]", "_");

                    if (FileBrowser.remoteClient.renameRemote(dirId, newName)) {
                        success = true;
                    }
                } else if (editMode == 2) {
                    currentPath = FileBrowser.selectedPath.replace("remoteFile_", "");
                    // After the prefix is stripped, the text before the first "|" is the current
                    // name, e.g. "remoteFile_a.txt|5" gives "a.txt"; with no "|" the substring
                    // call throws and the rename is abandoned.
                    modeEnd = currentPath.indexOf("|");

                    String oldName = currentPath.substring(0, modeEnd);
                    String tempName = nameInput.getText().toString().trim();
                    String newName = tempName.replaceAll("[|?*<\\\":>+\\\\\\[\\\\\\]/,#@$%&~!;+='\\\\{\\\\}\\\\(\\\\)]", "_");
                    if (FileBrowser.localClient.renameFile(oldName, newName)) {
                        success = true;
                    }
                }

                if (success) {
                    if (FileBrowser.currentMode.contentEquals("remoteDir")) {
                        // The fetched object must hold "Files" and "Dirs" arrays; if either is
                        // missing, the get throws and the forms stay open.
                        JSONObject dirData = FileBrowser.remoteClient.fetchDirPage("0", 0);
                        JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                        FileBrowser.localClient.cache.put("remoteFiles", dirData.getJSONArray("Files"));
                        FileBrowser.remoteClient.dirTree.put("remoteDir", dirData.getJSONArray("Dirs"));
                        // Both arrays are stored in the session data as JSON text, not as arrays,
                        // before it is saved.
                        sessionData.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                        sessionData.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                        FileBrowser.sessionManager.saveSessionData(sessionData);
                    }

                    // Views are changed only on the UI thread, so this part is posted there.
                    AppBase.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppBase.activity.findViewById(R.id.EditFormName).setVisibility(View.INVISIBLE);
                            AppBase.activity.findViewById(R.id.EditDirName).setVisibility(View.INVISIBLE);
                            AppBase.activity.findViewById(R.id.EditFileName).setVisibility(View.INVISIBLE);

                            browser.loadDirectory(FileBrowser.currentMode);
                        }
                    });
                }
            }
        } catch (Exception e) {}
    }
}
