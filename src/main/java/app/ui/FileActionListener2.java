/*
 * Click handler for deleting the selected entries: it swaps the button and list for a progress
 * view, then deletes on a new thread. The row tag in paths[0] and the prefix of
 * FileBrowser.currentMode pick one of four branches: local files, remote files, local folders or
 * remote folders. The local branches delete through the Storage Access Framework when a path lies
 * under safRootPath and through java.io.File otherwise. They then rebuild the cached root tree and
 * file list, and refresh only if the user is still in the same mode. The remote branches pass the
 * whole tag array to helpers.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.MainActivity;

import java.io.File;

import documents.DocumentFileRef;

import org.json.JSONException;

public class FileActionListener2 implements View.OnClickListener {
    public final RelativeLayout listLayout;
    public final RelativeLayout progressLayout;
    public final Button actionButton;
    public final String[] paths;

    public FileActionListener2(FileBrowser browser, Button button,
                               RelativeLayout listLayout, RelativeLayout progressLayout,
                               String[] paths) {
        this.actionButton = button;
        this.listLayout = listLayout;
        this.progressLayout = progressLayout;
        this.paths = paths;
    }

    public void onClick(View view) {
        try {
            // The list stays invisible, not gone, so it keeps its space while the progress view
            // shows.
            actionButton.setVisibility(View.INVISIBLE);
            listLayout.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);

            // onClick returns at once; nothing here hides the progress view again.
            new Thread() {
                @Override
                public void run() {
                    // The branch is picked from paths[0] alone, and every entry is then handled
                    // the same way.
                    if (FileBrowser.currentMode.startsWith("root") && paths[0].contains("rootFile_")) {
                        // The mode is captured before deleting so the refresh below can tell
                        // whether the user moved to another view meanwhile.
                        String modeName = FileBrowser.currentMode;

                        for (int i = 0; i < paths.length; i++) {
                            // The real path starts at the first "/" of the tag, e.g.
                            // "rootFile_/sdcard/a.txt" gives "/sdcard/a.txt".
                            File targetFile = new File(paths[i].substring(paths[i].indexOf("/")));

                            if (targetFile.canRead()) {
                                LocalClient localClient = FileBrowser.localClient;
                                String filePath = targetFile.getAbsolutePath();

                                try {
                                    File f = new File(filePath);
                                    // The SAF path is taken when a context exists and the absolute
                                    // path contains safRootPath. replace removes each occurrence
                                    // of that root, e.g. root "/mnt/card" and
                                    // "/mnt/card/Music/a.mp3" give "/Music/a.mp3".
                                    boolean useSaf = MainActivity.context != null && localClient.safRootPath != null && f.getAbsolutePath().contains(localClient.safRootPath);
                                    if (useSaf) {
                                        String relativePath = f.getAbsolutePath().replace(localClient.safRootPath, "");
                                        DocumentFileRef docFile = localClient.getDocumentFile(MainActivity.context, relativePath);
                                        if (docFile.exists()) {
                                            docFile.delete();
                                        }
                                    } else {
                                        f.delete();
                                    }
                                } catch (Exception e) {}
                            }
                        }

                        // The size cache key is the mode without "root_", e.g.
                        // "root_/sdcard/Music" gives "/sdcard/Music"; the entry is dropped so no
                        // stale size is kept for that folder.
                        if (FileBrowser.dirSizeCache.has(modeName.replace("root_", ""))) {
                            FileBrowser.dirSizeCache.remove(modeName.replace("root_", ""));
                        }

                        // The current mode is checked again because it may have changed while the
                        // files were deleted.
                        if (FileBrowser.currentMode.startsWith("root")) {
                            try {
                                RemoteFileManager remote = FileBrowser.remoteClient;
                                remote.dirTree.put("root", remote.listDirs(FileBrowser.localClient.rootPath));

                                LocalClient local = FileBrowser.localClient;
                                local.cache.put("rootFiles", local.listFiles(local.rootPath));
                            } catch (JSONException e) {}
                        }

                        if (modeName.contentEquals(FileBrowser.currentMode)) {
                            FileOperations.refreshView(modeName);
                        }
                    } else if (FileBrowser.currentMode.startsWith("remoteDir") && paths[0].contains("remoteFile_")) {
                        // Remote files go to operationHelper with the full tag array.
                        FileBrowser.operationHelper.deleteRemoteFiles(paths);
                    } else if (FileBrowser.currentMode.startsWith("root") && paths[0].contains("root_")) {
                        String currentView = FileBrowser.currentMode;

                        // This try wraps the whole loop, so an exception on one entry skips the
                        // remaining entries, the cache rebuild and the refresh.
                        try {
                            for (int i = 0; i < paths.length; i++) {
                                File fileOrDir = new File(paths[i].substring(paths[i].indexOf("/")));
                                boolean useSaf = MainActivity.context != null && FileBrowser.localClient.safRootPath != null && fileOrDir.getAbsolutePath().contains(FileBrowser.localClient.safRootPath);

                                if (useSaf) {
                                    String normalizedPath = fileOrDir.getAbsolutePath().replace(FileBrowser.localClient.safRootPath, "");
                                    DocumentFileRef docRef = FileBrowser.localClient.getDocumentFile(MainActivity.context, normalizedPath);
                                    if (docRef.exists()) {
                                        docRef.delete();
                                    }
                                } else if (fileOrDir.exists() && fileOrDir.canRead()) {
                                    // Directories go through deleteRecursively because File.delete
                                    // removes only empty ones.
                                    if (fileOrDir.isDirectory()) {
                                        FileBrowser.createDirHelper.deleteRecursively(fileOrDir);
                                    } else {
                                        fileOrDir.delete();
                                    }
                                }
                            }

                            if (FileBrowser.currentMode.startsWith("root")) {
                                try {
                                    RemoteFileManager remote = FileBrowser.remoteClient;
                                    remote.dirTree.put("root", remote.listDirs(FileBrowser.localClient.rootPath));

                                    LocalClient local = FileBrowser.localClient;
                                    local.cache.put("rootFiles", local.listFiles(local.rootPath));
                                } catch (JSONException e) {}
                            }

                            // Same-mode check as in the file branch, but this branch refreshes
                            // through DirectoryActions.refreshList.
                            if (currentView.contentEquals(FileBrowser.currentMode)) {
                                DirectoryActions.refreshList(currentView);
                            }
                        } catch (Exception e) {}
                    } else if (FileBrowser.currentMode.startsWith("remoteDir") && paths[0].contains("remoteDir_")) {
                        // Remote folders go to createDirHelper along with the current mode.
                        FileBrowser.createDirHelper.deleteRemoteItems(paths, FileBrowser.currentMode);
                    }
                }
            }.start();
        } catch (Exception e) {}
    }
}
