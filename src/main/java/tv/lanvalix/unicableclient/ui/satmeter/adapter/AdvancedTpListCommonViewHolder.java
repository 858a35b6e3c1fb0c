/*
 * Base row holder for both list layouts. It owns the one-based number text and the loading
 * indicator, which shows either an allocated loading animation or, when none was assigned,
 * hourglass icons. The adapter fills mAnim and the hourglass drawables after construction, then
 * switches the indicator through changeAnimState on every bind.
 */
package tv.lanvalix.unicableclient.ui.satmeter.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.AnimHelper;

public class AdvancedTpListCommonViewHolder extends RecyclerView.ViewHolder {
    TextView tpNumText;
    ImageView mLoadingIcon;
    AnimHelper.AnimEntry mAnim;
    Drawable mHourglassEmptyDraw;
    Drawable mHourglassFullDraw;
    /**
     * Latest requested state; the delayed hide checks it, so a row that starts loading again
     * within the delay stays visible.
     */
    private boolean mShouldAnimPlay;
    private Runnable mHideAnimRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mShouldAnimPlay)
                mLoadingIcon.setVisibility( View.INVISIBLE );
        }
    };

    public AdvancedTpListCommonViewHolder(View itemView) {
        super(itemView);
        tpNumText = itemView.findViewById(R.id.adv_item_tp_num);
        mLoadingIcon = itemView.findViewById( R.id.adv_item_loading_icon );
    }

    void changeAnimState(boolean isLoading) {
        if (isLoading) {
            mShouldAnimPlay = true;
            // Cancels a pending hide left by an earlier stop, so it cannot blank the icon that is
            // now loading.
            mLoadingIcon.removeCallbacks( mHideAnimRunnable );
            mLoadingIcon.setVisibility( View.VISIBLE );
            // Without an animation the empty hourglass is shown instead; the identity check avoids
            // setting the same drawable again.
            if (mAnim != null)
            {
                mAnim.run();
            } else if (this.mLoadingIcon.getDrawable() != mHourglassEmptyDraw)
            {
                mLoadingIcon.setImageDrawable( mHourglassEmptyDraw );
            }
        } else {
            mShouldAnimPlay = false;
            if (mAnim != null)
            {
                mLoadingIcon.setVisibility( View.INVISIBLE );
                mAnim.hold();
            }
            else {
                // Without an animation the full hourglass is shown briefly and hidden 100 ms
                // later, unless loading has resumed in the meantime.
                if (mLoadingIcon.getDrawable() != mHourglassFullDraw)
                    mLoadingIcon.setImageDrawable( mHourglassFullDraw );
                mLoadingIcon.postDelayed( mHideAnimRunnable, 100 );
            }
        }
    }

    void releaseAnim(){
        if(mAnim != null)
            mAnim.hold();
    }

}
