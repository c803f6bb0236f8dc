/*
 * Sets the drawable from an IconSetThread on its CheckableImageView, on the UI thread, and only
 * while FileBrowser.currentMode still equals the mode the icon was loaded for.
 */
package com.raltator.ffnmanager;

import android.graphics.drawable.Drawable;

import app.ui.CheckableImageView;

public class IconSetRunnable implements Runnable {
    public final IconSetThread thread;

    public IconSetRunnable(IconSetThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {

        if (thread.mode.contentEquals(FileBrowser.currentMode)) {

            try {

                CheckableImageView targetView = thread.icon;

                // instanceof is false for null, so a view that FileIconLoader did not find is
                // skipped.
                if (targetView instanceof CheckableImageView) {

                    Drawable iconDrawable = thread.drawable;

                    if ((iconDrawable != null) && (iconDrawable instanceof Drawable)) {
                        targetView.setImageDrawable(iconDrawable);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
