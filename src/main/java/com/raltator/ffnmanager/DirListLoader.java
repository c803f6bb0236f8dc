/*
 * Builds one table row per directory in a JSON map on a background thread and posts each row to
 * the DirsFiles table on the UI thread. FileBrowser.loadDirectory supplies the map, a scope string
 * kept here as prefix, and the mode being opened. Each row's tag is the prefix, an underscore and
 * the entry's Path (or its IDDir in remote modes), which is exactly the mode loadDirectory
 * receives when that row is tapped. Work stops as soon as FileBrowser.currentMode no longer equals
 * mode. After the rows, startListing lists the files, and non-remote modes get a DirSizeThread
 * pass.
 */
package com.raltator.ffnmanager;

import android.graphics.Paint;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Iterator;

import app.ui.AppBase;
import app.ui.CheckableImageView;
import app.ui.TextHolder;

import org.json.JSONObject;

public class DirListLoader extends Thread {
    public final FileBrowser browser;
    public final JSONObject dirs;
    /**
     * prefix is the scope chosen by loadDirectory: "root", "lanDir", "remoteDir" or "remoteDir_"
     * plus an id. mode is the full directory mode and also serves as the staleness token compared
     * with FileBrowser.currentMode.
     */
    public final String prefix, mode;

    public DirListLoader(FileBrowser browser, JSONObject dirs, String prefix, String mode) {
        super();
        this.browser = browser;
        this.dirs = dirs;
        this.prefix = prefix;
        this.mode = mode;
    }

    @Override
    public void run() {

        // Any missing JSON key or other exception ends the whole run, so later rows, the file
        // listing and the size pass are all skipped.
        try {

            Iterator<String> iterator = dirs.keys();

            // On KitKat and later, the top-level root view starts with a fixed LAN Network row.
            // Its tag "lanDir" opens the LAN device list through DirClickListener, and its details
            // label stays empty.
            if ((AppBase.sdkVersion >= Build.VERSION_CODES.KITKAT) && (mode.contentEquals("root"))) {

                TableRow row1 = new TableRow(new ContextThemeWrapper(AppBase.appContext, R.style.TableRaw));

                TextView label1 = new TextView(new ContextThemeWrapper(AppBase.appContext,
                        R.style.FilesDirsParrent), null, 0);

                label1.setPaintFlags(label1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                TextView label2 = new TextView(new ContextThemeWrapper(AppBase.appContext,
                        R.style.FilesDirsDetails), null, 0);

                ImageView img2 = new ImageView(new ContextThemeWrapper(AppBase.appContext,
                        R.style.ImageDir), null, 0);

                row1.setTag(new TextHolder("lanDir"));

                label1.setText("LAN Network");

                img2.setImageResource(R.drawable.folder);
                img2.setTag(new TextHolder("select_lan_dir"));

                row1.setLayoutParams(new TableLayout.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT));

                if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {

                    row1.setBackgroundDrawable(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));

                } else {

                    row1.setBackground(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));

                }

                row1.addView(img2);
                row1.addView(label1);

                String fDetails = "";

                label2.setText(fDetails);

                row1.addView(label2);

                row1.setOnClickListener(new DirClickListener(DirListLoader.this));

                // Views may only be attached on the UI thread. The mode is checked again there
                // because the user may navigate between building and posting the row, and a stale
                // row must not land in the new listing.
                AppBase.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mode.contentEquals(FileBrowser.currentMode)) {

                            try {

                                TableLayout tl = (TableLayout) AppBase.activity.findViewById(R.id.DirsFiles);
                                tl.addView(row1);

                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }

            // The loop ends early once currentMode changes, so leaving the folder abandons the
            // remaining entries.
            while ((iterator.hasNext()) && (mode.contentEquals(FileBrowser.currentMode))) {

                String key = iterator.next();

                TableRow row1 = new TableRow(new ContextThemeWrapper(AppBase.appContext, R.style.TableRaw));

                JSONObject rootDir = dirs.getJSONObject(key);

                TextView label1 = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirs), null, 0);

                CheckableImageView img2 = new CheckableImageView(new ContextThemeWrapper(AppBase.appContext, R.style.ImageDir), null, 0);

