/*
 * Binds a list of transponder wrappers to RecyclerView rows in one of two layouts. The detailed
 * row shows satellite, LNB and tuning text, signal bars and a lock colour square; the compact
 * mosaic cell is coloured by signal thresholds. Measurement results come in through the update
 * methods, which write into the shared wrapper list in place and do not notify the view
 * themselves. The signal configuration read from preferences drives the bars, the quality label
 * and the mosaic colours. The locking position marks the single row whose loading animation plays.
 */
package tv.lanvalix.unicableclient.ui.satmeter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.AnimHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListTpWrapper;

public class AdvancedTpListAdapter extends RecyclerView.Adapter<AdvancedTpListCommonViewHolder> {
    private static final int VIEWTYPE_DEFAULT = 0;
    private static final int VIEWTYPE_MOSAIC = 1;
    /**
     * Sentinel meaning no row is being tuned, so no row animates.
     */
    public static final int LOCKING_POS_UNSET = -1;
    public interface TransponderActionListener {
        void onAdvancedTransponderSelected(int position, View view);
    }

    /**
     * Held by reference: update, clearDataSet and the owner of the list all work on the same list.
     */
    List<AdvancedTpListWrapper> mDataList;
    TransponderActionListener mListener;
    private ResourceHelper mResHelper;
    private AnimHelper mAnimHelper;
    private PrefsManager mPrefsManager;
    private SignalConfiguration mSignalConfig;
    /**
     * Index of the row being locked, compared with each position as it is bound.
     */
    private int mLockingPos = LOCKING_POS_UNSET;
    /**
     * One type applies to every row; getItemViewType returns it for all positions.
     */
    private int mViewType = VIEWTYPE_DEFAULT;

    public AdvancedTpListAdapter(Context context, List<AdvancedTpListWrapper> tpListData, TransponderActionListener listener) {
        mDataList = tpListData;
        mListener = listener;
        mResHelper = new ResourceHelper(context);
        mPrefsManager = new PrefsManager(context);
        updateSignalConfiguration();
    }

    /**
     * Only stores the index; a row's animation changes when that row is next bound.
     */
    public void setLockingPos(int newPos){
        mLockingPos = newPos;
    }

    @Override
    public AdvancedTpListCommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        AdvancedTpListCommonViewHolder holder;
        View layout;
        if(viewType == VIEWTYPE_MOSAIC) {
            layout = inflater.inflate(R.layout.advanced_list_mosaic_item, parent, false);
            holder = new AdvancedTpListMosaicViewHolder(layout);
        } else {
            layout = inflater.inflate(R.layout.advanced_list_item, parent, false);
            holder = new AdvancedTpListViewHolder(layout);
            ((AdvancedTpListViewHolder)holder).sigStrengthText.append(":");
            ((AdvancedTpListViewHolder)holder).sigQualityText.append(":");
        }
        // Every holder keeps both hourglass drawables, which it uses in place of the animation
        // when none was allocated.
        holder.mHourglassEmptyDraw = mResHelper.getDrawableForResource( R.drawable.ic_hourglass_empty_black_24dp );
        holder.mHourglassFullDraw = mResHelper.getDrawableForResource( R.drawable.ic_hourglass_full_black_24dp );
        // The AnimHelper is created lazily by the first holder, and only when system animations
        // are enabled; otherwise mAnim stays null and the holder falls back to the hourglass
        // icons.
        if (mAnimHelper == null && AnimHelper.systemAnimationsEnabled( parent.getContext() ))
            mAnimHelper = new AnimHelper();
        if (mAnimHelper != null) {
            holder.mAnim = mAnimHelper.allocAnimation( parent.getContext(), R.drawable.anim_loading_bars, mResHelper );
            holder.mLoadingIcon.setImageDrawable( holder.mAnim.getAnim() );
        }

