/*
 * Runs on the UI thread to show a downloaded bitmap unless an image is already open. It then sets
 * remotePending, so later bitmaps are dropped until the viewer's close handler flips it back.
 */
package app.ui;

import android.graphics.Bitmap;

import com.raltator.ffnmanager.FileBrowser;

public class ShowBitmapTask implements Runnable {
    public final Bitmap bitmap;
    public final ImageViewer viewer;

    @Override
    public void run() {
        if (bitmap != null && !FileBrowser.remotePending) {
            viewer.showImage(bitmap);
            FileBrowser.remotePending = true;
        }
    }

    public ShowBitmapTask(ImageViewer viewer, Bitmap bitmap) {
        this.viewer = viewer;
        this.bitmap = bitmap;
    }
}
