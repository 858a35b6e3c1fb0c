/*
 * Holds the loading-indicator logic shared by transponder rows. A row either plays an allocated
 * animation or, when none was allocated, switches between an empty and a full hourglass. The
 * hourglass path hides the icon through a delayed task, and a later start cancels that task.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import tv.lanvalix.unicableclient.helper.AnimHelper;

/**
 * A ViewHolder implementation for the TpListAdapter class.
 */
public class TpListCommonViewHolder extends RecyclerView.ViewHolder {

    ImageView mLoadingIcon;

    AnimHelper.AnimEntry mAnim;
    Drawable mHourglassEmptyDraw;
    Drawable mHourglassFullDraw;

    private AnimHoldTask mHideAnimRunnable;

    public TpListCommonViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Must run before changeAnimState, which uses both the icon and the hide task created here.
     */
    void init(ImageView loadingIcon) {
        mLoadingIcon = loadingIcon;

        // The task holds the icon only weakly, so a pending post does not keep it strongly
        // reachable.
        mHideAnimRunnable = new AnimHoldTask(new WeakReference<>(mLoadingIcon));
    }

    void changeAnimState(boolean animating) {
        if (animating) {
            mHideAnimRunnable.mShouldAnimPlay = true;

            // Cancels a queued hide so it cannot blank the icon after this restart.
            mLoadingIcon.removeCallbacks(mHideAnimRunnable);

            mLoadingIcon.setVisibility(View.VISIBLE);
            if (mAnim != null) {
                mAnim.run();
            } else if (mLoadingIcon.getDrawable() != mHourglassEmptyDraw) {
                mLoadingIcon.setImageDrawable(mHourglassEmptyDraw);
            }
        } else {
            mHideAnimRunnable.mShouldAnimPlay = false;

            if (mAnim != null) {
                mLoadingIcon.setVisibility(View.INVISIBLE);
                mAnim.hold();
            } else {
                // Shows the full hourglass briefly before the delayed task hides it; the flag lets
                // a restart within that window keep the icon visible.
                if (mLoadingIcon.getDrawable() != mHourglassFullDraw)
                    mLoadingIcon.setImageDrawable(mHourglassFullDraw);

                //Wait for 100ms then set to invisible
                mLoadingIcon.postDelayed(mHideAnimRunnable, 100);
            }
        }
    }

    void releaseAnim() {
        if (mAnim != null)
            mAnim.hold();
    }

    private static class AnimHoldTask implements Runnable {
        private boolean mShouldAnimPlay;
        private WeakReference<ImageView> mLoadingIcon;

        public AnimHoldTask (WeakReference<ImageView> icon) {
            mLoadingIcon = icon;
        }

        @Override
        public void run() {
            // Hiding is skipped if the animation restarted meanwhile or the icon is gone.
            if (!mShouldAnimPlay && mLoadingIcon.get() != null)
                mLoadingIcon.get().setVisibility(View.INVISIBLE);
        }
    }
}
