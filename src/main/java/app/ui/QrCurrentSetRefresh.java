/*
 * Posted to the UI thread by QrCurrentSetResponse, it reloads the listing for the mode the click
 * listener recorded.
 */
package app.ui;

import com.raltator.ffnmanager.FileBrowser;

public class QrCurrentSetRefresh implements Runnable {
        public final QrCurrentSetResponse response;

        public QrCurrentSetRefresh(QrCurrentSetResponse q) {
            this.response = q;
        }

        @Override
        public void run() {
            new FileBrowser().loadDirectory(this.response.listener.mode);
        }
    }
