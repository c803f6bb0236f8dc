/*
 * Posted to the UI thread by QrDeleteResponse, it reloads the listing for the mode that
 * QrDeleteListener recorded at click time.
 */
package app.ui;

import com.raltator.ffnmanager.FileBrowser;

public class QrDeleteRefresh implements Runnable {
        public final QrDeleteResponse response;

        public QrDeleteRefresh(QrDeleteResponse q) {
            this.response = q;
        }

        @Override
        public void run() {
            new FileBrowser().loadDirectory(this.response.listener.mode);
        }
    }
