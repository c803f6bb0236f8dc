/*
 * Handles a tap on a listed directory row the same way. A tag value such as "root_/a/b" or
 * "remoteDir_7" becomes the mode for loadDirectory, and failures are ignored.
 */
package com.raltator.ffnmanager;

import android.view.View;

import app.ui.TextHolder;

public class DirItemClickListener implements View.OnClickListener {
    public final DirListLoader loader;

    public DirItemClickListener(DirListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onClick(View v) {
        try {
            TextHolder refDir = (TextHolder) v.getTag();
            loader.browser.loadDirectory(refDir.value);
        } catch (Exception e) {
        }
    }
}
