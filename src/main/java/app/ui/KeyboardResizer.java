/*
 * Sets the activity's content view height to the visible window bottom when the soft keyboard
 * covers enough of the screen, and back to the full root height otherwise. A global layout
 * listener reads the visible frame on each layout pass and updates the cached layout params.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {

    public View contentView;
    public int lastVisibleBottom;
    public FrameLayout.LayoutParams contentParams;

    public KeyboardResizer(Activity activity){
        // create activity level listener
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        // The listener field's initializer runs before this constructor body, so the listener is
        // not null here.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    // resizing logic
    private ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            Rect visibleBottom = new Rect();
            KeyboardResizer.this.contentView.getWindowVisibleDisplayFrame(visibleBottom);

            // Skipping an unchanged bottom keeps the requestLayout below from resizing again on
            // every layout pass it triggers.
            if (visibleBottom.bottom == KeyboardResizer.this.lastVisibleBottom) {
                return;
            }

            View rootView = KeyboardResizer.this.contentView.getRootView();
            int heightDiff = rootView.getHeight() - visibleBottom.bottom;
            int estimatedKeyboardHeight = rootView.getHeight() / 4;
            // The keyboard counts as open when over a quarter of the root height is covered. For
            // example, root 1920 with visible bottom 1100 gives a difference of 820 > 480, so the
            // height becomes 1100; a bottom of 1800 restores 1920.
            boolean keyboardVisible = heightDiff > estimatedKeyboardHeight;

            if (keyboardVisible) {
                KeyboardResizer.this.contentParams.height = rootView.getHeight() - heightDiff;
            } else {
                KeyboardResizer.this.contentParams.height = rootView.getHeight();
            }
            KeyboardResizer.this.contentView.requestLayout();
            KeyboardResizer.this.lastVisibleBottom = visibleBottom.bottom;

        }
    };

}
