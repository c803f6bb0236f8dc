package app.ui;

import android.view.ViewGroup;

/**
 * Runs on the UI thread after the full-screen image closes on a phone: the system bars are back
 * over the content, so the content moves down below the status bar.
 */
public class TopMarginRunnable implements Runnable {

    public TopMarginRunnable(ImageViewer viewer) {
    }

    @Override
    public void run() {
        ViewGroup content = AppBase.activity.findViewById(android.R.id.content);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getChildAt(0).getLayoutParams();
        int id = AppBase.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        params.topMargin = id > 0 ? AppBase.activity.getResources().getDimensionPixelSize(id) : 0;
        content.getChildAt(0).requestLayout();
    }
}
