/*
 * A ViewPager whose touch handling is switched by setScrolling(true). The pager then consumes
 * touches without scrolling and never steals them from children.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    /**
     * Defaults to false, which keeps normal pager behaviour.
     */
    private boolean mScrolling;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrolling(boolean scrolling) {
        mScrolling = scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrolling || super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mScrolling && super.onInterceptTouchEvent(ev);
    }
}
