/*
 * Moves files between local storage and a remote service, and asks the server to copy, move or
 * delete remote entries. Local copies stream bytes on the calling thread. Batch uploads and
 * downloads first add the selected entries to the shared FileBrowser.pendingRemoteFiles or
 * pendingLanFiles list. The call that started the batch then works through that list one entry at
 * a time, waiting on a "copy_finished" flag in the local client's uploadInfo or progressInfo map
 * before it moves to the next entry. The shared stopRequested and cancelled flags are checked
 * between entries and cleared when they end a loop. After the work, the methods rebuild the cached
 * local root and remote listings, save the remote listing into the session, and reload the view on
 * the UI thread if the user is still in the mode the work was started from.
 */
package app.ui;

import android.os.AsyncTask;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

import documents.DocumentFileRef;
import documents.DocumentUriPair;
import network.ResponseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File transfer operations: local copy and transfer, remote upload and download, and remote
 * copy, move and delete requests.
 *
 * Transfers use plain files or SAF documents, track progress in the local client's JSON maps,
 * refresh local and remote directory caches and ask the UI thread to reload the affected view.
 */
public class FileOperations extends AppBase {

    /**
     * Copies selected local files into a destination (plain file or SAF document), tracking
     * progress, then deletes the sources unless cancelled and updates caches afterward.
     */
    public void copyFiles(String[] copyFile, String dirMode, String destDir) {
        String destPath;
        int i;
        // Sets the batch size in shared state before any entry is processed, so the count covers
        // entries that are skipped or cut off by a stop.
        FileBrowser.selectedCount = copyFile.length;
        destPath = destDir;
        // The literal destination "root" means the local client's root path. Any other value is
        // used as a directory path as it is.
        if (destPath.contentEquals("root")) {
            destPath = FileBrowser.localClient.rootPath;
        }
        // An empty copyFile array skips this loop but still reaches the copyFile.length - 1 index
        // further down, so callers must pass at least one entry.
        for (i = 0; i < copyFile.length; i++) {
            // A set stopRequested flag stops the batch. It is cleared and the remaining entries are
            // left alone. It is checked only between entries, so a file already being copied
            // finishes its own read loop first.
            if (stopRequested) {
                stopRequested = false;
                break;
            } else {
                // Each entry carries a prefix before its first "/", which is dropped to get the
                // local path: "x/sdcard/a.txt" gives "/sdcard/a.txt". An entry with no "/" makes
                // substring(-1) throw, and no try here catches it.
                File selFile = new File(copyFile[i].substring(copyFile[i].indexOf("/")));
                File destFolder = new File(destPath);
                long freeSpace = destFolder.getFreeSpace();
                boolean readPerm = selFile.canRead();
                boolean writePerm = destFolder.canWrite();
                // An entry is skipped without notice unless free space is strictly larger than the
                // source length, the source can be read and the destination folder can be written.
                if (freeSpace > selFile.length() && readPerm && writePerm) {
                    // Starts the progress display for this path before any stream is opened. The
                    // progressInfo entry keyed by the same absolute path is filled in further
                    // down.
                    runProgressTask(selFile.getAbsolutePath(), dirMode);
                    String pathUri = destFolder.getAbsolutePath();
                    // Clears the shared closing flag for this entry. It is set again only while
                    // the streams are being closed below.
                    FileBrowser.localClient.closing = false;
                    File from = new File(selFile.getAbsolutePath());
                    InputStream in = null;
                    OutputStream out = null;
                    DocumentFileRef dst = null;
                    // Set once the whole file is written; only then is the source removed.
                    boolean copied = false;

                    // Any exception from here on is swallowed by the empty catch with copied still
                    // false, so the source is kept and the loop goes on to the next entry.
                    try {
                        in = new FileInputStream(selFile.getAbsolutePath());
                        // Reads in 1024-byte chunks. The progress values are rewritten once per
                        // chunk, so a 10 KiB file updates progressInfo ten times.
                        byte[] buffer = new byte[1024];
                        // Before the copy loop, length is not a byte count. It is the numeric
                        // suffix used to find a free target name, and 0 means the original name
                        // was free.
                        int length = 0;
                        long size = from.length();
                        // If the destination lost space since the first check, no output stream is
                        // opened here. The out.flush() call below then throws into the catch, and
                        // copied stays false.
                        if (new File(pathUri).getFreeSpace() > size) {
                            String fileName = from.getName();
                            File dstFile = new File(pathUri + "/" + fileName);
                            // Starts as "." so that the first candidate puts the counter before
                            // the dot. String.replace changes every dot, so "a.b.txt" becomes
                            // "a_1.b_1.txt".
                            String changeName = ".";
                            // pick the first "_N." suffix that gives a free target name
                            while (dstFile.exists()) {
                                // Trace with "a.txt" taken: length 1, no "_1." in the name,
                                // candidate "a_1.txt"; if that is also taken, length 2 gives
                                // "a_2.txt". With "a_1.txt" taken, the inner loop sets changeName
                                // to "_1." and length to 2, so the candidate is "a_2.txt".
                                length++;
                                while (fileName.contains("_" + length + ".")) {
                                    changeName = "_" + length + ".";
                                    length++;
                                }
                                // A name without a dot gets the counter at its end: "a" gives "a_1".
                                dstFile = new File(pathUri + "/" + (fileName.contains(changeName) ? fileName.replace(changeName, "_" + length + ".") : fileName + "_" + length));
                            }
                            // Applies the same rewrite to fileName so the plain-file branch opens
                            // the free name. The SAF branch uses dstFile's name instead.
                            if (length != 0) {
                                fileName = fileName.contains(changeName) ? fileName.replace(changeName, "_" + length + ".") : fileName + "_" + length;
                            }
                            // A plain FileOutputStream is used unless there is an activity
                            // context, a known SAF root, and a destination path that contains that
                            // root.
                            if (MainActivity.context == null || FileBrowser.localClient.safRootPath == null || !dstFile.getAbsolutePath().contains(FileBrowser.localClient.safRootPath)) {
                                out = new FileOutputStream(pathUri + "/" + fileName);
                                dst = null;
                            } else {
                                // The folder is looked up by the destination path with the SAF
                                // root removed, then a document is created in it. The returned
                                // object must be a DocumentUriPair so that its uri can be opened;
                                // any other type throws into the catch.
                                dst = FileBrowser.localClient.getDocumentFile(MainActivity.context, dstFile.getAbsolutePath().replace(FileBrowser.localClient.safRootPath, ""))
                                        .createDocument(FileBrowser.localClient.toRelativePath(dstFile), dstFile.getName());
                                out = activity.getContentResolver().openOutputStream(((DocumentUriPair) dst).uri);
                            }
                            // progressInfo is keyed by the source's absolute path. An entry is
                            // created only if absent, so values left from an earlier run of the
                            // same path are overwritten rather than replaced.
                            if (!FileBrowser.localClient.progressInfo.has(from.getAbsolutePath())) {
                                FileBrowser.localClient.progressInfo.put(from.getAbsolutePath(), new JSONObject());
                            }
                            // Size is stored both raw and as text from remoteClient.formatSize,
                            // before the first chunk, so a reader sees the total before any
                            // progress.
                            FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Human_Size", FileBrowser.remoteClient.formatSize(size));
                            FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Size", size);
                            FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Name", from.getName());
                            int len;
                            long total = 0;
                            while ((len = in.read(buffer)) != -1) {
                                total += len;
                                // Percent with two decimals, using whole-number maths first: total
                                // 1000 of size 3000 gives 10,000,000 / 3000 = 3333, then / 100 =
                                // 33.33. An empty file never enters the loop, so size is never 0
                                // here.
                                float percent = 10000L * total / size / 100.0F;
                                FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Uploaded_Size", total);
                                // Speed and remaining time come from the local client for this
                                // path and are refreshed on every chunk, like the byte counts.
                                FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Speed", FileBrowser.localClient.getSpeed(from.getAbsolutePath(), 1));
                                FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Time_Remain", FileBrowser.localClient.getTimeRemain(from.getAbsolutePath(), 1));
                                FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Uploaded_Human_Size", FileBrowser.remoteClient.formatSize(total));
                                FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("Percent", percent + "%");
                                FileBrowser.localClient.progressInfo.getJSONObject(from.getAbsolutePath()).put("PercentValue", percent);
                                // The chunk is written after progress is updated, and cancelled is
                                // checked only after the write, so the last chunk read is still
                                // written before the loop breaks.
                                out.write(buffer, 0, len);
                                if (FileBrowser.localClient.cancelled) {
                                    break;
                                }
                            }
                        }
                        // closing stays true for the close calls and a 70 ms pause, then is
                        // cleared. Other code reading the flag sees it set for that window only.
                        FileBrowser.localClient.closing = true;
                        in.close();
                        out.flush();
                        out.close();
                        Thread.sleep(70);
                        FileBrowser.localClient.closing = false;
                        // The copy is whole unless a cancel stopped the read loop. This is taken
                        // before cancelled is reset, and the checks below use it.
                        copied = !FileBrowser.localClient.cancelled;
                        // Reset per entry, so a cancel affects only the file that was in progress.
                        // The next entry starts unless stopRequested is also set.
                        FileBrowser.localClient.cancelled = false;
                    } catch (Exception ex) {
                    } finally {
                        // When the copy is whole, a document that is still open is committed.
                        // Otherwise the source file is deleted.
                        if (copied) {
                            try {
                                // For a plain-file destination dst is null. The exception from
                                // isOpen() lands in the empty catch, and the source is then
                                // removed by the check after this finally block.
                                if (dst.isOpen()) {
                                    dst.commit();
                                } else {
                                    from.delete();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // The per-file progress entry is dropped whether the copy succeeded, failed or
                    // was cancelled.
                    if (FileBrowser.localClient.progressInfo.has(from.getAbsolutePath())) {
                        FileBrowser.localClient.progressInfo.remove(from.getAbsolutePath());
                    }
                    // The source is removed only when its copy is whole and no stop is pending, so
                    // a finished entry ends up moved rather than copied. A failed or cancelled
                    // copy keeps its source.
                    if (!stopRequested) {
                        if (copied) {
                            if (from.exists()) {
                                from.delete();
                            }
                        }
                    }
                }
            }
        }
        // Only the last entry is checked. rootPath is removed from it, and the result is passed to
        // FileBrowser.countChar with '/'. When dirMode is "root" or that value is at most 2, the
        // cached root listings are rebuilt.
        int checkForDirs = FileBrowser.countChar(copyFile[copyFile.length - 1].replace(FileBrowser.localClient.rootPath, ""), '/');
        if (dirMode.contentEquals("root") || checkForDirs <= 2) {
            try {
                // Rebuilds both the root directory tree and the root file list. A JSONException
                // leaves whatever the cache held before.
                FileBrowser.remoteClient.dirTree.put("root", FileBrowser.remoteClient.listDirs(FileBrowser.localClient.rootPath));
                FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
            } catch (JSONException e) {
            }
        }
        // The destination's cached directory size is dropped only when no stop is pending and
        // cancelled is clear.
        if (!stopRequested) {
            if (!FileBrowser.localClient.cancelled) {
                if (FileBrowser.dirSizeCache.has(destPath)) {
                    FileBrowser.dirSizeCache.remove(destPath);
                }
            }
        }
        if (dirMode.contentEquals(FileBrowser.currentMode)) {
            // The source folder is taken from the last entry, from its first "/" up to its last:
            // "x/sdcard/d/a.txt" gives "/sdcard/d". Its cached size is dropped, because moved
            // entries change it.
            String parentDir = copyFile[copyFile.length - 1].substring(copyFile[copyFile.length - 1].indexOf("/"), copyFile[copyFile.length - 1].lastIndexOf("/"));
            if (FileBrowser.dirSizeCache.has(parentDir)) {
                FileBrowser.dirSizeCache.remove(parentDir);
            }
            // Tests the same condition as the enclosing if, so the view for this mode is reloaded
            // whenever that block runs.
            if (dirMode.contentEquals(FileBrowser.currentMode)) {
                refreshView(dirMode);
            }
        }
    }

    /**
     * Starts the progress task for a file on AsyncTask's thread pool, beside the tasks of earlier
     * transfers and the server requests on the serial queue.
     */
    public final void runProgressTask(String targetFile, String copyMode) {
        // The task gets the shared progressController, the key for the transfer (a local path for
        // copies and uploads, a file id for downloads) and the mode it was started from.
        AsyncTask<Void, Void, Void> task = new ProgressTask(FileBrowser.progressController, targetFile, copyMode);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reloads the directory view for the given mode on the UI thread.
     */
    public static void refreshView(final String dirMode) {
        // Posts the reload to the UI thread and returns at once. dirMode is final so that the
        // Runnable can capture it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new FileBrowser().loadDirectory(dirMode);
            }
        });
    }

    /**
     * Asks the server to copy the selected remote entries into the current remote directory,
     * then refreshes remote listings.
     */
    public void copyRemoteFiles(String[] copyFile) {
        String id;
        String ids;
        // When currentMode contains "-5", the call does nothing at all, not even setting
        // selectedCount.
        if (!FileBrowser.currentMode.contains("-5")) {
            try {
                int i;
                // The mode is captured now, so the reply refreshes the view only if the user is
                // still in the mode the copy was started from.
                final String dirMode = FileBrowser.currentMode;
                FileBrowser.selectedCount = copyFile.length;
                HashMap<String, String> params = new HashMap<>();
                JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                // A missing "sess" key throws into the outer catch, and no request is sent.
                final String sess = sessionData.getString("sess");
                params.put("sess", sess);
                params.put("CurrDir", FileBrowser.currentDir);

                StringBuilder listOfIds = new StringBuilder();
                // Each entry's id is the text after "_file_" up to the first "|". Entries
                // "a_file_42|x" and "b_file_57|y" give "42,57". An entry without "|" throws, and
                // nothing is sent.
                id = copyFile[0].substring(copyFile[0].indexOf("_file_") + 6);
                listOfIds.append(id.substring(0, id.indexOf("|")));
                for (i = 1; i < copyFile.length; i++) {
                    String id1 = copyFile[i].substring(copyFile[i].indexOf("_file_") + 6);
                    ids = "," + id1;
                    listOfIds.append(ids.substring(0, ids.indexOf("|")));
                }
                // With an empty session value the request is never built, but selectedCount has
                // already been set.
                if (sess.length() != 0) {
                    params.put("IDFiles", listOfIds.toString());

                    final HttpPostTask copyRequest = new HttpPostTask(new ResponseCallback(1) {

                        @Override
                        public void onResponse(String response) {
                            try {
                                // Any reply containing "1" is taken as success. Otherwise caches,
                                // session and flags are left as they are and the view is not
                                // reloaded.
                                if (response.contains("1")) {
                                    // The remote listing is always re-read from directory "0",
                                    // page 0, not from CurrDir. Its Files and Dirs arrays go into
                                    // the caches and, as strings, into the saved session.
                                    JSONObject res = FileBrowser.remoteClient.fetchDirPage("0", 0);
                                    JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                                    FileBrowser.localClient.cache.put("remoteFiles", res.getJSONArray("Files"));
                                    FileBrowser.remoteClient.dirTree.put("remoteDir", res.getJSONArray("Dirs"));
                                    sessionData.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                                    sessionData.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                                    FileBrowser.sessionManager.saveSessionData(sessionData);
                                    if (dirMode.contentEquals(FileBrowser.currentMode)) {
                                        FileOperations.refreshView(dirMode);
                                    }
                                    // Both stop and cancel flags are cleared only after a
                                    // successful copy reply.
                                    stopRequested = false;
                                    FileBrowser.localClient.cancelled = false;
                                }

                            } catch (Exception ex) {
                            }
                        }
                    });
                    // The endpoint is the app's domain_url string resource plus a fixed path. The
                    // same pattern is used by every request in this class.
                    copyRequest.url = activity.getResources().getString(R.string.domain_url) + "app/copy";
                    copyRequest.params = params;
                    // The request runs asynchronously; this method returns before the reply, and
                    // the callback does the cache refresh.
                    copyRequest.startRequest();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Downloads selected remote entries into a local directory, coordinating
     * progress callbacks and cache refreshes.
     */
    public void downloadFiles(String[] copyFile, String dirMode, String destDir) {
        String destPath;
        try {
            int i;
            FileBrowser.selectedCount = copyFile.length;
            destPath = destDir;
            if (destPath.contentEquals("root")) {
                destPath = FileBrowser.localClient.rootPath;
            }
            for (i = 0; i < copyFile.length; i++) {
                // Entries are appended to the shared pendingLanFiles list, each holding its own
                // destination, so a batch can mix targets.
                FileBrowser.pendingLanFiles.add(new JSONObject()
                        .put("CurrDir", destPath)
                        .put("selected", copyFile[i]));
            }
            // Only the call that found the list empty (size equals this batch) runs the loop, and
            // only if no download is active. Otherwise its entries stay queued. The running loop
            // re-reads size() on each pass, so it picks them up.
            if (FileBrowser.pendingLanFiles.size() == copyFile.length) {
                if (!FileBrowser.selectionMode) {
                    HashMap<String, String> params = new HashMap<>();
                    JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                    String sess = sessionData.getString("sess");
                    String id = "";
                    params.put("sess", sess);
                    // One params map is reused for every entry. Only IDFile changes, and each
                    // request is started only after the previous file is marked finished.
                    params.put("url", "1");
                    params.put("download", "1");
                    i = 0;
                    // The loop runs until every queued entry has been handled or stopRequested is
                    // set. destPath is reassigned per entry, so afterwards it holds the last
                    // entry's destination.
                    while (true) {
                        if (!stopRequested) {
                            if (i == FileBrowser.pendingLanFiles.size()) {
                                break;
                            }
                            JSONObject jsonRow = FileBrowser.pendingLanFiles.get(i);
                            String file = jsonRow.getString("selected");
                            destPath = jsonRow.getString("CurrDir");
                            i++;
                            File destFolder = new File(destPath);
                            // Unlike the remote copy, move and delete requests, this id keeps
                            // everything after "_file_", including the "|..." tail: "a_file_42|x"
                            // gives "42|x". That value keys progressInfo and is sent as IDFile.
                            id = file.substring(file.indexOf("_file_") + 6);
                            boolean writePerm = destFolder.canWrite();
                            // An entry is skipped when the folder cannot be written, reports no
                            // free space, or the session value is empty. It still counts toward
                            // the loop's index.
                            if (writePerm && destFolder.getFreeSpace() > 0L && sess.length() != 0) {
                                params.put("IDFile", id);
                                if (!FileBrowser.localClient.progressInfo.has(id)) {
                                    FileBrowser.localClient.progressInfo.put(id, new JSONObject());
                                }
                                // Set to false before the request. Of the code shown, only
                                // DownloadCallback sets it to true, for a reply without "http";
                                // with a URL the wait depends on what localClient.download does.
                                FileBrowser.localClient.progressInfo.getJSONObject(id).put("copy_finished", false);

                                final HttpPostTask getDownloadUrl = new HttpPostTask(new DownloadCallback(this, id, dirMode, destFolder));
                                getDownloadUrl.url = activity.getResources().getString(R.string.domain_url) + "app/download";
                                getDownloadUrl.params = params;
                                getDownloadUrl.startRequest();
                                // Marks a download as active so that a parallel downloadFiles call
                                // only queues its entries. DownloadWorker clears the flag when its
                                // download returns.
                                FileBrowser.selectionMode = true;
                                // busy-wait until the callback marks the transfer finished
                                while (!FileBrowser.localClient.progressInfo.getJSONObject(id).getBoolean("copy_finished")) {
                                }
                                FileBrowser.selectionMode = false;
                                // The id's progress entry is removed after each file, so a repeat
                                // of the same id starts from a fresh object.
                                if (FileBrowser.localClient.progressInfo.has(id)) {
                                    FileBrowser.localClient.progressInfo.remove(id);
                                }
                            }
                        } else {
                            // A stop clears both flags and leaves the loop. Entries not yet
                            // handled are dropped by the clear that follows.
                            stopRequested = false;
                            FileBrowser.localClient.cancelled = false;
                            break;
                        }
                    }
                    // The queue is emptied however the loop ended, so the next downloadFiles call
                    // becomes the one that runs the loop.
                    FileBrowser.pendingLanFiles.clear();
                    if (FileBrowser.dirSizeCache.has(destPath)) {
                        FileBrowser.dirSizeCache.remove(destPath);
                    }
                    // Uses contains, so any mode with "root" in it rebuilds the local root
                    // listings, unlike the exact match in copyFiles.
                    if (dirMode.contains("root")) {
                        try {
                            FileBrowser.remoteClient.dirTree.put("root", FileBrowser.remoteClient.listDirs(FileBrowser.localClient.rootPath));
                            FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
                        } catch (JSONException e) {
                        }
                    }
                    if (dirMode.contentEquals(FileBrowser.currentMode)) {
                        refreshView(dirMode);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Uploads selected local entries to the remote service, updating pending
     * transfer data and remote listings.
     */
    public void uploadFiles(String[] copyFile, String dirMode, String currentDir) {
        // Nothing happens, not even queuing, when the remote target directory contains "-5".
        if (!currentDir.contains("-5")) {
            try {
                FileBrowser.selectedCount = copyFile.length;
                for (int i = 0; i < copyFile.length; i++) {
                    FileBrowser.pendingRemoteFiles.add(new JSONObject()
                            .put("CurrDir", currentDir)
                            .put("selected", copyFile[i]));
                }
                // As with downloads, only the call that found the list empty processes it, and
                // only when no upload is already marked pending.
                if (FileBrowser.pendingRemoteFiles.size() == copyFile.length) {
                    if (!FileBrowser.copyPending) {
                        HashMap<String, String> params = new HashMap<>();
                        JSONObject session = FileBrowser.sessionManager.getSessionData();
                        String serverId = session.getString("ServerId").replace("http://", "https://") + "bupload/" + session.getString("UserID");
                        String upl_sess = session.getString("upl_sess");
                        params.put("upl_sess", upl_sess);
                        params.put("serverid", serverId);
                        int i = 0;
                        while (true) {
                            if (!stopRequested) {
                                if (i == FileBrowser.pendingRemoteFiles.size()) {
                                    break;
                                }
                                JSONObject jsonRow = FileBrowser.pendingRemoteFiles.get(i);
                                // Drops the selection prefix before the first "/", as in
                                // copyFiles, to get the local path.
                                String file = jsonRow.getString("selected").substring(jsonRow.getString("selected").indexOf("/"));
                                String currentDirectory = jsonRow.getString("CurrDir");
                                i++;
                                File selFile = new File(file);
                                // A file that no longer exists, or an empty upload session, skips
                                // the entry; its uploadInfo flag is never created.
                                if (upl_sess.length() != 0 && selFile.exists()) {
                                    params.put("CurrDir", currentDirectory);
                                    // Upload state lives in uploadInfo, keyed by absolute path,
                                    // separate from the progressInfo map used for copies and
                                    // downloads.
                                    if (!FileBrowser.localClient.uploadInfo.has(selFile.getAbsolutePath())) {
                                        FileBrowser.localClient.uploadInfo.put(selFile.getAbsolutePath(), new JSONObject());
                                    }
                                    FileBrowser.localClient.uploadInfo.getJSONObject(selFile.getAbsolutePath()).put("copy_finished", false);
                                    runProgressTask(file, dirMode);
                                    // The upload runs on its own thread and captures selFile and
                                    // the shared params map. params is changed again only after
                                    // this entry's wait below has ended.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                FileBrowser.localClient.upload(selFile, params);
                                            } catch (Exception e) {
                                                // copyPending is cleared on failure here and again
                                                // after the try in every case, so the flag never
                                                // stays set by this thread.
                                                FileBrowser.copyPending = false;
                                            }
                                            FileBrowser.copyPending = false;
                                        }
                                    }.start();
                                    // Set after the thread starts, so a parallel uploadFiles call
                                    // that arrives during this file only queues its entries.
                                    FileBrowser.copyPending = true;
                                    // busy-wait until the upload marks the transfer finished
                                    while (!FileBrowser.localClient.uploadInfo.getJSONObject(selFile.getAbsolutePath()).getBoolean("copy_finished")) {
                                    }
                                    // The outer loop clears copyPending itself once the file is
                                    // marked finished, whatever the upload thread did.
                                    FileBrowser.copyPending = false;
                                    if (FileBrowser.localClient.uploadInfo.has(selFile.getAbsolutePath())) {
                                        FileBrowser.localClient.uploadInfo.remove(selFile.getAbsolutePath());
                                    }
                                }
                            } else {
                                stopRequested = false;
                                FileBrowser.localClient.cancelled = false;
                                break;
                            }
                        }
                        FileBrowser.pendingRemoteFiles.clear();
                        // Waits 200 ms after the last file before the listings are refreshed.
                        Thread.sleep(200);
                        // The remote listing is re-read and saved only when the upload went to
                        // directory "0". Other target directories leave the cached remote listing
                        // as it was.
                        if (currentDir.contentEquals("0")) {
                            JSONObject res = FileBrowser.remoteClient.fetchDirPage(currentDir, 0);
                            JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                            FileBrowser.localClient.cache.put("remoteFiles", res.getJSONArray("Files"));
                            FileBrowser.remoteClient.dirTree.put("remoteDir", res.getJSONArray("Dirs"));
                            sessionData.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                            sessionData.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                            FileBrowser.sessionManager.saveSessionData(sessionData);
                        }
                        // Reloads the view only if the user is still in the mode the upload was
                        // started from.
                        if (dirMode.contentEquals(FileBrowser.currentMode)) {
                            refreshView(dirMode);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Transfers local files into a selected destination through the local client,
     * updating caches and the UI view.
     */
    public void moveLocalFiles(String[] copyFile, String dirMode, String destDir) {
        String destPath;
        int i;
        FileBrowser.selectedCount = copyFile.length;
        destPath = destDir;
        if (destPath.contentEquals("root")) {
            destPath = FileBrowser.localClient.rootPath;
        }
        try {
            i = 0;
            while (true) {
                // A set stopRequested flag stops the loop. Unlike copyFiles, cancelled is not reset
                // here.
                if (i < copyFile.length) {
                    if (!stopRequested) {
                        // Strips the selection prefix as in copyFiles. Here an entry without "/"
                        // throws into the try, which ends the whole loop.
                        File selFile = new File(copyFile[i].substring(copyFile[i].indexOf("/")));
                        File destFolder = new File(destPath);
                        long freeSpace = destFolder.getFreeSpace();
                        boolean readPerm = selFile.canRead();
                        boolean writePerm = destFolder.canWrite();
                        // Uses the same free-space, read and write checks as copyFiles. A failing
                        // entry is skipped, but i still advances.
                        if (freeSpace > selFile.length() && readPerm && writePerm) {
                            runProgressTask(selFile.getAbsolutePath(), dirMode);
                            // The work is done by localClient.copyFile on this thread, so the loop
                            // moves on only after it returns. No rename, progress or delete logic
                            // from copyFiles applies here.
                            FileBrowser.localClient.copyFile(selFile.getAbsolutePath(), destFolder.getAbsolutePath());
                            // Only removes a progressInfo entry for this path; this method never
                            // writes one itself.
                            if (FileBrowser.localClient.progressInfo.has(selFile.getAbsolutePath())) {
                                FileBrowser.localClient.progressInfo.remove(selFile.getAbsolutePath());
                            }
                        }
                        i++;
                    } else {
                        stopRequested = false;
                        break;
                    }
                } else {
                    break;
                }
            }
            // The destination's cached size is dropped after every run, even one cut short by a
            // stop.
            if (FileBrowser.dirSizeCache.has(destPath)) {
                FileBrowser.dirSizeCache.remove(destPath);
            }
            // As in downloadFiles, any mode containing "root" rebuilds the local root listings.
            if (dirMode.contains("root")) {
                try {
                    FileBrowser.remoteClient.dirTree.put("root", FileBrowser.remoteClient.listDirs(FileBrowser.localClient.rootPath));
                    FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
                } catch (JSONException e) {
                }
            }
        } catch (Exception e2) {
        }
        // Outside the try, so the view is still reloaded after an exception, provided the mode has
        // not changed.
        if (dirMode.contentEquals(FileBrowser.currentMode)) {
            refreshView(dirMode);
        }
    }

    /**
     * Requests deletion of one or more remote entries and updates remote caches
     * and UI listings after completion.
     */
    public void deleteRemoteFiles(String[] deleteFile) {
        String id;
        String ids;
        // Nothing is sent while stopRequested or cancelled is set, or when the mode contains "-5".
        if (!stopRequested) {
            if (!FileBrowser.localClient.cancelled) {
                if (!FileBrowser.currentMode.contains("-5")) {
                    try {
                        int i;
                        // Captured so the reply reloads only the view of the mode the delete was
                        // sent from.
                        final String dirMode = FileBrowser.currentMode;
                        HashMap<String, String> params = new HashMap<>();
                        JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                        final String sess = sessionData.getString("sess");
                        params.put("sess", sess);
                        // Builds the same comma-joined id list as the copy and move requests,
                        // taking each id up to the first "|". No CurrDir is sent.
                        StringBuilder listOfIds = new StringBuilder();
                        id = deleteFile[0].substring(deleteFile[0].indexOf("_file_") + 6);
                        listOfIds.append(id.substring(0, id.indexOf("|")));
                        for (i = 1; i < deleteFile.length; i++) {
                            String id1 = deleteFile[i].substring(deleteFile[i].indexOf("_file_") + 6);

                            ids = "," + id1;
                            listOfIds.append(ids.substring(0, ids.indexOf("|")));
                        }
                        if (sess.length() != 0) {
                            params.put("IDFiles", listOfIds.toString());

                            final HttpPostTask deleteRequest = new HttpPostTask(new ResponseCallback(1) {

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        // The remote listing from directory "0" is refreshed and
                                        // saved on every reply, success or not.
                                        JSONObject res = FileBrowser.remoteClient.fetchDirPage("0", 0);
                                        JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                                        FileBrowser.localClient.cache.put("remoteFiles", res.getJSONArray("Files"));
                                        FileBrowser.remoteClient.dirTree.put("remoteDir", res.getJSONArray("Dirs"));
                                        sessionData.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                                        sessionData.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                                        FileBrowser.sessionManager.saveSessionData(sessionData);
                                        // The view reloads only on a reply containing "1", with
                                        // confirmPending clear and the mode unchanged.
                                        // SelectedDownloadWorker sets confirmPending during a
                                        // batch, so per-file deletes do not reload the view.
                                        if (response.contains("1") && !FileBrowser.confirmPending && dirMode.contentEquals(FileBrowser.currentMode)) {
                                            FileOperations.refreshView(dirMode);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                            deleteRequest.url = activity.getResources().getString(R.string.domain_url) + "app/delete";
                            deleteRequest.params = params;
                            deleteRequest.startRequest();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Asks the server to move the selected remote entries into the current remote directory,
     * tracking move state and refreshing remote listings.
     */
    public void moveRemoteFiles(String[] moveFile) {
        String id;
        String ids;
        // Like copyRemoteFiles, but posts to the move endpoint, and a successful reply also clears
        // moveFromRemote.
        if (!FileBrowser.currentMode.contains("-5")) {
            try {
                int i;
                final String dirMode = FileBrowser.currentMode;
                FileBrowser.selectedCount = moveFile.length;
                HashMap<String, String> params = new HashMap<>();
                JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                final String sess = sessionData.getString("sess");
                params.put("sess", sess);
                // The server target is the shared FileBrowser.currentDir, read when the request is
                // built.
                params.put("CurrDir", FileBrowser.currentDir);
                StringBuilder listOfIds = new StringBuilder();
                id = moveFile[0].substring(moveFile[0].indexOf("_file_") + 6);
                listOfIds.append(id.substring(0, id.indexOf("|")));
                for (i = 1; i < moveFile.length; i++) {
                    String id1 = moveFile[i].substring(moveFile[i].indexOf("_file_") + 6);
                    ids = "," + id1;
                    listOfIds.append(ids.substring(0, ids.indexOf("|")));
                }
                if (sess.length() != 0) {
                    params.put("IDFiles", listOfIds.toString());
                    final HttpPostTask moveRequest = new HttpPostTask(new ResponseCallback(1) {

                        @Override
                        public void onResponse(String response) {
                            try {
                                if (response.contains("1")) {
                                    JSONObject res = FileBrowser.remoteClient.fetchDirPage("0", 0);
                                    JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                                    FileBrowser.localClient.cache.put("remoteFiles", res.getJSONArray("Files"));
                                    FileBrowser.remoteClient.dirTree.put("remoteDir", res.getJSONArray("Dirs"));
                                    sessionData.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                                    sessionData.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                                    FileBrowser.sessionManager.saveSessionData(sessionData);
                                    // moveFromRemote is cleared only on a reply containing "1". A
                                    // failed or unreadable reply leaves it set, so
                                    // SelectedDownloadWorker still sees it.
                                    FileBrowser.moveFromRemote = false;
                                    stopRequested = false;
                                    FileBrowser.localClient.cancelled = false;
                                    if (dirMode.contentEquals(FileBrowser.currentMode)) {
                                        FileOperations.refreshView(dirMode);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                    moveRequest.url = activity.getResources().getString(R.string.domain_url) + "app/move";
                    moveRequest.params = params;
                    moveRequest.startRequest();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Downloads selected remote entries into a local directory, deleting each remote entry
     * after a successful download, then refreshes remote and local caches.
     */
    public void downloadSelectedFiles(String[] copyFile, String dirMode, String destDir) {
        String destPath;
        // Unlike uploadSelectedFiles, the "-5" guard here checks dirMode, not the target
        // directory.
        if (!dirMode.contains("-5")) {
            try {
                FileBrowser.selectedCount = copyFile.length;
                destPath = destDir;
                if (destPath.contentEquals("root")) {
                    destPath = FileBrowser.localClient.rootPath;
                }
                for (int i = 0; i < copyFile.length; i++) {
                    FileBrowser.pendingLanFiles.add(new JSONObject()
                            .put("CurrDir", destPath)
                            .put("selected", copyFile[i]));
                }
                // Shares pendingLanFiles and the selectionMode guard with downloadFiles, so the
                // two methods queue into one list and only one loop runs at a time.
                if (FileBrowser.pendingLanFiles.size() == copyFile.length) {
                    if (!FileBrowser.selectionMode) {
                        HashMap<String, String> params = new HashMap<>();
                        JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                        String sess = sessionData.getString("sess");
                        String id2 = "";
                        params.put("sess", sess);
                        params.put("url", "1");
                        params.put("download", "1");
                        int i2 = 0;
                        while (true) {
                            if (!stopRequested) {
                                if (i2 == FileBrowser.pendingLanFiles.size()) {
                                    break;
                                }
                                JSONObject jsonRow = FileBrowser.pendingLanFiles.get(i2);
                                String file = jsonRow.getString("selected");
                                destPath = jsonRow.getString("CurrDir");
                                i2++;
                                File destFolder = new File(destPath);
                                // As in downloadFiles, the id keeps its "|..." tail. The full
                                // selected entry is passed to the callback separately.
                                id2 = file.substring(file.indexOf("_file_") + 6);
                                boolean writePerm = destFolder.canWrite();
                                if (writePerm && destFolder.getFreeSpace() > 0L && sess.length() != 0) {
                                    params.put("IDFile", id2);
                                    if (!FileBrowser.localClient.progressInfo.has(id2)) {
                                        FileBrowser.localClient.progressInfo.put(id2, new JSONObject());
                                    }
                                    FileBrowser.localClient.progressInfo.getJSONObject(id2).put("copy_finished", false);
                                    // The callback also holds the original selected entry, so its
                                    // worker can pass it to deleteRemoteFiles, which takes the id
                                    // up to "|".
                                    SelectedDownloadCallback callback = new SelectedDownloadCallback(this, id2, dirMode, destFolder, file);
                                    HttpPostTask getDownloadUrl = new HttpPostTask(callback);
                                    getDownloadUrl.url = activity.getResources().getString(R.string.domain_url) + "app/download";
                                    getDownloadUrl.params = params;
                                    getDownloadUrl.startRequest();
                                    // Marks a download as active; SelectedDownloadWorker clears
                                    // the flag after its download and any remote delete have been
                                    // sent.
                                    FileBrowser.selectionMode = true;
                                    // busy-wait until the callback marks the transfer finished
                                    while (!FileBrowser.localClient.progressInfo.getJSONObject(id2).getBoolean("copy_finished")) {
                                    }
                                    FileBrowser.selectionMode = false;
                                    if (FileBrowser.localClient.progressInfo.has(id2)) {
                                        FileBrowser.localClient.progressInfo.remove(id2);
                                    }
                                }
                            } else {
                                // A stop clears both flags. Deletes already sent for earlier files
                                // are not undone.
                                stopRequested = false;
                                FileBrowser.localClient.cancelled = false;
                                break;
                            }
                        }
                        FileBrowser.pendingLanFiles.clear();
                        if (FileBrowser.dirSizeCache.has(destPath)) {
                            FileBrowser.dirSizeCache.remove(destPath);
                        }
                        // Waits 200 ms before confirmPending is cleared and the remote listing is
                        // read again.
                        Thread.sleep(200);
                        // The batch's deletes are sent, so later delete replies refresh again.
                        FileBrowser.confirmPending = false;
                        // Unlike downloadFiles, the remote listing is always re-read and saved
                        // here, because remote entries may have been deleted.
                        JSONObject res = FileBrowser.remoteClient.fetchDirPage("0", 0);
                        JSONObject sessionData2 = FileBrowser.sessionManager.getSessionData();
                        FileBrowser.localClient.cache.put("remoteFiles", res.getJSONArray("Files"));
                        FileBrowser.remoteClient.dirTree.put("remoteDir", res.getJSONArray("Dirs"));
                        sessionData2.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                        sessionData2.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                        FileBrowser.sessionManager.saveSessionData(sessionData2);
                        // Downloads change local folders too, so the root listings are rebuilt
                        // when the mode contains "root".
                        if (dirMode.contains("root")) {
                            try {
                                FileBrowser.remoteClient.dirTree.put("root", FileBrowser.remoteClient.listDirs(FileBrowser.localClient.rootPath));
                                FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
                            } catch (JSONException e) {
                            }
                        }
                        if (dirMode.contentEquals(FileBrowser.currentMode)) {
                            refreshView(dirMode);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Uploads selected local entries, deleting each local file after a successful upload,
     * then refreshes local and remote listings.
     */
    public void uploadSelectedFiles(String[] copyFile, String dirMode, String currentDir) {
        // The "-5" guard checks the remote target directory, as uploadFiles does.
        if (!currentDir.contains("-5")) {
            try {
                FileBrowser.selectedCount = copyFile.length;
                for (int i = 0; i < copyFile.length; i++) {
                    FileBrowser.pendingRemoteFiles.add(new JSONObject()
                            .put("CurrDir", currentDir)
                            .put("selected", copyFile[i]));
                }
                if (FileBrowser.pendingRemoteFiles.size() == copyFile.length) {
                    if (!FileBrowser.copyPending) {
                        HashMap<String, String> params = new HashMap<>();
                        JSONObject session = FileBrowser.sessionManager.getSessionData();
                        String serverId = session.getString("ServerId").replace("http://", "https://") + "bupload/" + session.getString("UserID");
                        String upl_sess = session.getString("upl_sess");
                        params.put("upl_sess", upl_sess);
                        params.put("serverid", serverId);
                        int i = 0;
                        while (true) {
                            if (!stopRequested) {
                                if (i == FileBrowser.pendingRemoteFiles.size()) {
                                    break;
                                }
                                JSONObject jsonRow = FileBrowser.pendingRemoteFiles.get(i);
                                // Strips the selection prefix up to the first "/" to get the local
                                // path, as in uploadFiles.
                                String file = jsonRow.getString("selected").substring(jsonRow.getString("selected").indexOf("/"));
                                String currentDirectory = jsonRow.getString("CurrDir");
                                i++;

                                File selFile = new File(file);
                                if (upl_sess.length() != 0 && selFile.exists()) {
                                    params.put("CurrDir", currentDirectory);
                                    if (!FileBrowser.localClient.uploadInfo.has(selFile.getAbsolutePath())) {
                                        FileBrowser.localClient.uploadInfo.put(selFile.getAbsolutePath(), new JSONObject());
                                    }
                                    FileBrowser.localClient.uploadInfo.getJSONObject(selFile.getAbsolutePath()).put("copy_finished", false);
                                    runProgressTask(file, dirMode);
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // Starts false, so an exception from upload keeps the
                                            // local file.
                                            boolean uploaded = false;
                                            try {
                                                uploaded = FileBrowser.localClient.upload(selFile, params);
                                            } catch (Exception e) {
                                                FileBrowser.copyPending = false;
                                            } finally {
                                                // The local file is deleted only when upload
                                                // returned true and neither stopRequested nor
                                                // cancelled is set.
                                                if (!stopRequested && !FileBrowser.localClient.cancelled && uploaded) {
                                                    selFile.delete();
                                                }
                                                // For rootPath "/r" and file "/r/a.txt", the text
                                                // left is "a.txt", so rootFiles is rebuilt. The
                                                // rebuild is skipped only when exactly "/" remains.
                                                if (!selFile.getAbsolutePath().replace(FileBrowser.localClient.rootPath + "/", "").contentEquals("/")) {
                                                    try {
                                                        FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            }
                                            // Cleared here after the finally block as well, so
                                            // copyPending ends false whether the upload returned
                                            // or threw.
                                            FileBrowser.copyPending = false;
                                        }
                                    }.start();
                                    FileBrowser.copyPending = true;
                                    // busy-wait until the upload marks the transfer finished
                                    while (!FileBrowser.localClient.uploadInfo.getJSONObject(selFile.getAbsolutePath()).getBoolean("copy_finished")) {
                                    }
                                    FileBrowser.copyPending = false;
                                    if (FileBrowser.localClient.uploadInfo.has(selFile.getAbsolutePath())) {
                                        FileBrowser.localClient.uploadInfo.remove(selFile.getAbsolutePath());
                                    }
                                }
                            } else {
                                stopRequested = false;
                                FileBrowser.localClient.cancelled = false;
                                break;
                            }
                        }
                        FileBrowser.pendingRemoteFiles.clear();
                        Thread.sleep(200);
                        // The root listings are rebuilt after every batch, outside an inner try. A
                        // JSONException jumps to the outer catch and skips the remote refresh and
                        // the view reload.
                        FileBrowser.remoteClient.dirTree.put("root", FileBrowser.remoteClient.listDirs(FileBrowser.localClient.rootPath));
                        FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
                        // As in uploadFiles, the remote listing is refreshed only when the target
                        // directory is "0".
                        if (currentDir.contentEquals("0")) {
                            JSONObject res = FileBrowser.remoteClient.fetchDirPage(currentDir, 0);
                            JSONObject sessionData = FileBrowser.sessionManager.getSessionData();
                            FileBrowser.localClient.cache.put("remoteFiles", res.getJSONArray("Files"));
                            FileBrowser.remoteClient.dirTree.put("remoteDir", res.getJSONArray("Dirs"));
                            sessionData.put("Files", FileBrowser.localClient.cache.getJSONArray("remoteFiles").toString());
                            sessionData.put("Dirs", FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").toString());
                            FileBrowser.sessionManager.saveSessionData(sessionData);
                        }
                        if (dirMode.contentEquals(FileBrowser.currentMode)) {
                            refreshView(dirMode);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
