/*
 * Click handler that downloads an image by POST from imageUrl and, when the response arrives,
 * shows it in a new ImageViewer on the UI thread. It first waits for lanPending to clear. It sends
 * no request while remotePending is set, which ShowBitmapTask sets once an image is shown.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.raltator.ffnmanager.FileBrowser;

import java.util.HashMap;

import network.ResponseCallback;

public class ImagePreviewListener implements View.OnClickListener {
    public final String imageUrl;

    public ImagePreviewListener(ImageViewer imageViewer, String url) {
        this.imageUrl = url;
    }

    @Override
    public void onClick(View v) {
        try {
            // Polls every 50 ms on the thread that runs onClick until the LAN flag drops.
            while (FileBrowser.lanPending) {
                Thread.sleep(50L);
            }

            if (!FileBrowser.remotePending) {
                HashMap<String, String> params = new HashMap<>();

                HttpPostTask task = new HttpPostTask(new ResponseCallback(1) {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Each response builds a new ImageViewer to show its bitmap.
                        ImageViewer viewer = new ImageViewer();
                        AppBase.activity.runOnUiThread(new ShowBitmapTask(viewer, bitmap));
                    }
                });

                params.put("IDFile", "1.jpg");
                task.url = imageUrl;
                task.params = params;
                task.startRequest();
            }
        } catch (Exception ignored) {
        }
    }
}
