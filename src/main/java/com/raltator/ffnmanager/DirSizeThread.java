/*
 * Computes directory sizes in the background after DirListLoader has listed a non-remote folder.
 * Each entry whose Sum_Size is exactly 0 and whose Path is not yet in FileBrowser.dirSizeCache is
 * measured with calcDirSize, and the result is cached under that Path. The loop stops early if the
 * user leaves the mode; afterwards DirSizeUiRunnable is posted to show the sizes.
 */
package com.raltator.ffnmanager;

import java.io.File;
import java.util.Iterator;

import app.ui.AppBase;

import org.json.JSONObject;

public class DirSizeThread extends Thread {
    public final JSONObject dirs;
    public final String mode;
    public final String prefix;

    public DirSizeThread(DirListLoader loader, JSONObject dirs, String mode, String prefix) {
        this.dirs = dirs;
        this.mode = mode;
        this.prefix = prefix;
    }

    @Override
    public void run() {
        JSONObject dirs = this.dirs;

        if (mode.contentEquals(FileBrowser.currentMode)) {

            try {

                Iterator<String> iterator = dirs.keys();

                while ((iterator.hasNext()) && (mode.contentEquals(FileBrowser.currentMode))) {

                    JSONObject dirEntry = dirs.getJSONObject(iterator.next());

                    // An entry without Sum_Size, such as a LAN device, has no size to compute.
                    if (dirEntry.optLong("Sum_Size", -1) == 0) {

                        if (!FileBrowser.dirSizeCache.has(dirEntry.getString("Path"))) {
                            long dirSize = FileBrowser.remoteClient.calcDirSize(new File(dirEntry.getString("Path")));
                            FileBrowser.dirSizeCache.put(dirEntry.getString("Path"), dirSize);
                        }
                    }
                }

                // The UI runnable reads dirs, mode and prefix back from this thread and finds the
                // sizes already in the cache. It is posted even when the loop stopped early.
                AppBase.activity.runOnUiThread(new DirSizeUiRunnable(this));

            } catch (Exception e) {
            }
        }
    }
}