                TextView label2 = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirsDetails), null, 0);

                label1.setPaintFlags(label1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // Remote folders are addressed by IDDir, others by Path. With prefix "remoteDir_5"
                // and IDDir 9 the tag is "remoteDir_5_9", which loadDirectory splits into parent 5
                // and child 9; with prefix "root" and Path "/a/b" it is "root_/a/b".
                if (mode.startsWith("remoteDir")) {

                    row1.setTag(new TextHolder(prefix + "_" + rootDir.getString("IDDir")));

                } else {

                    row1.setTag(new TextHolder(prefix + "_" + rootDir.getString("Path")));

                }

                // Only the SDCard entry also shows remoteClient.totalSizeText in brackets after
                // its name.
                if (!rootDir.getString("DirName").contentEquals("SDCard")) {

                    label1.setText(" " + rootDir.getString("DirName"));

                } else {

                    label1.setText(" " + rootDir.getString("DirName") + " (" + FileBrowser.remoteClient.totalSizeText + ")");
                }

                img2.setImageResource(R.drawable.folder);

                // The icon tag is built from the same id or path as the row tag, prefixed with
                // "select_" and the scope.
                if (mode.startsWith("remoteDir")) {

                    img2.setTag(new TextHolder("select_" + prefix + "_dir_" + rootDir.getString("IDDir")));

                } else {

                    img2.setTag(new TextHolder("select_" + prefix + "_dir_" + rootDir.getString("Path")));

                }

                row1.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT));

                if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                    row1.setBackgroundDrawable(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                } else {
                    row1.setBackground(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                }

                row1.addView(img2);
                row1.addView(label1);

                // Details read count, " / ", then size. The size is Sum_Size formatted by
                // formatSize, else the Size string, else "0". Count 12 with Size "4 KB" and no
                // Sum_Size shows "12 / 4 KB"; an entry with none of these keys shows "0 / 0".
                String fDetails = (rootDir.has("Count") ? rootDir.getString("Count") : "0") + " / ";

                fDetails += rootDir.has("Sum_Size") ? FileBrowser.remoteClient.formatSize(rootDir.getLong("Sum_Size")) : rootDir.has("Size") ? rootDir.getString("Size") : "0";

                // This tag must match the one DirSizeUiRunnable builds from prefix and Path, or a
                // computed size cannot find its label. Remote entries are tagged by IDDir and get
                // no size pass.
                if (mode.startsWith("remoteDir")) {

                    label2.setTag("details" + prefix + "_dir_"+ rootDir.getString("IDDir"));

                } else {

                    label2.setTag("details" + prefix + "_dir_"+ rootDir.getString("Path"));

                }

                label2.setText(fDetails);

                row1.addView(label2);

                row1.setOnClickListener(new DirItemClickListener(DirListLoader.this));

                final String dirName = rootDir.getString("DirName");

                // Rename by long press is offered except for the SDCard and QrCodeFiles entries
                // and when currentMode contains "-5", read at build time. The handler opens the
                // directory rename form (editMode 1) and stores the row tag in selectedPath for
                // the btnEditName handler.
                if ((!dirName.contentEquals("SDCard")) && (!FileBrowser.currentMode.contains("-5")) && (!dirName.contentEquals("QrCodeFiles"))) {

                    row1.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                AppBase.activity.findViewById(R.id.EditFormName).setVisibility(View.VISIBLE);
                                AppBase.activity.findViewById(R.id.EditDirName).setVisibility(View.VISIBLE);
                                TextView editInput = (TextView) AppBase.activity.findViewById(R.id.EditNameInput);
                                editInput.setText(dirName);
                                FileBrowser.editMode = 1;
                                FileBrowser.selectedPath = ((TextHolder) v.getTag()).value;
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    });

                }

                    AppBase.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (mode.contentEquals(FileBrowser.currentMode)) {

                                try {

                                    TableLayout tl = (TableLayout) AppBase.activity.findViewById(R.id.DirsFiles);
                                    tl.addView(row1);

                                } catch (Exception e) {
                                }
                            }

                        }
                    });
            }

            // Files are listed only after every directory row has been queued, so they appear
            // below the directories. startListing decides from mode whether there are any.
            browser.startListing(mode);
	    	  		
            // For non-remote modes, entries whose Sum_Size is 0 get their sizes computed
            // afterwards by DirSizeThread.
            if (!mode.startsWith("remoteDir")) {

                DirSizeThread dirSize = new DirSizeThread(this,dirs, mode, prefix);
                dirSize.start();

            }
        }  catch (Exception e) {

        }

    }
}
