package app.ui;

import android.os.AsyncTask;
import android.os.Build;

import com.raltator.ffnmanager.FileBrowser;

import com.hierynomus.smbj.connection.Connection;

/**
 * Works like ArchiveEntryLoader but calls listFiles and fills FileBrowser.lanScanOutput. A null
 * output means the SDK is below KITKAT or the scan threw. scanPending is cleared on every path.
 */
public class ArchiveLoadTask extends AsyncTask<Void, Void, Void> {
    public final String host;
    public final String lanPath;
    public final AsyncTask<Void, Void, Void> task = this;

    @Override
    public Void doInBackground(Void... params) {
        if (AppBase.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            try {
                Connection session = FileBrowser.lanDiscovery.connect(host);
                FileBrowser.lanScanOutput = FileBrowser.lanDiscovery.listFiles(session, lanPath);
                session.close();
                FileBrowser.scanPending = false;
                task.cancel(true);
                return null;
            } catch (Exception e) {}
        }
        FileBrowser.scanPending = false;
        FileBrowser.lanScanOutput = null;
        task.cancel(true);
        return null;
    }

    public ArchiveLoadTask(ArchiveEntryLoader loader, String host, String lanPath) {
        this.host = host;
        this.lanPath = lanPath;
    }
}
