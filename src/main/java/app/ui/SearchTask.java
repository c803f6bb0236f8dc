/*
 * Runs a remote search on a worker thread for the text in searchText and, when files are found,
 * turns the file browser into a search-results view on the UI thread. That view sets the shared
 * mode to "remoteDir_-5", clears DirsFiles, puts a single back row into ParrentDir, hides the
 * search form and starts a FileListLoader over the results. Short queries and searches with no
 * files leave the screen as it was, and all exceptions are swallowed.
 */
package app.ui;

import android.graphics.Paint;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import org.json.JSONObject;

public class SearchTask extends Thread {

    public final FileBrowser instance;

    public SearchTask(FileBrowser instance) {

        this.instance = instance;
    }

    @Override
    public void run() {
        try {
            final String searchQuery = ((TextView) AppBase.activity.findViewById(R.id.searchText)).getText().toString().trim();
            // Queries shorter than three characters after trimming, e.g. " ab ", are ignored
            // without calling search.
            if (searchQuery.length() >= 3) {
                // search is called on this worker thread; only its result is handed to the UI
                // thread.
                final JSONObject results = FileBrowser.remoteClient.search(searchQuery);

                AppBase.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // An empty Files array leaves the current listing and the search form
                            // untouched.
                            if (results.getJSONArray("Files").length() > 0) {

                                // FileListLoader reads the "-5" in this mode to show size-only
                                // details and to withhold directory rename, and compares the whole
                                // string in its stale-listing guard.
                                FileBrowser.currentMode = "remoteDir_-5";
                                FileBrowser.currentDir = "-5";

                                ((TableLayout) AppBase.activity.findViewById(R.id.DirsFiles)).removeAllViews();

                                ((TableLayout) AppBase.activity.findViewById(R.id.ParrentDir)).setVisibility(View.INVISIBLE);
                                ((TableLayout) AppBase.activity.findViewById(R.id.ParrentDir)).removeAllViews();

                                TableRow newRow = new TableRow(new ContextThemeWrapper(AppBase.appContext, R.style.TableRaw));
                                TextView newTextView = new TextView(new ContextThemeWrapper(AppBase.appContext, R.style.FilesDirsParrent), null, 0);

                                // The back row's tag "remoteDir" is the value loadDirectory
                                // receives when the row is clicked.
                                newRow.setTag(new TextHolder("remoteDir"));

                                // The label is "../ " then searchResult, then the count and
                                // SearchFiles in parentheses, e.g. 4 files give "../
                                // <searchResult>(4 <SearchFiles>)".
                                newTextView.setText("../ " + AppBase.appContext.getResources().getString(R.string.searchResult) + "(" + results.getJSONArray("Files").length() + " " + AppBase.appContext.getResources().getString(R.string.SearchFiles) + ")");
                                newRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                if (AppBase.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                                    newRow.setBackgroundDrawable(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                                } else {
                                    newRow.setBackground(AppBase.appContext.getResources().getDrawable(R.drawable.table_hover));
                                }


                                newTextView.setPaintFlags(newTextView.getPaintFlags()
                                                | Paint.UNDERLINE_TEXT_FLAG
                                );

                                newRow.addView(newTextView);
                                newRow.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {

                                            final TextHolder currentHolder = (TextHolder) v.getTag();
                                            instance.loadDirectory(currentHolder.value);

                                        } catch (Exception e) {
                                        }
                                    }
                                });


                                ((TableLayout) AppBase.activity.findViewById(R.id.ParrentDir)).addView(newRow);
                                ((TableLayout) AppBase.activity.findViewById(R.id.ParrentDir)).setVisibility(View.VISIBLE);
                                AppBase.activity.findViewById(R.id.SearchForm).setVisibility(View.INVISIBLE);

                                // The loader gets the new mode, so its rows are dropped if the
                                // user leaves search mode before they are added.
                                new FileListLoader(instance, results, FileBrowser.currentMode).start();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
