/*
 * Posted to the UI thread by QrSetResponse, it reloads the listing for the mode QrSetListener
 * recorded.
 */
package app.ui;

import com.raltator.ffnmanager.FileBrowser;

public class QrSetRefresh implements Runnable {
    public final QrSetResponse response;

    public QrSetRefresh(QrSetResponse q) {
        this.response = q;
    }

    @Override
    public void run() {
        new FileBrowser().loadDirectory(this.response.listener.mode);
    }
}
