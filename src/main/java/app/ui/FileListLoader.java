/*
 * Builds the rows of the DirsFiles table from a listing response on a worker thread: one row per
 * entry of the Dirs array, then one per entry of Files, each posted to the UI thread for
 * insertion. Directory ids not yet in the remote client's dirTree are appended to it and saved
 * with the session data. Every row carries a TextHolder tag that its click and long-click handlers
 * read to open a directory, view or download a file, or open the rename form. Both loops, and each
 * posted insertion, check that currentPath still equals FileBrowser.currentMode, so a listing the
 * user has navigated away from stops adding rows.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FileListLoader extends Thread {
/**
 * Parsed listing, read for the Dirs and Files arrays and the optional querycount and queryduration
 * fields.
 */
public final JSONObject response;
    /**
     * Mode string this listing belongs to, compared with FileBrowser.currentMode to abandon stale
     * listings.
     */
    public final String currentPath;
/**
 * Receives the loadDirectory calls made by directory-row clicks.
 */
public final FileBrowser manager;

    public FileListLoader(FileBrowser manager, JSONObject response, String currentPath) {
        this.manager = manager;
        this.response = response;
        this.currentPath = currentPath;
    }

    /**
     * Rows and their listeners are created on this worker thread; only the addView calls are
     * posted to the UI thread.
     */
    public void run() {
        // Any exception, such as a JSONException when Dirs or Files is absent or an entry lacks a
        // field read here, ends the whole load silently, so a bad directory entry also drops the
        // file rows.
        try {
            final TableLayout tl = (TableLayout) AppBase.activity.findViewById(R.id.DirsFiles);
                      // Timing is logged only when queryduration is present, as querycount and
                      // queryduration joined by a colon, e.g. "3:0.12".
                      if (response.has("queryduration")) {
                AppBase.errorReporter.log(response.getString("querycount") + ":" + response.getString("queryduration"));

            }

//add dir listing
            if (FileBrowser.remoteClient == null) {
                // Both shared clients are created on first use because the loops below call into
                // them.
                FileBrowser.remoteClient = new RemoteFileManager();
            }
            if (FileBrowser.localClient == null) {
                FileBrowser.localClient = new LocalClient();
            }
            if (response.getJSONArray("Dirs") != null) {
                if (response.getJSONArray("Dirs").length() != 0) {
                    JSONObject dirs = new JSONObject();
                    // Directory rows are built only when the cached dirTree already holds a
                    // remoteDir array whose first entry has IDDir; otherwise dirs becomes null and
                    // the whole Dirs section is skipped.
                    if (FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").length() > 0 && FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").getJSONObject(0) != null && FileBrowser.remoteClient.dirTree.getJSONArray("remoteDir").getJSONObject(0).has("IDDir")) {
                        for (int i = 0; i < response.getJSONArray("Dirs").length(); i++) {
                            // Re-keys the array by index as the strings "0", "1" and so on, so the
                            // "0" lookup below finds the first entry.
                            dirs.put("" + i, response.getJSONArray("Dirs").getJSONObject(i));
                        }
                    } else {
                        dirs = null;
                    }
                    if (dirs != null) {
                        Iterator<String> iter = dirs.keys();
                        // The parent reference comes from the first entry's RefDirID and is shared
                        // by every row, e.g. RefDirID 7 gives "remoteDir_7".
                        String ref = "remoteDir_" + dirs.getJSONObject("0").getString("RefDirID");
                        // Stops creating rows as soon as the user switches to another mode; rows
                        // already posted may still be added.
                        while (iter.hasNext() && this.currentPath.contentEquals(FileBrowser.currentMode)) {
                            String key = iter.next();
                            final TableRow newRow = new TableRow(new ContextThemeWrapper(AppBase.appContext, R.style.TableRaw));
                            JSONObject currentObj = dirs.getJSONObject(key);
                            // A null from findRemoteDir marks an id missing from dirTree; a
                            // JSONException while saving it is swallowed and the row is still
                            // built.
                            if (FileBrowser.remoteClient.findRemoteDir(currentObj.getString("IDDir")) == null) {
                                RemoteFileManager remoteClient = FileBrowser.remoteClient;
                                // register the unknown directory and persist the directory list
                                try {
                                    remoteClient.dirTree.getJSONArray("remoteDir").put(currentObj);
                                    remoteClient.cachedData.put("Dirs", remoteClient.dirTree.getJSONArray("remoteDir").toString());
                                    remoteClient.settingsStore.saveSessionData(remoteClient.cachedData);
                                } catch (JSONException e) {
                                }
                            }
                            TextView newTextView = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirs), null, 0);
                            CheckableImageView folderImageView = new CheckableImageView(
                                    new ContextThemeWrapper(AppBase.appContext, R.style.ImageDir), null, 0);
                            TextView detailTextView = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirsDetails), null, 0);
                            // The row tag is ref plus "_" plus IDDir, e.g. "remoteDir_7_12", and
                            // is the value handed to loadDirectory on click.
                            newRow.setTag(new TextHolder(ref + "_" + currentObj.getString("IDDir")));
                            newTextView.setPaintFlags(newTextView.getPaintFlags()
                                            | Paint.UNDERLINE_TEXT_FLAG
                            );
                            newTextView.setText(" " + currentObj.getString("DirName"));
                            folderImageView.setImageResource(R.drawable.folder);
                            // The folder icon gets its own "select_" tag, e.g.
                            // "select_remoteDir_7_dir_12".
                            folderImageView.setTag(new TextHolder("select_" + ref + "_dir_" + currentObj.getString("IDDir")));
                            newRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            // setBackground exists only from API 16 (JELLY_BEAN), so older devices
                            // use setBackgroundDrawable.
                            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                                newRow.setBackgroundDrawable(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                            } else {
                                newRow.setBackground(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                            }

                            newRow.addView(folderImageView);
                            newRow.addView(newTextView);

                            // Details read "Count / size", with Sum_Size formatted through
                            // formatSize when present and the raw Size string otherwise.
                            detailTextView.setText(currentObj.getString("Count") + " / " +
                                    (currentObj.has("Sum_Size") ? FileBrowser.remoteClient.formatSize(currentObj.getLong("Sum_Size")) : currentObj.getString("Size")));
                            newRow.addView(detailTextView);
                            newRow.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Failures while loading the directory are swallowed, so a
                                    // click can end with no visible change.
                                    try {
                                        final TextHolder currentHolder = (TextHolder) v.getTag();
                                        manager.loadDirectory(currentHolder.value);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            final String dirName = currentObj.getString("DirName");
                            // Rename by long press is withheld for the SDCard and QrCodeFiles
                            // folders and in any mode containing "-5", which includes the search
                            // mode SearchTask sets.
                            if(!dirName.contentEquals("SDCard")&&!FileBrowser.currentMode.contains("-5")&&!dirName.contentEquals("QrCodeFiles")){//not for SDCard
                            newRow.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View v) {
                                    try {

                                        // The edit form is shared with file rows, which show
                                        // EditFileName instead of EditDirName.
                                        AppBase.activity.findViewById(R.id.EditFormName).setVisibility(View.VISIBLE);
                                        AppBase.activity.findViewById(R.id.EditDirName).setVisibility(View.VISIBLE);
                                        TextView editinput = (TextView) AppBase.activity
                                                .findViewById(R.id.EditNameInput);
                                        editinput.setText(dirName);
                                        // editMode 1 marks a directory rename (file rows use 2),
                                        // and selectedPath receives the row tag.
                                        FileBrowser.editMode = 1;
                                        final TextHolder currentHolder = (TextHolder) v.getTag();
                                        FileBrowser.selectedPath = currentHolder.value;

                                    } catch (final Exception e) {}

                                    return true;
                                }
                            });}
                            // The mode is checked again on the UI thread because it can change
                            // between building the row and running this insertion; insertion
                            // errors are ignored.
                            final String tPath = this.currentPath;
                            AppBase.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (tPath.contentEquals(FileBrowser.currentMode)) {

                                              try {
                                            ((TableLayout) AppBase.activity.findViewById(R.id.DirsFiles)).addView(newRow);
                                              }catch(Exception e){}

                                    }
                                }
                            });

                        }
                    }
                }}  if (response.getJSONArray("Files") != null) {

                // Because directory rows are posted first, they land in the table above the file
                // rows.
                if (response.getJSONArray("Files").length() != 0) {
                    JSONObject files = new JSONObject();

                    if (response.getJSONArray("Files").length() > 0) {
                        for (int i = 0; i < response.getJSONArray("Files").length(); i++) {
                            files.put("" + i, response.getJSONArray("Files").getJSONObject(i));
                        }
                    } else {
                        files = null;
                    }
                    if (files != null) {

                        Iterator<String> iter = files.keys();


                        // Same mode guard as the directory loop.
                        while (iter.hasNext() && this.currentPath.contentEquals(FileBrowser.currentMode)) {
                            String key = iter.next();
                            final TableRow newRow = new TableRow(new ContextThemeWrapper(AppBase.appContext, R.style.TableRaw));


                            JSONObject currentObj = files.getJSONObject(key);

                            TextView newTextView = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirs), null, 0);
                            CheckableImageView fileImageView = new CheckableImageView(new ContextThemeWrapper(AppBase.appContext, R.style.ImageFile), null, 0);
                            TextView detailTextView = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirsDetails), null, 0);
                            // The row tag joins SessName and Name with "|", e.g. SessName "s1" and
                            // Name "a.jpg" give "remoteFile_s1|a.jpg".
                            newRow.setTag(new TextHolder("remoteFile_" + currentObj.getString("SessName") + "|" + currentObj.getString("Name")));
                            newTextView.setPaintFlags(newTextView.getPaintFlags()
                                            | Paint.UNDERLINE_TEXT_FLAG
                            );


                            newTextView.setText(" " + currentObj.getString("Name"));
                            Drawable drawFromFile = FileBrowser.localClient.iconForName(currentObj.getString("Name"));


                            // instanceof is false for null, so a name with no known icon falls
                            // back to the generic file drawable.
                            if (drawFromFile instanceof Drawable) {
                                fileImageView.setImageDrawable(drawFromFile);
                            } else {
                                fileImageView.setImageResource(R.drawable.file);
                            }

                            // This icon tag is a plain String, unlike the TextHolder tags on rows.
                            fileImageView.setTag("icon_remoteFile_file_" + currentObj.getString("SessName") + "|" + currentObj.getString("Name"));
                            newRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                                newRow.setBackgroundDrawable(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                            } else {
                                newRow.setBackground(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                            }

                            newRow.addView(fileImageView);
                            newRow.addView(newTextView);

                            // In a mode containing "-5" the details show only the size; elsewhere
                            // they read "Downloaded / size", with byteSize formatted when present
                            // and the raw Size string otherwise.
                            detailTextView.setText(FileBrowser.currentMode.contains("-5") ? (
                                    currentObj.has("byteSize") ? FileBrowser.remoteClient.formatSize(currentObj.getLong("byteSize")) : currentObj.getString("Size")) : currentObj.getString("Downloaded") + " / " +
                                    (currentObj.has("byteSize") ? FileBrowser.remoteClient.formatSize(currentObj.getLong("byteSize")) : currentObj.getString("Size")));

                            newRow.addView(detailTextView);

                            // A QR icon is added as a fourth cell only when the entry has a QRCode
                            // field.
                            if (currentObj.has("QRCode")) {
                                final ImageView qrImage = new ImageView(
                                        new ContextThemeWrapper(AppBase.appContext, R.style.showQRCode), null, 0);
                                // Only the part before the first comma is kept, e.g.
                                // "q1.png,q2.png" becomes "q1.png"; a string with no comma or
                                // starting with one is used whole.
                                String qr = (currentObj.getString("QRCode").indexOf(",") > 0) ? currentObj.getString("QRCode").substring(0, currentObj.getString("QRCode").indexOf(",")) : currentObj.getString("QRCode");
                                final String qrPath = qr;
                                // Tapping the QR icon passes that path to
                                // QrShareScreen.showDeleteQr; errors are ignored.
                                qrImage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v2) {
                                        try {
                                            (new QrShareScreen()).showDeleteQr(qrPath);
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                newRow.addView(qrImage);
                            }

                            // File-row clicks take the path from the row tag, not from currentObj.
                            newRow.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v3) {
                                    try {
                                        TextHolder currentHolder = (TextHolder) v3.getTag();

                                        // Drops everything up to the first underscore, so
                                        // "remoteFile_s1|a.jpg" yields "s1|a.jpg".
                                        String remotePath = currentHolder.value.substring(currentHolder.value.indexOf("_") + 1);

                                        // Checks run in the order image, media, archive and the
                                        // first match wins: images open in imageViewer, media is
                                        // downloaded, archives open in ArchiveViewer, and other
                                        // files do nothing.
                                        if (currentHolder.value.contains("remoteFile")) {
                                            if (FileBrowser.localClient.isImage(remotePath)) {
                                                FileBrowser.imageViewer.loadImage(remotePath, false);

                                            } else {
                                                if (FileBrowser.localClient.isMedia(remotePath)) {
                                                    FileDownloader fd = new FileDownloader();
                                                    fd.downloadFile(remotePath);


                                                } else {
                                                    if (FileBrowser.localClient.isArchive(remotePath)) {
                                                        ArchiveViewer av = new ArchiveViewer();
                                                        av.showArchive(remotePath);
                                                    }

                                                }
                                            }

                                        } else {

                                            if (FileBrowser.localClient.isImage(remotePath)) {
                                                FileBrowser.imageViewer.loadImage(remotePath, true);
                                            }

                                        }

                                    } catch (Exception e) {
                                    }

                                }
                            });
                            final String name = currentObj.getString("Name");
                            // Long press opens the shared edit form in file mode, prefilled with
                            // Name.
                            newRow.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View v) {
                                    try {

                                        AppBase.activity.findViewById(R.id.EditFormName).setVisibility(View.VISIBLE);
                                        AppBase.activity.findViewById(R.id.EditFileName).setVisibility(View.VISIBLE);
                                        TextView editinput = (TextView) AppBase.activity
                                                .findViewById(R.id.EditNameInput);
                                        editinput.setText(name);
                                        // editMode 2 marks a file rename.
                                        FileBrowser.editMode = 2;
                                        final TextHolder currentHolder = (TextHolder) v.getTag();
                                        FileBrowser.selectedPath = currentHolder.value;

                                    } catch (final Exception e) {}


                                    return true;
                                }
                            });
                            // Same UI-thread recheck as for directory rows.
                            final String tPath = this.currentPath;
                            AppBase.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (tPath.contentEquals(FileBrowser.currentMode)) {
                                              try {
                                            ((TableLayout) AppBase.activity.findViewById(R.id.DirsFiles)).addView(newRow);
                                              }catch(Exception e){}

                                    }


                                }
                            });

                        }
                    }
                }
}

        } catch (Exception e2) {


        }
    }
}
