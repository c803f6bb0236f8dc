/*
 * Builds one table row per file in a JSON map on a background thread and posts each row to the
 * DirsFiles table on the UI thread. FileBrowser.startListing supplies the map, the directory mode
 * and a prefix of "rootFile", "lanFile" or "remoteFile". Each row's tag is prefix + "_" + Path in
 * local and LAN modes, or prefix + "_" + SessName + "|" + Name in remote ones, and the tap and
 * long-press handlers parse that tag. Rows stop once currentMode no longer matches mode, and for
 * local modes a FileIconLoader then replaces the name-based icons.
 */
package com.raltator.ffnmanager;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Iterator;

import app.ui.ArchiveViewer;
import app.ui.AppBase;
import app.ui.FileDownloader;
import app.ui.CheckableImageView;
import app.ui.QrShareScreen;
import app.ui.TextHolder;

import org.json.JSONObject;

public class FileListLoader extends Thread {
    public final JSONObject files;
    public final String mode, prefix;

    public FileListLoader(FileBrowser browser, JSONObject files, String mode, String prefix) {
        super();
        this.files = files;
        this.mode = mode;
        this.prefix = prefix;
    }

    @Override
    public void run() {

        try {

            JSONObject fileEntries = this.files;
            String viewMode = this.mode;
            String sourcePrefix = this.prefix;

            Iterator<String> iterator = fileEntries.keys();

            // The loop ends as soon as the user opens another directory.
            while ((iterator.hasNext()) && (viewMode.contentEquals(FileBrowser.currentMode))) {

                String key = iterator.next();

                JSONObject fileInfo = fileEntries.getJSONObject(key);

                TableRow fileRow = new TableRow(new ContextThemeWrapper(AppBase.appContext, R.style.TableRaw));
                TextView fileNameLabel = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirs), null, 0);
                CheckableImageView fileIcon = new CheckableImageView(new ContextThemeWrapper(AppBase.appContext, R.style.ImageFile), null, 0);
                TextView fileSizeLabel = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirsDetails), null, 0);

                fileNameLabel.setPaintFlags(fileNameLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // Prefix "rootFile" with Path "/d/a.txt" gives "rootFile_/d/a.txt"; a remote entry
                // with SessName s1 and Name a.txt gives "remoteFile_s1|a.txt".
                if ((viewMode.startsWith("root")) || (viewMode.startsWith("lanDir"))) {

                    fileRow.setTag(new TextHolder(sourcePrefix + "_" + fileInfo.getString("Path")));

                } else {

                    fileRow.setTag(new TextHolder(sourcePrefix + "_" + fileInfo.getString("SessName") + "|" + fileInfo.getString("Name")));

                }

                fileNameLabel.setText(" " + fileInfo.getString("Name"));

                // Local root modes can use an icon that FileIconLoader cached earlier and flagged
                // with Icon true. Other rows start from an icon picked by file name, and the
                // generic file drawable is the fallback in every branch.
                if ((viewMode.startsWith("root")) || ((FileBrowser.remoteClient.sdCardPath != null) && (viewMode.startsWith(FileBrowser.remoteClient.sdCardPath)))) {

                    if ((fileInfo.has("Icon")) && (fileInfo.getBoolean("Icon"))) {

                        Drawable fileLogo = FileBrowser.localClient.loadIcon(fileInfo);

                        if (fileLogo == null) {
                            fileIcon.setImageResource(R.drawable.file);
                        } else {
                            fileIcon.setImageDrawable(fileLogo);
                        }

                    } else {

                        Drawable fileLogo = FileBrowser.localClient.iconForName(fileInfo.getString("Name"));

                        if (fileLogo == null) {
                            fileIcon.setImageResource(R.drawable.file);
                        } else {
                            fileIcon.setImageDrawable(fileLogo);
                        }

                    }

                } else {

                    Drawable fileLogo = FileBrowser.localClient.iconForName(fileInfo.getString("Name"));

                    if (fileLogo == null) {
                        fileIcon.setImageResource(R.drawable.file);
                    } else {
                        fileIcon.setImageDrawable(fileLogo);
                    }

                }

                // This tag must match what FileIconLoader looks up, "icon_" + prefix + "_file_" +
                // Path, or the real icon is never applied.
                if ((viewMode.startsWith("root")) || (viewMode.startsWith("lanDir"))) {

                    fileIcon.setTag("icon_" + sourcePrefix + "_file_" + fileInfo.getString("Path"));

                } else {
                    fileIcon.setTag("icon_" + sourcePrefix + "_file_" + fileInfo.getString("SessName") + "|" + fileInfo.getString("Name"));
                }

                fileRow.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                    fileRow.setBackgroundDrawable(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                } else {
                    fileRow.setBackground(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                }

                fileRow.addView(fileIcon);
                fileRow.addView(fileNameLabel);

                String fDetails = "";

                // Local and LAN rows show the Size string. Remote rows format byteSize when
                // present, else use Size. Outside modes containing "-5", the Downloaded value and
                // " / " come first.
                if ((viewMode.startsWith("root")) || (viewMode.startsWith("lanDir"))) {

                    fDetails = fileInfo.getString("Size");

                } else {

                    if (FileBrowser.currentMode.contains("-5")) {

                        if (fileInfo.has("byteSize")) {

                            fDetails = FileBrowser.remoteClient.formatSize(fileInfo.getLong("byteSize"));

                        } else {
                            fDetails = fileInfo.getString("Size");
                        }

                    } else {

                        fDetails = fileInfo.getString("Downloaded") + " / ";

                        if (fileInfo.has("byteSize")) {

                            fDetails += FileBrowser.remoteClient.formatSize(fileInfo.getLong("byteSize"));

                        } else {
                            fDetails += fileInfo.getString("Size");
                        }

                    }

                }

                fileSizeLabel.setText(fDetails);

                fileRow.addView(fileSizeLabel);

                if (fileInfo.has("QRCode")) {

                    // Entries with a QRCode value get an extra image that opens the QR delete
                    // screen for that code.
                    ImageView qrView = new ImageView(new ContextThemeWrapper(AppBase.appContext, R.style.showQRCode), null, 0);

                    // only the part before the first comma identifies the QR code
                    final String qrPath = fileInfo.getString("QRCode").indexOf(",") > 0
                            ? fileInfo.getString("QRCode").substring(0, fileInfo.getString("QRCode").indexOf(","))
                            : fileInfo.getString("QRCode");

                    // For a QRCode of "abc,def", qrPath is "abc". A comma at position 0 fails the
                    // > 0 test, so the whole value is kept.
                    qrView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                        try {
                            QrShareScreen viewer = new QrShareScreen();
                            viewer.showDeleteQr(qrPath);

                        } catch (Exception e) {
                        }

                        }
                    });

                    fileRow.addView(qrView);

                }

                fileRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            TextHolder fileTag = (TextHolder) v.getTag();

                            // The path is everything after the first underscore:
                            // "rootFile_/d/a.jpg" gives "/d/a.jpg" and "remoteFile_s1|a.jpg" gives
                            // "s1|a.jpg". Later underscores in the path are kept.
                            String tagPath = fileTag.value.substring(fileTag.value.indexOf("_") + 1);

                            // A remote file opens in the image viewer with false, downloads if it
                            // is media, or opens in the archive viewer; any other remote type does
                            // nothing on tap. Local and LAN files open as an image with true, or
                            // through localClient.openFile.
                            if (fileTag.value.contains("remoteFile")) {

                                if (FileBrowser.localClient.isImage(tagPath)) {

                                    FileBrowser.imageViewer.loadImage(tagPath, false);

                                } else if (FileBrowser.localClient.isMedia(tagPath)) {

                                    new FileDownloader().downloadFile(tagPath);

                                } else if (FileBrowser.localClient.isArchive(tagPath)) {

                                        ArchiveViewer viewer = new ArchiveViewer();
                                        viewer.showArchive(tagPath);

                                }

                            } else {

                                if (FileBrowser.localClient.isImage(tagPath)) {

                                    FileBrowser.imageViewer.loadImage(tagPath, true);

                                } else {

                                    FileBrowser.localClient.openFile(tagPath);

                                }

                            }

                        } catch (Exception e) {
                        }
                    }
                });

                final String name = fileInfo.getString("Name");

                // Long press opens the rename form in file mode (editMode 2) with the name
                // prefilled. It stores the row tag in selectedPath, which btnEditName in
                // FileBrowser reads.
                fileRow.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        try {

                            AppBase.activity.findViewById(R.id.EditFormName).setVisibility(View.VISIBLE);
                            AppBase.activity.findViewById(R.id.EditFileName).setVisibility(View.VISIBLE);

                            TextView editInput = (TextView) AppBase.activity.findViewById(R.id.EditNameInput);
                            editInput.setText(name);
                            FileBrowser.editMode = 2;

                            FileBrowser.selectedPath = ((TextHolder)v.getTag()).value;

                        } catch (Exception e) {
                        }

                        return true;
                    }
                });

                    // Rows are attached on the UI thread. The mode check repeats there, so a row
                    // built before navigation is dropped instead of appearing in the new folder.
                    AppBase.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                if (viewMode.contentEquals(FileBrowser.currentMode)){

                                    try {

                                        TableLayout tl = (TableLayout) AppBase.activity.findViewById(R.id.DirsFiles);
                                        tl.addView(fileRow);

                                    } catch (Exception e) {
                                    }

                                }

                        }
                    });
            }

            // Real icons are loaded only for local modes; LAN and remote listings keep their
            // name-based icons. The mode check stops a stale listing from starting the icon
            // loader.
            if ((!viewMode.startsWith("lanDir")) && (!viewMode.startsWith("remoteDir")) && (viewMode.contentEquals(FileBrowser.currentMode))) {
                FileIconLoader iLoader = new FileIconLoader(this, fileEntries, viewMode, sourcePrefix);
                iLoader.start();
            }

        } catch (Exception e) {
            AppBase.errorReporter.showError(e.getMessage());
        }
    }
}
