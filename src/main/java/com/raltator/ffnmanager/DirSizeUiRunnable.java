/*
 * Runs on the UI thread after DirSizeThread and writes each folder size into the details label
 * that DirListLoader tagged "details" + prefix + "_dir_" + Path. It uses the same Sum_Size == 0
 * filter, so exactly the entries the thread measured are updated.
 */
package com.raltator.ffnmanager;

import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;

import app.ui.AppBase;

import org.json.JSONObject;

public class DirSizeUiRunnable implements Runnable {
    public final DirSizeThread thread;

    public DirSizeUiRunnable(DirSizeThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        DirSizeThread dirSizeThread = thread;
        JSONObject dirs = dirSizeThread.dirs;
        String mode = dirSizeThread.mode;
        String prefix = dirSizeThread.prefix;

        TableLayout tl = (TableLayout) AppBase.activity.findViewById(R.id.DirsFiles);

        try {

            Iterator<String> iterator = dirs.keys();

            while (iterator.hasNext()) {

                String key = iterator.next();

                JSONObject dirEntry = dirs.getJSONObject(key);

                if (dirEntry.optLong("Sum_Size", -1) == 0) {
                    // If that row is no longer in the table, findViewWithTag gives null and the
                    // resulting exception ends the loop through the catch.
                    TextView fileDetails = (TextView) tl.findViewWithTag("details" + prefix + "_dir_" + dirEntry.getString("Path"));

                    long dirSize;

                    // The size normally comes from the cache. If the thread stopped before
                    // reaching this entry, it is computed here on the UI thread and cached.
                    if (FileBrowser.dirSizeCache.has(dirEntry.getString("Path"))) {
                        dirSize = FileBrowser.dirSizeCache.getLong(dirEntry.getString("Path"));
                    } else {
                        dirSize = FileBrowser.remoteClient.calcDirSize(new File(dirEntry.getString("Path")));
                        FileBrowser.dirSizeCache.put(dirEntry.getString("Path"), dirSize);
                    }

                    // In the top-level root view the size is also written back into
                    // remoteClient.dirTree. Sum_Size is then no longer 0, so the next root listing
                    // shows it directly and skips this pass.
                    if (mode.contentEquals("root")) {
                        FileBrowser.remoteClient.dirTree.getJSONObject("root").getJSONObject(key).put("Sum_Size", dirSize);
                        FileBrowser.remoteClient.dirTree.getJSONObject("root").getJSONObject(key).put("Size", FileBrowser.remoteClient.formatSize(dirSize));
                    }

                    fileDetails.setText(dirEntry.getString("Count") + " / " + FileBrowser.remoteClient.formatSize(dirSize));
                }
            }
        } catch (Exception e) {
        }
    }
}
