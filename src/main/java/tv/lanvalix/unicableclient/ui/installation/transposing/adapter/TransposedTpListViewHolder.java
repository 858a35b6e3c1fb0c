/*
 * Holds the views of one transposed-transponder row and runs its loading indicator. When the
 * adapter's animation entry is present, the indicator plays or holds that animation. Without it, a
 * single reused AnimHoldTask swaps between empty and full hourglass images and hides the icon 100
 * ms after the row stops locking. Starting again cancels a pending hide.
 */
package tv.lanvalix.unicableclient.ui.installation.transposing.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.AnimHelper;
import tv.lanvalix.unicableclient.ui.installation.view.SignalBar;

/**
 * Defines the view holder for the tp signal list.
 */
public class TransposedTpListViewHolder extends RecyclerView.ViewHolder {

    View lockSquare;
    TextView tpNum;
    ImageView loadingIcon;
    TextView satTpTextView;
    TextView virtualTp1TextView;
    TextView virtualTp2TextView;
    TextView lBandTextView;
    TextView sigQualityTextView;
    SignalBar sigStrengthBar;
    SignalBar sigQualityBar;

    // Items animation resources
    Drawable mHourglassEmptyDraw;
    Drawable mHourglassFullDraw;
    /**
     * Null when system animations are off, which switches changeAnimState to the hourglass images.
     */
    AnimHelper.AnimEntry mAnim;
    /**
     * One runnable per holder, so removeCallbacks can cancel the exact hide that was posted.
     */
    private AnimHoldTask mHideAnimRunnable;

    public TransposedTpListViewHolder(View itemView) {
        super(itemView);
        lockSquare = itemView.findViewById(R.id.transponder_lock_status);
        tpNum = itemView.findViewById(R.id.transponder_num);
        loadingIcon = itemView.findViewById(R.id.transponder_loading_icon);
        satTpTextView = itemView.findViewById(R.id.transposed_sat_tp);
        virtualTp1TextView = itemView.findViewById(R.id.transposed_virtual_tp1);
        virtualTp2TextView = itemView.findViewById(R.id.transposed_virtual_tp2);
        lBandTextView = itemView.findViewById(R.id.transposed_lband);
        sigQualityTextView = itemView.findViewById(R.id.quality_lab);
        sigStrengthBar = itemView.findViewById(R.id.transponder_signal_strength);
        sigQualityBar = itemView.findViewById(R.id.transponder_signal_quality);

        sigStrengthBar.setType(0);
        sigQualityBar.setType(1);

        // The icon is held weakly so a pending hide does not keep the view alive.
        mHideAnimRunnable = new AnimHoldTask(new WeakReference<>(loadingIcon));
    }

    void changeAnimState(boolean animate) {
        if (animate) {
            // Play animation
            mHideAnimRunnable.mShouldAnimPlay = true;
            // Cancels a hide posted by an earlier stop; the flag set just before also stops a hide
            // that runs anyway.
            loadingIcon.removeCallbacks(mHideAnimRunnable);
            loadingIcon.setVisibility(View.VISIBLE);

            if (mAnim != null) {
                mAnim.run();
            } else {
                if (loadingIcon.getDrawable() != mHourglassEmptyDraw) {
                    loadingIcon.setImageDrawable(mHourglassEmptyDraw);
                }
            }
        } else {
            // Hold animation for a period of time
            mHideAnimRunnable.mShouldAnimPlay = false;

            if (mAnim != null) {
                // With a real animation the icon hides at once; the 100 ms delay applies only to
                // the hourglass path.
                loadingIcon.setVisibility(View.INVISIBLE);
                mAnim.hold();
            } else {
                if (loadingIcon.getDrawable() != mHourglassFullDraw) {
                    loadingIcon.setImageDrawable(mHourglassFullDraw);
                }
                // The full hourglass stays visible for 100 ms, then AnimHoldTask hides it unless a
                // new play request cleared the flag.
                loadingIcon.postDelayed(mHideAnimRunnable, 100);
            }
        }
    }

    void releaseAnim() {
        if (mAnim != null) {
            mAnim.hold();
        }
    }

    /**
     * A {@link Runnable} that hides the loading icon unless the
     * animation should still play.
     */
    private static class AnimHoldTask implements Runnable {

        private WeakReference<ImageView> mLoadingIcon;
        private boolean mShouldAnimPlay;

        public AnimHoldTask(final WeakReference<ImageView> loadingIcon) {
            mLoadingIcon = loadingIcon;
        }

        @Override
        public void run() {
            // Does nothing if the icon has been collected or play was requested after posting.
            if (!mShouldAnimPlay && mLoadingIcon.get() != null) {
                mLoadingIcon.get().setVisibility(View.INVISIBLE);
            }
        }
    }
}
