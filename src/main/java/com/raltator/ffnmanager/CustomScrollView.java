package com.raltator.ffnmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * The listing's scroll view: it tells its listener each time a scroll reaches the bottom of the
 * content.
 */
public class CustomScrollView extends ScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    public OnBottomReachedListener bottomReachedListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        bottomReachedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View content = getChildAt(getChildCount() - 1);
        if (bottomReachedListener != null && content != null && content.getBottom() - (getHeight() + getScrollY()) <= 0) {
            bottomReachedListener.onBottomReached();
        }
    }
}
