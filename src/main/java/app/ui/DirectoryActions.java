/*
 * Creates folders and copies, moves, uploads, downloads or deletes items between the local file
 * system and a remote server. Items are strings whose prefix ("remoteDir", "remoteFile", "root",
 * "rootFile") gives their kind and whose tail gives a path or an id. Folders are walked
 * recursively: each one is created at the destination, its children become new item strings for a
 * recursive call, and the plain files of each level go to operationHelper in one batch. Afterwards
 * the methods rebuild the shared FileBrowser caches (remote listing, root listing, dirSizeCache)
 * and redraw only if the mode they ran for is still the one shown.
 */
package app.ui;

import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;
import documents.DocumentFileRef;
import documents.DocumentUriPair;
import network.ResponseCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import static com.raltator.ffnmanager.FileBrowser.currentDir;
import static com.raltator.ffnmanager.FileBrowser.currentMode;
import static com.raltator.ffnmanager.FileBrowser.dirSizeCache;
import static com.raltator.ffnmanager.FileBrowser.localClient;
import static com.raltator.ffnmanager.FileBrowser.remoteClient;
import static com.raltator.ffnmanager.FileBrowser.sessionManager;
import static com.raltator.ffnmanager.FileBrowser.operationHelper;

/**
 * Aggiungere cartelle e trasferire file coinvolti (remoto, locale)
 */
