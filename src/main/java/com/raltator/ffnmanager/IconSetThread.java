/*
 * Carries a loaded icon, its target view and the mode it belongs to. Its only work is posting an
 * IconSetRunnable, because views may only be changed on the UI thread.
 */
package com.raltator.ffnmanager;

import android.graphics.drawable.Drawable;

import app.ui.CheckableImageView;
import app.ui.AppBase;

public class IconSetThread extends Thread {
    public final String mode;
    public final CheckableImageView icon;
    public final Drawable drawable;

    public IconSetThread(FileIconLoader loader, String mode, CheckableImageView icon, Drawable drawable) {
        this.mode = mode;
        this.icon = icon;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        AppBase.activity.runOnUiThread(new IconSetRunnable(this));
    }
}
