/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout, not served by any registry),
 * written from the app's callers: a row whose last child (the surface) is dragged sideways to pull
 * out the bottom view registered for that edge, with the swipe listener calls and close().
 */
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /** PullOut: the bottom view slides in beside the surface and moves with it. */
    public enum ShowMode { PullOut }

    /** The edge of the row at which a bottom view sits: Left is shown by dragging to the right. */
    public enum DragEdge { Left, Right }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final EnumMap<DragEdge, View> mDragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> mListeners = new ArrayList<>();
    private ShowMode mShowMode = ShowMode.PullOut;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;
    private float mDownX, mDownY;
    private int mDownOffset;
    private boolean mDragging;
    /** Horizontal offset of the surface: above 0 the left bottom view shows, below 0 the right one. */
    private int mOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    /** Registers the bottom view shown at the edge; null leaves that edge without a drag. */
    public void addDrag(DragEdge edge, View bottomView) {
        if (bottomView == null) {
            mDragEdges.remove(edge);
        } else {
            mDragEdges.put(edge, bottomView);
        }
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void close() {
        settleTo(0);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int edgeWidth(DragEdge edge) {
        View v = mDragEdges.get(edge);
        return v == null ? 0 : v.getMeasuredWidth();
    }

    /** The offset at which the row is fully open on the side of the given offset. */
    private int openOffset(int offset) {
        return offset > 0 ? edgeWidth(DragEdge.Left) : offset < 0 ? -edgeWidth(DragEdge.Right) : 0;
    }

    private boolean isOpen(int offset) {
        return offset != 0 && offset == openOffset(offset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        surface.offsetLeftAndRight(mOffset);
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child == mDragEdges.get(DragEdge.Left)) {
                child.layout(surface.getLeft() - child.getMeasuredWidth(), child.getTop(), surface.getLeft(), child.getBottom());
            } else if (child == mDragEdges.get(DragEdge.Right)) {
                child.layout(surface.getRight(), child.getTop(), surface.getRight() + child.getMeasuredWidth(), child.getBottom());
            } else {
                // A bottom view registered at no edge is never shown.
                child.layout(0, 0, 0, 0);
            }
        }
    }

    private void setOffset(int offset) {
        offset = Math.max(-edgeWidth(DragEdge.Right), Math.min(edgeWidth(DragEdge.Left), offset));
        int old = mOffset;
        if (offset == old) {
            return;
        }
        mOffset = offset;
        // PullOut: the bottom views move together with the surface.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(offset - old);
        }
        invalidate();
        View surface = getSurfaceView();
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            if (old == 0) {
                l.onStartOpen(this);
            } else if (isOpen(old) && !isOpen(offset)) {
                l.onStartClose(this);
            }
            l.onUpdate(this, surface.getLeft(), surface.getTop());
            if (offset == 0) {
                l.onClose(this);
            } else if (isOpen(offset)) {
                l.onOpen(this);
            }
        }
    }

    private void settleTo(int target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!isLaidOut() || mOffset == target) {
            setOffset(target);
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        mAnimator.start();
    }

    /**
     * Follows the gesture: a down starts it, the other events are added to its velocity. False for
     * events of a gesture that was not seen from its start.
     */
    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownOffset = mOffset;
            mDragging = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
            }
            mVelocityTracker = VelocityTracker.obtain();
        } else if (mVelocityTracker == null) {
            return false;
        }
        mVelocityTracker.addMovement(ev);
        return true;
    }

    /** Starts the drag once the finger has moved sideways more than the touch slop. */
    private boolean checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (!mDragging && !mDragEdges.isEmpty() && Math.abs(dx) > mTouchSlop
                && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) && ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkDragStart(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!track(ev)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(ev)) {
                    setOffset(mDownOffset + (int) (ev.getX() - mDownX));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    release(mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap();
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    private void release(float xvel, float yvel) {
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            l.onHandRelease(this, xvel, yvel);
        }
        int open = openOffset(mOffset);
        boolean toOpen;
        if (Math.abs(xvel) > mMinFlingVelocity) {
            toOpen = (xvel > 0) == (mOffset > 0);
        } else {
            toOpen = Math.abs(mOffset) * 2 > Math.abs(open);
        }
        settleTo(toOpen ? open : 0);
    }

    /** A tap on an open row closes it; on a closed row it clicks the row of the list holding it. */
    private void onTap() {
        if (mOffset != 0) {
            close();
            return;
        }
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        } else {
            performClick();
        }
    }
}
