package app.ui;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import network.ResponseCallback;

/**
 * Shows the pages of a cloud archive ("id|name"): one row a page, and a tap on a row shows that
 * page's image.
 */
public class ArchiveViewer extends ImageViewer {

    public void showArchive(String idFile) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("sess", FileBrowser.sessionManager.getSessionData().getString("sess"));
            params.put("IDFile", idFile);
            HttpPostTask task = new HttpPostTask(new ResponseCallback(1) {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray pages = response.getJSONArray("Pages");
                        for (int i = 0; i < pages.length(); i++) {
                            TableRow row = new TableRow(new ContextThemeWrapper(appContext, R.style.TableRaw));
                            TextView label = new TextView(new ContextThemeWrapper(appContext, R.style.FilesDirs), null, 0);
                            label.setText((i + 1) + " / " + pages.length());
                            row.addView(label);
                            row.setOnClickListener(new ImagePreviewListener(ArchiveViewer.this, pages.getString(i)));
                            activity.runOnUiThread(new ArchiveRowAdder(ArchiveViewer.this, i + 1, row));
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.findViewById(R.id.ArchiveForm).setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        errorReporter.log(e.getMessage());
                    }
                }
            });
            task.url = activity.getResources().getString(R.string.domain_url) + "app/archive";
            task.params = params;
            task.startRequest();
        } catch (Exception e) {
            errorReporter.log(e.getMessage());
        }
    }
}
