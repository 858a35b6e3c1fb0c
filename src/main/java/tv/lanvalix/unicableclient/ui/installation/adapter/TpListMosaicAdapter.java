/*
 * Shows transponders as a grid of mosaic cells, one per entry of the parameter list. It reuses the
 * base adapter's wrapper array, signal configuration and locking position. No listener or UB data
 * is passed to the base, so none of the base listener callbacks fire. Taps are reported through
 * its own TransponderActionListener together with the tapped view.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.AnimHelper;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;

/**
 * Inheritance of TpListAdapter for the mosaic view
 */
public class TpListMosaicAdapter extends TpListAdapter {

    /**
     * Separate from the base class's private listener, which stays null for this adapter.
     */
    private TransponderActionListener mListener;

    public TpListMosaicAdapter(Context context, TransponderData[] data, ArrayList<TpParameters> params, TransponderActionListener listener, int lockPos) {
        super(context, data, params, null, false, null, lockPos);

        mListener = listener;
    }

    @Override
    public TpListCommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.advanced_list_mosaic_item, parent, false);
        final TpListMosaicViewHolder holder = new TpListMosaicViewHolder(view);

        // The base constructor always sets mResHelper, so no null check is needed here.
        holder.mHourglassEmptyDraw = mResHelper.getDrawableForResource(R.drawable.ic_hourglass_empty_black_24dp);
        holder.mHourglassFullDraw = mResHelper.getDrawableForResource(R.drawable.ic_hourglass_full_black_24dp);

        if (mAnimHelper == null && AnimHelper.systemAnimationsEnabled(parent.getContext())) {
            mAnimHelper = new AnimHelper();
        }

        if (mAnimHelper != null) {
            holder.mAnim = mAnimHelper.allocAnimation(parent.getContext(), R.drawable.anim_loading_bars, mResHelper);
            holder.mLoadingIcon.setImageDrawable(holder.mAnim.getAnim());
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TpListCommonViewHolder commonHolder, int position) {

        // Indexes mTpData by position, so the wrapper array must be at least as long as mTpParams.
        final TpListTpWrapper bindTpWrapper = mTpData[position];

        TpListMosaicViewHolder holder = null;
        if (commonHolder instanceof TpListMosaicViewHolder) {
            holder = (TpListMosaicViewHolder) commonHolder;
        }

        if (holder == null)
            return;

        holder.setLockSquareColor(bindTpWrapper, mSignalConfig, mResHelper);
        holder.tpNumText.setText(String.valueOf(position + 1));
        final TpListMosaicViewHolder clickedHolder = holder;
        // The click listener is replaced on every bind and reports the position this bind
        // received, together with the cell's view.
        holder.itemView.setOnClickListener(view -> {
            if (mListener != null)
                mListener.onTransponderSelected(position, clickedHolder.itemView);
        });
        // Uses the same rule as the base adapter: only the row at mLockingPos animates.
        holder.changeAnimState(mLockingPos != LOCKING_POS_UNSET && mLockingPos == position);
    }

    @Override
    public long getItemId(int position) {
        // The id derives from the parameter's hashCode, so equal parameters give equal ids.
        final long itemId = mTpParams.get(position).hashCode();
        return itemId;
    }

    @Override
    public int getItemCount() {
        // The count follows the parameter list rather than the base adapter's fixed count.
        return mTpParams.size();
    }

    public interface TransponderActionListener {

        void onTransponderSelected(int position, View view);
    }
}