public class DirectoryActions extends AppBase {
    /**
     * Reads the name typed in the CreateDir input and creates that folder on the server or
     * locally, depending on currentMode. An empty name or a mode containing "-5" does nothing, and
     * any exception is swallowed.
     */
    public void submitNewDir() {
        TextView newDirName = activity.findViewById(R.id.CreateDirInput);
        try {
            if (newDirName.getText().length() > 0 && !currentMode.contains("-5")) {
                if (currentMode.startsWith("remoteDir")) {
                    // The session string is sent with the request; when it is empty no request is
                    // made and the dialog stays visible.
                    String sess = sessionManager.getSessionData().getString("sess");
                    // The mode and folder are captured now because the callback runs later, when
                    // FileBrowser.currentMode may already point elsewhere.
                    String cMode = currentMode;
                    String cDir = currentDir;
                    if (sess.length() != 0) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("sess", sess);
                        params.put("CurrDir", cDir);
                        // Every character in the bracketed set is replaced by "_", so "a/b:c" is
                        // sent as "a_b_c" and the name cannot carry a path separator.
                        params.put("newDir", newDirName.getText().toString().replaceAll("[|?*<\\\":>+\\\\\\[\\\\\\]/,#@$%&~!;+='\\\\{\\\\}\\\\(\\\\)]", "_"));
                        HttpPostTask createRemoteDir = new HttpPostTask(new ResponseCallback(1) {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The remote top-level page is refetched only for the plain
                                    // "remoteDir" mode: fetchDirPage("0", 0) supplies Files and
                                    // Dirs, which go into localClient.cache and
                                    // remoteClient.dirTree and, as strings, into the saved session
                                    // data.
                                    if (cMode.contentEquals("remoteDir")) {
                                        JSONObject tempMain = remoteClient.fetchDirPage("0", 0);
                                        JSONObject sessObj = sessionManager.getSessionData();
                                        localClient.cache.put("remoteFiles", tempMain.getJSONArray("Files"));
                                        remoteClient.dirTree.put("remoteDir", tempMain.getJSONArray("Dirs"));
                                        sessObj.put("Files", localClient.cache.getJSONArray("remoteFiles").toString());
                                        sessObj.put("Dirs", remoteClient.dirTree.getJSONArray("remoteDir").toString());
                                        sessionManager.saveSessionData(sessObj);
                                    }

                                    // Redraws only if the user is still on the mode the folder was
                                    // created in.
                                    if (cMode.contentEquals(FileBrowser.currentMode)) {
                                        refreshList(cMode);
                                    }
                                } catch (Exception e) {

                                }

                            }
                        });
                        // The request goes to domain_url + "app/addDir". The dialog is hidden and
                        // cleared as soon as the request starts, without waiting for the reply.
                        createRemoteDir.url = activity.getResources().getString(R.string.domain_url) + "app/addDir";
                        createRemoteDir.params = params;
                        createRemoteDir.startRequest();

                        activity.findViewById(R.id.CreateDir).setVisibility(View.INVISIBLE);
                        newDirName.setText("");
                    }
                } else if (currentMode.startsWith("root")) {
                    String createDir;
                    // The value "root" stands for localClient.rootPath; any other currentDir is
                    // taken as an absolute path.
                    if (currentDir.contentEquals("root")) {
                        createDir = localClient.rootPath;
                    } else {
                        createDir = currentDir;
                    }

                    // This local currentDir shadows the static FileBrowser.currentDir; below it is
                    // the parent folder as a File, not the mode string.
                    File currentDir = new File(createDir);
                    File newFolder = new File(createDir + File.separator + newDirName.getText().toString().replaceAll("[|?*<\\\":>+\\\\\\[\\\\\\]/,#@$%&~!;+='\\\\{\\\\}\\\\(\\\\)]", "_"));
                    // inside the granted document tree the folder is created through the document provider
                    if (MainActivity.documentTree != null && localClient.safRootPath != null && (newFolder.getAbsolutePath().contains(localClient.safRootPath))) {
                        // The new folder's path is passed with the safRootPath prefix removed. For
                        // example, with safRootPath "/storage/X" and new folder
                        // "/storage/X/Music/New", the argument is "/Music/New". The returned
                        // reference is cast to DocumentUriPair, whose uri is the parent for
                        // createDocument.
                        DocumentFileRef docRef = localClient.findDocument(MainActivity.documentTree, newFolder.getAbsolutePath().replace(localClient.safRootPath, ""));
                        String docName = newFolder.getName();
                        DocumentUriPair cu = (DocumentUriPair) docRef;
                        try {
                            // MIME_TYPE_DIR makes the provider create a folder named docName. Any
                            // failure is ignored, and the dialog below is closed anyway.
                            DocumentsContract.createDocument(cu.context.getContentResolver(), cu.uri, DocumentsContract.Document.MIME_TYPE_DIR, docName);
                        } catch (Exception ignored) {

                        }
                        activity.findViewById(R.id.CreateDir).setVisibility(View.INVISIBLE);
                        newDirName.setText("");
                        // The cached root folder tree is rebuilt only in the top "root" mode,
                        // where that tree is what the list shows.
                        if (currentMode.contentEquals("root")) {
                            try {
                                remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                            } catch (JSONException e) {

                            }
                        }
                        refreshList(currentMode);
                    } else {
                        // Outside the document tree, a folder is made only when the parent is
                        // writable and no entry with that name exists; otherwise nothing changes
                        // and the dialog stays open.
                        if (currentDir.canWrite()) {
                            if (!newFolder.exists()) {
                                newFolder.mkdirs();
                                activity.findViewById(R.id.CreateDir).setVisibility(View.INVISIBLE);
                                newDirName.setText("");
                                if (currentMode.contentEquals("root")) {
                                    try {
                                        remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                                    } catch (JSONException e) {

                                    }
                                }
                                refreshList(currentMode);
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Static so that callbacks such as RefreshCallback can call it without an instance. Because
     * the load is posted to the UI thread, it can be called from background threads.
     */
    public static void refreshList(final String mode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new FileBrowser().loadDirectory(mode);
            }
        });
    }

    /**
     * Downloads remote items into a local folder. A "remoteDir" item is fetched by its id,
     * recreated locally by refDirName, and its children are downloaded by a recursive call.
     * "remoteFile" items are gathered and sent in one batch to operationHelper.downloadFiles;
     * other items are ignored.
     */
    public void downloadItems(final String[] items, final String currentMode, final String currentDir) {
        ArrayList<String> recursiveList = new ArrayList();
        ArrayList<String> itemsList = new ArrayList();
        String currDir = currentDir;
        // "root" is resolved to localClient.rootPath before any path is built from currDir.
        if (currDir.contentEquals("root")) {
            currDir = localClient.rootPath;
        }
        try {
            for (int m = 0; m < items.length; m++) {
                if (items[m].contains("remoteDir")) {
                    // The id is the text after the last "_", so "remoteDir_3_17" fetches folder
                    // "17". The page argument -1 is passed as is.
                    JSONObject remoteDirObj = remoteClient.fetchDirPage(items[m].substring(items[m].lastIndexOf("_") + 1), -1);

                    String dirName = remoteDirObj.getString("refDirName");
                    File localDir = new File(currDir + "/" + dirName);
                    // A refDirName that would leave currDir after canonicalisation, such as
                    // "../x", skips that folder and its contents.
                    if (!isInsideDir(new File(currDir), localDir)) {
                        continue;
                    }
                    if (!localDir.exists()) {
                        localDir.mkdirs();
                    }
                    if (remoteDirObj.getJSONArray("Dirs").length() > 0) {
                        // Only the first entry is checked for IDDir; if it lacks one, no subfolder
                        // of this folder is queued.
                        if (remoteDirObj.getJSONArray("Dirs").getJSONObject(0).has("IDDir")) {
                            for (int i = 0; i < remoteDirObj.getJSONArray("Dirs").length(); i++) {
                                recursiveList.add("remoteDir" + (remoteDirObj.getJSONArray("Dirs").getJSONObject(i).getString("RefDirID").contentEquals("0") ? "" : "_" + remoteDirObj.getJSONArray("Dirs").getJSONObject(i).getString("RefDirID")) + "_" + remoteDirObj.getJSONArray("Dirs").getJSONObject(i).getString("IDDir"));
                            }
                        }
                    }
                    if (remoteDirObj.getJSONArray("Files").length() > 0) {
                        for (int i = 0; i < remoteDirObj.getJSONArray("Files").length(); i++) {
                            // File items look like "remoteFile_file_<SessName>|<Name>". The part
                            // after "|" is the local file name, which moveRemoteItems uses to
                            // check arrival.
                            recursiveList.add("remoteFile" + "_" + "file" + "_" + remoteDirObj.getJSONArray("Files").getJSONObject(i).getString("SessName") + "|" + remoteDirObj.getJSONArray("Files").getJSONObject(i).getString("Name"));
                        }
                    }
                    if (recursiveList.size() > 0) {
                        String[] copyString = recursiveList.toArray(new String[recursiveList.size()]);
                        // The list is reset before recursing so the next sibling folder starts
                        // empty; otherwise the children of earlier folders would be downloaded
                        // again into it.
                        recursiveList = new ArrayList();
                        // The child call gets mode "root_" plus the new local path, so it takes
                        // the local-root refresh branch below.
                        downloadItems(copyString, "root_" + localDir.getAbsolutePath(), localDir.getAbsolutePath());
                    }
                } else if (items[m].contains("remoteFile")) {
                    itemsList.add(items[m]);
                }
            }
            if (itemsList.size() > 0) {
                String[] copyString = itemsList.toArray(new String[itemsList.size()]);
                // One batch per folder level. The mode passed is the caller's, and the folder is
                // already resolved from "root".
                operationHelper.downloadFiles(copyString, currentMode, currDir);
            }

            // Drops the cached size of the target folder, since its contents changed.
            if (dirSizeCache.has(currDir)) {
                dirSizeCache.remove(currDir);
            }
            if (currentMode.contains("root")) {
                // The root listing and the UI are refreshed here only when no files were handed to
                // operationHelper.
                if (itemsList.size() == 0) {
                    try {
                        remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                        localClient.cache.put("rootFiles", localClient.listFiles(localClient.rootPath));
                    } catch (JSONException e) {

                    }
                }
            }
            // Uses FileOperations.refreshView rather than refreshList, and only when the mode is
            // still shown.
            if (currentMode.contentEquals(FileBrowser.currentMode)) {
                if (itemsList.size() == 0) {
                    FileOperations.refreshView(currentMode);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Uploads local items into remote folder currentDir (an id, "0" at the top). Each local folder
     * is created on the server with addDir, and its contents go to a recursive call aimed at the
     * new folder's id. Files are batched per level to operationHelper.uploadFiles.
     */
    public void uploadItems(final String[] items, final String currentMode, final String currentDir) {
        ArrayList<String> itemsList = new ArrayList();
        // A target containing "-5" makes the whole call do nothing.
        if (!currentDir.contains("-5")) {
            try {
                for (int m = 0; m < items.length; m++) {
                    // The path runs from the first "/", so "rootFile_/sdcard/a.txt" gives
                    // "/sdcard/a.txt". Missing or unreadable entries are skipped.
                    File f = new File(items[m].substring(items[m].indexOf("/")));
                    if (f.exists() && f.canRead()) {
                        ArrayList<String> copyPre = new ArrayList();
                        if (f.isDirectory()) {
                            String folderName = items[m].substring(items[m].lastIndexOf("/") + 1);
                            JSONObject newDir = remoteClient.addDir(currentDir, folderName);
                            // If addDir returns null, the whole call ends there, and files already
                            // gathered at this level are not uploaded.
                            if (newDir == null) {
                                return;
                            }
                            if (f.listFiles().length > 0) {
                                for (File drawnFile : f.listFiles()) {
                                    if (drawnFile.isDirectory()) {
                                        copyPre.add("root_" + drawnFile.getAbsolutePath());
                                    } else if (drawnFile.isFile()) {
                                        copyPre.add("rootFile_" + drawnFile.getAbsolutePath());
                                    }
                                }
                                //RICORSIONE
                                if (copyPre.size() > 0) {
                                    String[] copyItem = copyPre.toArray(new String[copyPre.size()]);
                                    // For example, RefDirID "0" with IDDir 12 gives
                                    // "remoteDir_12", and RefDirID 5 gives "remoteDir_5_12". The
                                    // child call targets folder "12".
                                    String childMode = "remoteDir" + (newDir.getString("RefDirID").contentEquals("0") ? "" : "_" + newDir.getInt("RefDirID")) + "_" + newDir.getInt("IDDir");
                                    uploadItems(copyItem, childMode, "" + newDir.getInt("IDDir"));
                                }
                            }

                        } else if (f.isFile()) {
                            itemsList.add("rootFile" + "_" + f.getAbsolutePath());
                        }
                    } else {
                        continue;
                    }

                }
                if (itemsList.size() > 0) {
                    String[] copyString = itemsList.toArray(new String[itemsList.size()]);
                    operationHelper.uploadFiles(copyString, currentMode, currentDir);
                }
                Thread.sleep(200);
                // The remote top-level cache and its session copy are rebuilt only when uploading
                // into folder "0" with no files queued; queued files are left to operationHelper.
                if (currentDir.contentEquals("0") && itemsList.size() == 0) {
                    JSONObject tempMain = remoteClient.fetchDirPage(currentDir, 0);
                    JSONObject sessObj = sessionManager.getSessionData();
                    localClient.cache.put("remoteFiles", tempMain.getJSONArray("Files"));
                    remoteClient.dirTree.put("remoteDir", tempMain.getJSONArray("Dirs"));
                    sessObj.put("Files", localClient.cache.getJSONArray("remoteFiles").toString());
                    sessObj.put("Dirs", remoteClient.dirTree.getJSONArray("remoteDir").toString());
                    sessionManager.saveSessionData(sessObj);
                }
                if (currentMode.contentEquals(FileBrowser.currentMode)) {
                    if (itemsList.size() == 0) {
                        FileOperations.refreshView(currentMode);
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Copies local items into currentDir. Each folder is recreated under parDir with its own name
     * and filled by a recursive call. The files of each level go in one batch to
     * operationHelper.moveLocalFiles.
     */
    public void copyLocalItems(final String[] items, final String currentMode, final String currentDir) {
        String parDir = currentDir;
        if (parDir.contentEquals("root")) {
            parDir = localClient.rootPath;
        }
        ArrayList<String> itemsList = new ArrayList();
        for (int m = 0; m < items.length; m++) {
            // Checked before each item. A stop request clears both flags and ends the loop; files
            // already gathered are still handed on below.
            if (stopRequested) {
                stopRequested = false;
                localClient.cancelled = false;
                break;
            }
            File f = new File(items[m].substring(items[m].indexOf("/")));
            if (f.exists() && f.canRead()) {
                ArrayList<String> copyPre = new ArrayList();
                if (f.isDirectory()) {
                    String folderName = items[m].substring(items[m].lastIndexOf("/") + 1);
                    // The destination folder takes the last path segment of the source item, e.g.
                    // "root_/sdcard/Pics" gives parDir + "/Pics".
                    File currDir = new File(parDir + "/" + folderName);
                    if (!currDir.exists()) {
                        currDir.mkdirs();
                    }
                    if (f.listFiles().length > 0) {
                        for (File drawnFile : f.listFiles()) {
                            if (drawnFile.isDirectory()) {
                                copyPre.add("root_" + drawnFile.getAbsolutePath());
                            } else if (drawnFile.isFile()) {
                                copyPre.add("rootFile_" + drawnFile.getAbsolutePath());
                            }
                        }
                        //RICORSIONE
                        if (copyPre.size() > 0) {
                            String[] copyItem = copyPre.toArray(new String[copyPre.size()]);
                            // The child call copies into the new folder, with mode "root_" plus
                            // its path.
                            copyLocalItems(copyItem, "root_" + currDir.getAbsolutePath(), currDir.getAbsolutePath());
                        }
                    }

                } else if (f.isFile()) {
                    itemsList.add("rootFile" + "_" + f.getAbsolutePath());
                }
            } else {
                continue;
            }

        }
        if (itemsList.size() > 0) {
            String[] copyString = itemsList.toArray(new String[itemsList.size()]);
            operationHelper.moveLocalFiles(copyString, currentMode, currentDir);
        }
        // Drops the stale size of the destination folder.
        if (dirSizeCache.has(parDir)) {
            dirSizeCache.remove(parDir);
        }
        if (currentMode.contains("root")) {
            // The root listing is rebuilt only when no files were handed on, as in downloadItems.
            if (itemsList.size() == 0) {
                try {
                    remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                    localClient.cache.put("rootFiles", localClient.listFiles(localClient.rootPath));
                } catch (JSONException e) {

                }
            }
        }
        // Redraw through refreshList only if the mode is still shown and no files are pending.
        if (currentMode.contentEquals(FileBrowser.currentMode)) {
            if (itemsList.size() == 0) {
                refreshList(currentMode);
            }
        }
    }

    /**
     * Depth first: the children are deleted before their folder, because File.delete does not
     * remove a folder that still has entries.
     */
    public final void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Canonical paths resolve "." and "..", so "base/../x" counts as outside. The separator is
     * added so that "/a/bc" is not taken as inside "/a/b". A child equal to the base, or an
     * IOException, yields false.
     */
    private static boolean isInsideDir(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends one POST to "app/delete" with comma lists of folder ids (IDDirs) and file ids
     * (IDFiles), answered by RefreshCallback. Nothing is sent if a stop or cancel is pending, the
     * mode contains "-5", or the session string is empty.
     */
    public void deleteRemoteItems(final String[] items, final String currentMode) {
        if (!stopRequested && !localClient.cancelled && !currentMode.contains("-5")) {
            try {
                HashMap<String, String> delParams = new HashMap<>();
                String sess = sessionManager.getSessionData().getString("sess");
                delParams.put("sess", sess);
                StringBuilder itemsStr = new StringBuilder();
                String filesStr = "";
                StringBuilder filesStrTotal = new StringBuilder();
                // Every item, the first too, goes by its "_file_" marker: files into IDFiles and
                // folders into IDDirs, as the text after their last "_".
                for (int a = 0; a < items.length; a++) {
                    if (items[a].contains("_file_")) {
                        if (filesStr.contentEquals("")) {
                            // filesStr holds only the current piece, with a leading comma after
                            // the first. For example, "remoteFile_file_7" and "remoteFile_file_8"
                            // give IDFiles "7,8", and "remoteDir_2_9" adds "9" to IDDirs.
                            filesStr = items[a].substring(items[a].indexOf("_file_") + 6);
                        } else {
                            filesStr = "," + items[a].substring(items[a].indexOf("_file_") + 6);
                        }
                        filesStrTotal.append(filesStr);
                    } else {
                        itemsStr.append((itemsStr.length() > 0 ? "," : "") + items[a].substring(items[a].lastIndexOf("_") + 1));
                    }
                }
                if (sess.length() != 0) {
                    if (itemsStr.length() > 0) {
                        // Each list is sent only when it is non-empty, so a request may carry just
                        // one of them.
                        delParams.put("IDDirs", itemsStr.toString());
                    }
                    if (filesStrTotal.length() > 0) {
                        delParams.put("IDFiles", filesStrTotal.toString());
                    }
                    HttpPostTask deleteItems = new HttpPostTask(new RefreshCallback(this, currentMode));
                    deleteItems.url = activity.getResources().getString(R.string.domain_url) + "app/delete";
                    deleteItems.params = delParams;
                    deleteItems.startRequest();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Downloads remote items into a local directory. Each file is deleted on the server by its own
     * download once it arrived; a folder is deleted there only when all its contents arrived.
     * Returns whether every item arrived.
     */
    public boolean moveRemoteItems(final String[] items, final String currentMode, final String currentDir) {
        String currDir = currentDir;
        ArrayList<String> recursiveList = new ArrayList();
        ArrayList<String> itemsList = new ArrayList();
        ArrayList<String> movedDirs = new ArrayList();
        // A target containing "-5" skips all work, and the call reports false.
        boolean moved = !currentDir.contains("-5");
        if (currDir.contentEquals("root")) {
            currDir = localClient.rootPath;
        }
        if (!currentDir.contains("-5")) {
            try {
                for (int m = 0; m < items.length; m++) {
                    if (items[m].contains("remoteDir")) {
                        JSONObject remoteDirObj = remoteClient.fetchDirPage(items[m].substring(items[m].lastIndexOf("_") + 1), -1);
                        String dirName = remoteDirObj.getString("refDirName");
                        File localDir = new File(currDir + "/" + dirName);
                        // A folder whose name would leave currDir is skipped and marks the whole
                        // move as incomplete.
                        if (!isInsideDir(new File(currDir), localDir)) {
                            moved = false;
                            continue;
                        }
                        if (!localDir.exists()) {
                            localDir.mkdirs();
                        }
                        if (remoteDirObj.getJSONArray("Dirs").length() > 0) {
                            if (remoteDirObj.getJSONArray("Dirs").getJSONObject(0).has("IDDir")) {
                                for (int i = 0; i < remoteDirObj.getJSONArray("Dirs").length(); i++) {
                                    recursiveList.add("remoteDir" + (remoteDirObj.getJSONArray("Dirs").getJSONObject(i).getString("RefDirID").contentEquals("0") ? "" : "_" + remoteDirObj.getJSONArray("Dirs").getJSONObject(i).getString("RefDirID")) + "_" + remoteDirObj.getJSONArray("Dirs").getJSONObject(i).getString("IDDir"));
                                }
                            }
                        }
                        if (remoteDirObj.getJSONArray("Files").length() > 0) {
                            for (int i = 0; i < remoteDirObj.getJSONArray("Files").length(); i++) {
                                recursiveList.add("remoteFile" + "_" + "file" + "_" + remoteDirObj.getJSONArray("Files").getJSONObject(i).getString("SessName") + "|" + remoteDirObj.getJSONArray("Files").getJSONObject(i).getString("Name"));
                            }
                        }
                        if (recursiveList.size() > 0) {
                            String[] copyString = recursiveList.toArray(new String[recursiveList.size()]);
                            recursiveList = new ArrayList();
                            // A subfolder that did not fully arrive is not added to movedDirs, so
                            // it stays on the server, and the parent's false result keeps the
                            // parent there too.
                            if (!moveRemoteItems(copyString, "root_" + localDir.getAbsolutePath(), localDir.getAbsolutePath())) {
                                moved = false;
                                continue;
                            }
                        }
                        // Only folders whose whole subtree arrived are queued for the remote
                        // delete.
                        movedDirs.add(items[m]);
                    } else if (items[m].contains("remoteFile")) {
                        itemsList.add(items[m]);
                    }
                }
                if (itemsList.size() > 0) {
                    String[] copyString = itemsList.toArray(new String[itemsList.size()]);
                    operationHelper.downloadSelectedFiles(copyString, currentMode, currDir);
                }

                // A file that is not here now, because its download failed or is still queued,
                // keeps its folder on the server.
                for (String file : itemsList) {
                    // For example, "remoteFile_file_ab|x.jpg" is checked as currDir/x.jpg.
                    moved &= new File(currDir, file.substring(file.indexOf("|") + 1)).exists();
                }
                if (movedDirs.size() > 0) {
                    // All fully arrived folders go in one delete request, in the caller's mode.
                    deleteRemoteItems(movedDirs.toArray(new String[movedDirs.size()]), currentMode);
                }
                Thread.sleep(200);
                // The remote top-level cache is rebuilt only when no files were queued at this
                // level.
                if (itemsList.size() == 0) {
                    JSONObject tempMain = remoteClient.fetchDirPage("0", 0);
                    JSONObject sessObj = sessionManager.getSessionData();
                    localClient.cache.put("remoteFiles", tempMain.getJSONArray("Files"));
                    remoteClient.dirTree.put("remoteDir", tempMain.getJSONArray("Dirs"));
                    sessObj.put("Files", localClient.cache.getJSONArray("remoteFiles").toString());
                    sessObj.put("Dirs", remoteClient.dirTree.getJSONArray("remoteDir").toString());
                    sessionManager.saveSessionData(sessObj);
                }

                // The size cache is cleared only when no stop or cancel is pending.
                if (!stopRequested && !localClient.cancelled) {
                    if (dirSizeCache.has(currDir)) {
                        dirSizeCache.remove(currDir);
                    }
                }
                if (currentMode.contains("root")) {
                    if (itemsList.size() == 0) {
                        try {
                            remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                            localClient.cache.put("rootFiles", localClient.listFiles(localClient.rootPath));
                        } catch (JSONException e) {

                        }
                    }
                }
                if (currentMode.contentEquals(FileBrowser.currentMode)) {
                    if (itemsList.size() == 0) {
                        refreshList(currentMode);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed fetch, counts as not moved, so the caller
                // keeps the parent folder on the server.
                moved = false;
            }
        }
        return moved;
    }

    /**
     * Like uploadItems, but files go to operationHelper.uploadSelectedFiles. Afterwards each
     * source folder of this level is removed once it is empty.
     */
    public void moveUploadItems(final String[] items, final String currentMode, final String currentDir) {
        ArrayList<String> itemsList = new ArrayList();
        if (!currentDir.contains("-5")) {
            try {
                for (int m = 0; m < items.length; m++) {
                    File f = new File(items[m].substring(items[m].indexOf("/")));
                    if (f.exists() && f.canRead()) {
                        ArrayList<String> copyPre = new ArrayList();
                        if (f.isDirectory()) {
                            String folderName = items[m].substring(items[m].lastIndexOf("/") + 1);
                            JSONObject newDir = remoteClient.addDir(currentDir, folderName);
                            if (newDir == null) {
                                return;
                            }
                            if (f.listFiles().length > 0) {
                                for (File drawnFile : f.listFiles()) {
                                    if (drawnFile.isDirectory()) {
                                        copyPre.add("root_" + drawnFile.getAbsolutePath());
                                    } else if (drawnFile.isFile()) {
                                        copyPre.add("rootFile_" + drawnFile.getAbsolutePath());
                                    }
                                }
                                //RICORSIONE
                                if (copyPre.size() > 0) {
                                    String[] copyItem = copyPre.toArray(new String[copyPre.size()]);
                                    String childMode = "remoteDir" + (newDir.getString("RefDirID").contentEquals("0") ? "" : "_" + newDir.getInt("RefDirID")) + "_" + newDir.getInt("IDDir");
                                    moveUploadItems(copyItem, childMode, "" + newDir.getInt("IDDir"));
                                }
                            }

                        } else if (f.isFile()) {
                            itemsList.add("rootFile" + "_" + f.getAbsolutePath());
                        }
                    } else {
                        continue;
                    }

                }
                if (itemsList.size() > 0) {
                    String[] copyString = itemsList.toArray(new String[itemsList.size()]);
                    operationHelper.uploadSelectedFiles(copyString, currentMode, currentDir);
                }
                Thread.sleep(200);
                if (currentDir.contentEquals("0") && itemsList.size() == 0) {
                    // When the target is "0" and no files were queued, the local root listing is
                    // rebuilt as well as the remote one, since sources left it.
                    remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                    localClient.cache.put("rootFiles", localClient.listFiles(localClient.rootPath));

                    JSONObject tempMain = remoteClient.fetchDirPage(currentDir, 0);
                    JSONObject sessObj = sessionManager.getSessionData();
                    localClient.cache.put("remoteFiles", tempMain.getJSONArray("Files"));
                    remoteClient.dirTree.put("remoteDir", tempMain.getJSONArray("Dirs"));
                    sessObj.put("Files", localClient.cache.getJSONArray("remoteFiles").toString());
                    sessObj.put("Dirs", remoteClient.dirTree.getJSONArray("remoteDir").toString());
                    sessionManager.saveSessionData(sessObj);
                }

                // A second pass over the same items. File.delete removes a folder only if it is
                // empty, so a source folder that still holds files stays in place.
                for (int m = 0; m < items.length; m++) {
                    File f = new File(items[m].substring(items[m].indexOf("/")));
                    if (!stopRequested && !localClient.cancelled && f.exists() && f.canRead() && f.isDirectory()) {
                        f.delete();
                    }
                }
                // Root listings are rebuilt only when nothing was handed to operationHelper.
                if (itemsList.size() == 0) {
                    remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                    localClient.cache.put("rootFiles", localClient.listFiles(localClient.rootPath));
                }
                if (currentMode.contentEquals(FileBrowser.currentMode)) {
                    if (itemsList.size() == 0) {
                        FileOperations.refreshView(currentMode);
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Moves local items into currentDir. Folders are recreated under parDir, filled by a recursive
     * call and then deleted at the source. Files of each level go in one batch to
     * operationHelper.copyFiles.
     */
    public void moveLocalItems(final String[] items, final String currentMode, final String currentDir) {
        String parDir = currentDir;
        if (parDir.contentEquals("root")) {
            parDir = localClient.rootPath;
        }
        ArrayList<String> itemsList = new ArrayList();
        for (int m = 0; m < items.length; m++) {
            // A stop request clears both flags and ends the loop; files gathered so far are still
            // handed on.
            if (stopRequested) {
                stopRequested = false;
                localClient.cancelled = false;
                break;
            }
            File f = new File(items[m].substring(items[m].indexOf("/")));

            if (f.exists() && f.canRead()) {
                ArrayList<String> copyPre = new ArrayList();
                if (f.isDirectory()) {
                    String folderName = items[m].substring(items[m].lastIndexOf("/") + 1);
                    File currDir = new File(parDir + "/" + folderName);
                    if (!currDir.exists()) {
                        currDir.mkdirs();
                    }
                    if (f.listFiles().length > 0) {
                        for (File drawnFile : f.listFiles()) {
                            if (drawnFile.isDirectory()) {
                                copyPre.add("root_" + drawnFile.getAbsolutePath());
                            } else if (drawnFile.isFile()) {
                                copyPre.add("rootFile_" + drawnFile.getAbsolutePath());
                            }
                        }
                        //RICORSIONE
                        if (copyPre.size() > 0) {
                            String[] copyItem = copyPre.toArray(new String[copyPre.size()]);
                            moveLocalItems(copyItem, "root_" + currDir.getAbsolutePath(), currDir.getAbsolutePath());
                        }
                    }
                    // The source is deleted only after its contents have been handled by the
                    // recursive call, and only once they all left it: File.delete keeps a folder
                    // that still holds a file that was skipped, failed or cancelled.
                    if (!stopRequested && !localClient.cancelled) {
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } else if (f.isFile()) {
                    itemsList.add("rootFile" + "_" + f.getAbsolutePath());
                }
            } else {
                continue;
            }

        }
        if (itemsList.size() > 0) {
            String[] copyString = itemsList.toArray(new String[itemsList.size()]);
            // The files of this level are handed on only after all subfolders have been processed.
            operationHelper.copyFiles(copyString, currentMode, currentDir);
        }
        if (dirSizeCache.has(parDir)) {
            dirSizeCache.remove(parDir);
        }
        if (currentMode.contains("root")) {
            try {
                // The source folder is taken from the last item, as the text between its first and
                // last "/". For example, "rootFile_/sdcard/A/b.txt" gives "/sdcard/A", whose
                // cached size is then dropped.
                String sourceParent = items[items.length - 1].substring(items[items.length - 1].indexOf("/"), items[items.length - 1].lastIndexOf("/"));
                if (!stopRequested && !localClient.cancelled) {
                    if (dirSizeCache.has(sourceParent)) {
                        dirSizeCache.remove(sourceParent);
                    }
                }
                // Unlike copyLocalItems, in any root mode the root listings are rebuilt here even
                // when files were handed on.
                remoteClient.dirTree.put("root", remoteClient.listDirs(localClient.rootPath));
                localClient.cache.put("rootFiles", localClient.listFiles(localClient.rootPath));

            } catch (JSONException e) {

            }
        }
        if (currentMode.contentEquals(FileBrowser.currentMode)) {
            if (itemsList.size() == 0) {
                // refreshList posts to the UI thread itself, so the load runs one posting after
                // this Runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(currentMode);
                    }
                });
            }
        }
    }
}