        return holder;

    }

    @Override
    public void onBindViewHolder(AdvancedTpListCommonViewHolder holder, int position) {
        AdvancedTpListWrapper tpData = mDataList.get( position );

        // The mosaic holder needs only colours; the default holder fills every text view, both
        // bars and the lock square.
        if(holder.getItemViewType() == VIEWTYPE_MOSAIC) {
            ((AdvancedTpListMosaicViewHolder)holder).setLockSquareColor (tpData, mSignalConfig, mResHelper);
        } else {
            ((AdvancedTpListViewHolder)holder).satNameText.setText(tpData.getTp().getSat().getName());
            String lnbStr = LnbSettings.fullStaticString(tpData.getTp().getSat().getLnbSettings().getLnbConfig());
            ((AdvancedTpListViewHolder)holder).lnbCfgText.setText(lnbStr);
            ((AdvancedTpListViewHolder)holder).tpDescText.setText(tpData.getTp().getTpParams().toString());
            updateSignalValues((AdvancedTpListViewHolder)holder, tpData);
            updateSignalQualitySource((AdvancedTpListViewHolder)holder);
            // Lock square: green when locked, red when unlocked, and a neutral colour for any
            // other status.
            switch (tpData.getLockStatus()) {
                case LOCKED: {
                    ((AdvancedTpListViewHolder)holder).mLockSquare.setBackgroundColor( mResHelper.getColorForResource( R.color.lanvalixUnicableGreen ) );
                    break;
                }
                case UNLOCKED: {
                    ((AdvancedTpListViewHolder)holder).mLockSquare.setBackgroundColor( mResHelper.getColorForResource( R.color.lanvalixUnicableRed ) );
                    break;
                }
                default: {
                    ((AdvancedTpListViewHolder)holder).mLockSquare.setBackgroundColor( mResHelper.getColorForResource( R.color.colorButtonMaterialDark ) );
                    break;
                }
            }
        }

        // Row numbers are one-based, so position 0 shows 1.
        holder.tpNumText.setText( String.valueOf( position + 1 ) );

        // The click passes the position captured at bind time, together with the row view.
        holder.itemView.setOnClickListener( v -> {
            if (mListener != null)
                mListener.onAdvancedTransponderSelected( position, holder.itemView );
        } );
        // Only the row equal to mLockingPos animates; with LOCKING_POS_UNSET every row is told to
        // stop.
        holder.changeAnimState( mLockingPos != LOCKING_POS_UNSET && mLockingPos == position );
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public long getItemId(int position) {
        return this.mDataList.get( position ).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return mViewType;
    }

    /**
     * Positions outside the list are ignored. New strength and quality snapshots are built from
     * the measurement, and the lock status follows data.getLock().
     */
    public void update(int pos, TransponderData data) {
        if (pos >= 0 && pos < mDataList.size()) {
            mDataList.get( pos ).setSignalStrength(new TpListTpWrapper.SignalStrength(data));
            mDataList.get( pos ).setSignalQuality(new TpListTpWrapper.SignalQuality(data));
            mDataList.get( pos ).setLockStatus(data.getLock()? TpListTpWrapper.LockStatus.LOCKED : TpListTpWrapper.LockStatus.UNLOCKED);
        }
    }

    /**
     * Matches measurements to rows by iteration order, not by identity. Example: with three rows
     * and measurements [a, null, c, d], row 0 is set from a, row 1 is reset, row 2 is set from c,
     * and d is skipped because itemPos 3 is past the list.
     */
    public void update(Collection<TransponderData> tpDataList) {
        int itemPos = 0;
        for (TransponderData item : tpDataList) {
            if (itemPos < mDataList.size()) {
                if (item != null) {
                    mDataList.get(itemPos).setSignalStrength(new TpListTpWrapper.SignalStrength(item));
                    mDataList.get(itemPos).setSignalQuality(new TpListTpWrapper.SignalQuality(item));
                    mDataList.get(itemPos).setLockStatus(item.getLock() ? TpListTpWrapper.LockStatus.LOCKED : TpListTpWrapper.LockStatus.UNLOCKED);
                } else {
                    mDataList.get(itemPos).reset();
                }
            }
            itemPos++;
        }
    }

    /**
     * Clears the shared list itself, so the owner's list is emptied too.
     */
    public void clearDataSet() {
        this.mDataList.clear();
    }

    /**
     * Holds the animation of every attached default-layout row, so that no frames keep running
     * once the list is torn down.
     */
    public void releaseViewHolder(RecyclerView recyclerView) {

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View v = recyclerView.getChildAt( i );
            if( recyclerView.getChildViewHolder( v ) instanceof AdvancedTpListViewHolder) {
                ((AdvancedTpListViewHolder)recyclerView.getChildViewHolder(v)).releaseAnim();
            }
        }
    }

    /**
     * Only sets the field; rows take the new type when they are next created or rebound, and
     * nothing here notifies the view.
     */
    public void enableDefaultViewType() {
        this.mViewType = VIEWTYPE_DEFAULT;
    }

    public void enableMosaicViewType() {
        this.mViewType = VIEWTYPE_MOSAIC;
    }

    /**
     * Rereads the thresholds and quality source from preferences and rebinds every row. The
     * constructor also calls it, which is why mPrefsManager has to be set first.
     */
    public void updateSignalConfiguration() {
        mSignalConfig = SignalConfiguration.fromPref(mPrefsManager);
        notifyDataSetChanged();
    }

    private void updateSignalValues(AdvancedTpListViewHolder holder, AdvancedTpListWrapper tpData) {
        holder.sigStrengthBar.updateSignalValues(tpData, mSignalConfig);
        holder.sigQualityBar.updateSignalValues(tpData, mSignalConfig);
    }

    private void updateSignalQualitySource(AdvancedTpListViewHolder holder) {
        Resources res = holder.itemView.getResources();
        // Replaces the whole label, colon included, with the quality string followed by the source
        // label in parentheses; any other source leaves the existing text.
        switch (mSignalConfig.getQualitySource()) {
            case SNR:
                holder.sigQualityText.setText(String.format(Locale.getDefault(), "%s (%s):",
                        res.getString(R.string.quality), res.getString(R.string.snr_label)));
                break;
            case MER:
                holder.sigQualityText.setText(String.format(Locale.getDefault(), "%s (%s):",
                        res.getString(R.string.quality), res.getString(R.string.mer_label)));
                break;
            case LKM:
                holder.sigQualityText.setText(String.format(Locale.getDefault(), "%s (%s):",
                        res.getString(R.string.quality), res.getString(R.string.lkm_label)));
                break;
            default:
                break;
        }
    }

}
