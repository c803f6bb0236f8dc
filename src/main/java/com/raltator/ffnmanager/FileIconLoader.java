/*
 * Loads real icons for local files after FileListLoader has queued their rows. For every entry
 * without an "Icon" key, it finds the row's CheckableImageView by the tag "icon_" + prefix +
 * "_file_" + Path and asks localClient.loadIcon for a drawable. If none comes back, it caches one
 * with cacheIcon and asks again. Any result goes to an IconSetThread to be set on the UI thread.
 * The loop stops when currentMode changes, and failures go to errorReporter.
 */
package com.raltator.ffnmanager;

import android.graphics.drawable.Drawable;
import android.widget.TableLayout;

import java.io.File;
import java.util.Iterator;

import app.ui.AppBase;
import app.ui.CheckableImageView;

import org.json.JSONObject;

public class FileIconLoader extends Thread {
    public final JSONObject files;
    public final String mode, prefix;

    public FileIconLoader(FileListLoader loader, JSONObject files, String mode, String prefix) {
        super();
        this.files = files;
        this.mode = mode;
        this.prefix = prefix;
    }

    @Override
    public void run() {

        JSONObject fileEntries = this.files;
        String viewMode = mode;
        String sourcePrefix = prefix;

        TableLayout tl = (TableLayout) AppBase.activity.findViewById(R.id.DirsFiles);

        try {

            Iterator<String> iterator = fileEntries.keys();

            while ((iterator.hasNext()) && (viewMode.contentEquals(FileBrowser.currentMode))) {

                String key = iterator.next();

                JSONObject fileDetails = fileEntries.getJSONObject(key);

                if (!fileDetails.has("Icon")) {

                    // The view can be null if its row has not been attached yet; IconSetRunnable
                    // then skips it.
                    CheckableImageView fileIcon = (CheckableImageView)tl.findViewWithTag("icon_"
                            + sourcePrefix + "_file_" + fileDetails.getString("Path"));

                    Drawable fileLogo = FileBrowser.localClient.loadIcon(fileDetails);

                    if (fileLogo == null) {
                        FileBrowser.localClient.cacheIcon(new File(fileDetails.getString("Path")));
                        fileLogo = FileBrowser.localClient.loadIcon(fileDetails);
                    }

                    if (fileLogo != null) {
                        IconSetThread iconSetter = new IconSetThread(this, viewMode, fileIcon, fileLogo);
                        iconSetter.start();
                    }

                    // Flagging root entries lets FileListLoader load the cached icon directly next
                    // time. An entry whose icon did not load keeps its kind's icon instead.
                    if (fileLogo != null && viewMode.contentEquals("root")) {
                        // In mode "root", startListing passed the rootFiles object itself, so key
                        // names the same entry here and the flag is seen by the next root listing.
                        FileBrowser.localClient.cache.getJSONObject("rootFiles").getJSONObject(key).put("Icon", true);
                    }
                }
            }
        } catch (Exception e) {
            // A missing Path key, for example, ends the loop with this message.
            AppBase.errorReporter.showError(e.getMessage());
        }
    }
}
