/*
 * Appends one prepared TableRow to the archiveImages table when run; with page 1 it first empties
 * the table, so later pages build onto a fresh list.
 */
package app.ui;

import android.widget.TableLayout;
import android.widget.TableRow;

import com.raltator.ffnmanager.R;

public class ArchiveRowAdder implements Runnable {
        public final int page;
        public final TableRow row;

        public ArchiveRowAdder(ImageViewer viewer, int page, TableRow row) {
            this.page = page;
            this.row = row;
        }

        @Override
        public void run() {
            // A missing table view or a row that already has a parent throws, and the catch drops
            // that row with no other effect.
            try {
                TableLayout images = (TableLayout) AppBase.activity.findViewById(R.id.archiveImages);
                // the first page replaces whatever rows were shown before
                if (this.page == 1) {
                    images.removeAllViews();
                }
                images.addView(this.row);
            } catch (Exception e) {
            }
        }
    }
