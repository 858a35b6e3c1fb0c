/*
 * Stands in for com.github.aakira:expandable-layout's ExpandableRelativeLayout, which no registry
 * serves. Written from its callers: a RelativeLayout that is expanded while visible and collapsed
 * (gone) otherwise, without the library's animation. A layout starts it collapsed with
 * android:visibility="gone".
 */
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return getVisibility() == VISIBLE;
    }

    public void expand() {
        setVisibility(VISIBLE);
    }

    public void toggle() {
        setVisibility(isExpanded() ? GONE : VISIBLE);
    }
}
