/*
 * Shows a bitmap full screen in a horizontally scrolling window, and loads bitmaps from a local
 * file or from the server. showImage upscales images shorter than the screen, centres the scroll
 * and closes on a tap. FileBrowser.remotePending marks an open image: it is set when an image is
 * shown and flipped back on close. loadImage decodes local files and shows them at once, while
 * remote files arrive later through ShowBitmapTask on the UI thread.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.io.File;
import java.util.HashMap;

import network.ResponseCallback;

public class ImageViewer extends AppBase {
    public static int scale = 1;
    public static TableRow imageRow;

    public final void showImage(Bitmap bitmap) {
        final RelativeLayout window = AppBase.activity.findViewById(R.id.window);
        final HorizontalScrollView scrollView = AppBase.activity.findViewById(R.id.scrWindow);

        final ZoomImageView imageView = new ZoomImageView(
                new ContextThemeWrapper(AppBase.appContext, R.style.viewImage), null, 0);

        try {
            // Hides the status and navigation bars.
            if (!FileBrowser.keepSystemUi) {
                AppBase.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            int height = getScreenHeight();
            int width = getScreenWidth();

            // Only images shorter than the screen are scaled, and the larger screen side becomes
            // the new height, e.g. a 1080x2340 screen and a 600-pixel-high image give a target of
            // 2340.
            if (height > bitmap.getHeight()) {
                if (height > width) {
                    bitmap = scaleBitmap(bitmap, height);
                } else {
                    bitmap = scaleBitmap(bitmap, width);
                }
            }

            // A tap on the image closes it.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        scrollView.setOnClickListener(null);
                        scrollView.removeAllViews();
                        window.setVisibility(View.INVISIBLE);

                        // Brings the system bars back.
                        if (!FileBrowser.keepSystemUi) {
                            AppBase.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        }

                        if (!isTablet()) {
                            AppBase.activity.runOnUiThread(new TopMarginRunnable(ImageViewer.this));
                        }

                        // remotePending is flipped, not set: after a normal show it is true, so
                        // closing makes it false and lets the next image open.
                        Thread.sleep(50L);
                        FileBrowser.remotePending = !FileBrowser.remotePending;
                    } catch (Exception e) {
                    }
                }
            });

            imageView.setImageBitmap(bitmap);
            scrollView.addView(imageView);

            window.setVisibility(View.VISIBLE);

            // Scrolls to the middle once the image is laid out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View child = scrollView.getChildAt(0);
                    int left = child.getLeft();
                    // The result centres the child, e.g. a 1080-wide view and a 3120-wide image at
                    // left 0 give center -1020, so the scroll goes to x 1020.
                    int center = (scrollView.getWidth() - child.getWidth()) / 2;
                    scrollView.smoothScrollTo(left - center, 0);
                }
            }, 50L);

        } catch (Exception e) {
        }
    }

    /**
     * Scales both axes by targetSize / height, so the aspect ratio is kept: 800x600 with
     * targetSize 2340 gives factor 3.9 and a 3120x2340 result. The source is recycled, so only the
     * returned bitmap may be used afterwards; if createBitmap throws, null is returned and the
     * source is left as is.
     */
    public final Bitmap scaleBitmap(Bitmap bitmap, int targetSize) {
        Bitmap resizedBitmap = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        System.gc();
        try {
            Thread.sleep(20L);
            float ratio = (float) targetSize;
            float newHeight = (float) targetSize;
            float aspectRatio = ((float) width / (float) height) * ratio;
            float ratioWidth = (float) width;
            float ratioHeight = (float) height;
            float aspectRatioWidth = aspectRatio / ratioWidth;
            float aspectRatioHeight = newHeight / ratioHeight;
            matrix.postScale(aspectRatioWidth, aspectRatioHeight);
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            bitmap.recycle();
            System.gc();
            Thread.sleep(50L);
        } catch (Exception ex) {
        }
        return resizedBitmap;
    }

    public void loadImage(String path, boolean localFile) {
        try {
            Bitmap bmp = null;
            if (localFile) {
                // A missing file leaves bmp null and nothing is shown; decodeFile also returns
                // null for data it cannot decode.
                if (new File(path).exists()) {
                    bmp = BitmapFactory.decodeFile(path);
                }
            } else {
                HashMap<String, String> params = new HashMap<>();
                try {
                    // Remote loads need a non-empty "sess" string; if it is empty or missing, no
                    // request is made and nothing is shown.
                    String sess = FileBrowser.sessionManager.getSessionData().getString("sess");
                    if (sess.length() != 0) {
                        params.put("sess", sess);
                        params.put("IDFile", path);

                        HttpPostTask task = new HttpPostTask(new ResponseCallback(1) {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                AppBase.activity.runOnUiThread(new ShowBitmapTask(ImageViewer.this, bitmap));
                            }
                        });
                        // The download URL is the domain_url resource plus "app/download", and the
                        // session and file id go as POST parameters.
                        task.url = AppBase.activity.getResources().getString(R.string.domain_url) + "app/download";
                        task.params = params;
                        task.startRequest();
                    }
                } catch (Exception ignored) {
                }
            }

            // For a remote path bmp is still null here, so this shows only local images; remote
            // ones appear through ShowBitmapTask.
            if (bmp != null && !FileBrowser.remotePending) {
                showImage(bmp);
                FileBrowser.remotePending = !FileBrowser.remotePending;
            }
        } catch (Exception ignored) {
        }
    }
}
