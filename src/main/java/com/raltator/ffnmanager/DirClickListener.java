/*
 * Opens the directory that a tapped row stands for. The row's TextHolder tag value is passed to
 * FileBrowser.loadDirectory as the next mode, and any failure, such as a tag that is not a
 * TextHolder, is ignored.
 */
package com.raltator.ffnmanager;

import android.view.View;

import app.ui.TextHolder;

public class DirClickListener implements View.OnClickListener {
    public final DirListLoader loader;

    public DirClickListener(DirListLoader loader) {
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
