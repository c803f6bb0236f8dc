/*
 * Starts a background directory-size query against a LAN host and hands the result back only
 * through static fields of FileBrowser, since doInBackground returns nothing to onPostExecute. The
 * connection is opened, queried and closed inside doInBackground. On success lanScanResult is
 * written before scanPending is cleared.
 */
package app.ui;

import android.os.AsyncTask;
import android.os.Build;

import com.raltator.ffnmanager.FileBrowser;

import com.hierynomus.smbj.connection.Connection;

public class ArchiveEntryLoader extends AppBase {
    /**
     * Fills FileBrowser.lanScanResult in the background and clears scanPending on every path. A
     * null output means the SDK is below KITKAT or the query threw.
     */
    public void loadDirectorySizes(final String host, final String lanPath) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Holds a reference to this same AsyncTask instance, which doInBackground uses to
            // cancel it.
            public final AsyncTask<Void, Void, Void> task = this;

            @Override
            public Void doInBackground(Void... params) {
                // The check reads AppBase.sdkVersion, not Build.VERSION.SDK_INT; below KITKAT the
                // query is skipped and the null branch runs.
                if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                    try {
                        Connection session = FileBrowser.lanDiscovery.connect(host);
                        FileBrowser.lanScanResult = FileBrowser.lanDiscovery.getDirectorySizes(session, lanPath);
                        session.close();
                        FileBrowser.scanPending = false;
                        task.cancel(true);
                        return null;
                    } catch (Exception e) {
                    }
                }
                FileBrowser.scanPending = false;
                FileBrowser.lanScanResult = null;
                task.cancel(true);
                return null;
            }
        };

        // From KITKAT on, execute queues the task on AsyncTask's default serial executor, behind
        // any other AsyncTask started the same way; older versions use the shared thread pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            task.execute(new Void[0]);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
