/*
 * Shows one row per transposed transponder in a RecyclerView, with its frequency texts, signal
 * bars, lock colour and a loading animation on the row being locked. The rows take their frequency
 * parameters from a list of StaticConfigTranspose.TP and their live signal state from an array of
 * wrappers built from the given TransponderData. Callers feed measurements through
 * updateSignalData or resetSignalData and move the animated row with setLockingPos. None of these
 * three redraws anything, so the caller must notify the adapter afterwards.
 * updateSignalConfiguration reloads the quality source from preferences and redraws every row.
 */
package tv.lanvalix.unicableclient.ui.installation.transposing.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.AnimHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.StaticConfigTranspose;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListTpWrapper;

public class TransposedTpListAdapter extends RecyclerView.Adapter<TransposedTpListViewHolder> {

    /**
     * Represents the 'locking tp position' when there is no transponder locking.
     */
    public static final int LOCKING_POS_UNSET = -1;

    /**
     * One wrapper per TransponderData passed to the constructor, in the same order and keyed by
     * its id; onBindViewHolder reads it by the same position as mTpParams.
     */
    private TransposedTpListWrapper[] mTpData;
    /**
     * Row parameters; its size, not mTpData's, is the item count, so the two must describe the
     * same rows in the same order.
     */
    private ArrayList<StaticConfigTranspose.TP> mTpParams;
    private LnbSettings.LnbLOF mLnbLof;

    /**
     * Created lazily by the first onCreateViewHolder and only when system animations are enabled;
     * while it stays null, holders fall back to hourglass drawables.
     */
    private AnimHelper mAnimHelper;
    private ResourceHelper mResHelper;

    /**
     * Row index whose loading animation plays during binding; LOCKING_POS_UNSET stops it on every
     * row.
     */
    private int mLockingPos = LOCKING_POS_UNSET;

    private PrefsManager mPrefsManager;
    private SignalConfiguration mSignalConfig;

    /**
     * Copies only each transponder's id into a new wrapper, so the signal values start empty. It
     * then loads the signal configuration, which calls notifyDataSetChanged.
     */
    public TransposedTpListAdapter(Context ctx, TransponderData[] tpData, OnListInteractionListener listener, ArrayList<StaticConfigTranspose.TP> tpList, LnbSettings.LnbLOF lnbLOF) {
        mTpData = new TransposedTpListWrapper[tpData.length];
        for (int i = 0; i < tpData.length; i++) {
            mTpData[i] = new TransposedTpListWrapper(tpData[i].getId());
        }
        mListener = listener;
        mTpParams = tpList;
        mLnbLof = lnbLOF;
        mResHelper = new ResourceHelper(ctx);
        mPrefsManager = new PrefsManager(ctx);
        updateSignalConfiguration();
    }

    /**
     * Only stores the index; a notify is needed before bound rows change their animation.
     */
    public void setLockingPos(final int lockingPos) {
        mLockingPos = lockingPos;
    }

    private OnListInteractionListener mListener;

    @Override
    public TransposedTpListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transposed_signal_list_item, parent, false);
        final TransposedTpListViewHolder holder = new TransposedTpListViewHolder(view);

        holder.mHourglassEmptyDraw = mResHelper.getDrawableForResource(R.drawable.ic_hourglass_empty_black_24dp);
        holder.mHourglassFullDraw = mResHelper.getDrawableForResource(R.drawable.ic_hourglass_full_black_24dp);

        // With animations off, mAnimHelper stays null and later holders get no mAnim, so
        // changeAnimState shows hourglass drawables instead.
        if (mAnimHelper == null && AnimHelper.systemAnimationsEnabled(parent.getContext())) {
            mAnimHelper = new AnimHelper();
        }
        if (mAnimHelper != null) {
            holder.mAnim = mAnimHelper.allocAnimation(parent.getContext(), R.drawable.anim_loading_bars, mResHelper);
            holder.loadingIcon.setImageDrawable(holder.mAnim.getAnim());
        }

        view.setOnClickListener(v -> {
            // getAdapterPosition returns NO_POSITION while the row is being removed or laid out,
            // so such clicks are dropped rather than reported with -1.
            if (mListener != null && (holder.getAdapterPosition() != RecyclerView.NO_POSITION)) {
                mListener.onTransponderClicked(holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TransposedTpListViewHolder holder, int position) {
        StaticConfigTranspose.TP tp = mTpParams.get(position);
        // Display number is one-based, so position 0 shows "1".
        holder.tpNum.setText(String.valueOf(position + 1));
        holder.satTpTextView.setText(tp.getSatTp().toString());
        holder.virtualTp1TextView.setText(tp.toHighBandString(mLnbLof));
        holder.virtualTp2TextView.setText(tp.toLowBandString(mLnbLof));
        holder.lBandTextView.setText(tp.toLBandString());
        updateSignalValues(holder, mTpData[position]);
        updateSignalQualitySource(holder);

        // Only the row equal to the locking position animates, so with mLockingPos 2 the row
        // numbered "3" plays while every other row holds.
        holder.changeAnimState(mLockingPos != LOCKING_POS_UNSET && mLockingPos == position);
        // Lock status square
        switch (mTpData[position].getLockStatus()) {
            case LOCKED:
                holder.lockSquare.setBackgroundColor(mResHelper.getColorForResource(R.color.lanvalixUnicableGreen));
                break;
            case UNLOCKED:
                holder.lockSquare.setBackgroundColor(mResHelper.getColorForResource(R.color.lanvalixUnicableRed));
                break;
            case UNKNOWN:
            default:
                holder.lockSquare.setBackgroundColor(mResHelper.getColorForResource(R.color.colorButtonMaterialDark));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mTpParams.size();
    }


    /**
     * Updates the provided tp data with the values provided by the
     * {@link TransponderData} instance provided as second parameter.
     *
     * @param itemPosition the position of the item to update.
     * @param tpData       the transponder data to use for updating the item.
     */
    public void updateSignalData(final int itemPosition, final TransponderData tpData) {
        // Positions outside the wrapper array are ignored silently.
        if (itemPosition < 0 || itemPosition >= mTpData.length) {
            return;
        }

        // A missing or empty timestamp counts as no measurement, so the row goes back to its reset
        // state instead of keeping old values.
        if (tpData == null || tpData.getTimestamp() == null || tpData.getTimestamp().length() <= 0) {
            // No valid data, reset tp
            resetSignalData(itemPosition);
            return;
        }

        // Strength, quality and lock all come from the same TransponderData. The caller must
        // notify the adapter for the row to show them.
        mTpData[itemPosition].setSignalStrength(new TpListTpWrapper.SignalStrength(tpData));
        mTpData[itemPosition].setSignalQuality(new TpListTpWrapper.SignalQuality(tpData));
        mTpData[itemPosition].setLockStatus(tpData.getLock() ? TpListTpWrapper.LockStatus.LOCKED : TpListTpWrapper.LockStatus.UNLOCKED);
    }


    /**
     * Resets the signal values of the given item to empty transponder data
     * and its lock status to unknown. Does not invoke notifyDataSetChanged().
     *
     * @param itemPosition the position of the item to update.
     */
    public void resetSignalData(final int itemPosition) {
        if (itemPosition < 0 || itemPosition >= mTpData.length) {
            return;
        }
        // Builds both values from fresh TransponderData(0) objects so the bars have data to draw,
        // and sets the lock square back to the neutral colour.
        mTpData[itemPosition].setSignalQuality(new TpListTpWrapper.SignalQuality(new TransponderData(0)));
        mTpData[itemPosition].setSignalStrength(new TpListTpWrapper.SignalStrength(new TransponderData(0)));
        mTpData[itemPosition].setLockStatus(TpListTpWrapper.LockStatus.UNKNOWN);
    }


    /**
     * Updates the adapter with the signal configuration loaded from preferences
     * and updates the list items with new signal values.
     */
    public void updateSignalConfiguration() {
        // Rows bound later use the new configuration through mSignalConfig. The full notify makes
        // the bars and the quality label of every visible row rebind too.
        mSignalConfig = SignalConfiguration.fromPref(mPrefsManager);
        notifyDataSetChanged();
    }


    /**
     * Called when a transponder is clicked.
     */
    public interface OnListInteractionListener {
        void onTransponderClicked(final int position);
    }

    private void updateSignalValues(final TransposedTpListViewHolder holder, final TransposedTpListWrapper tpWrapper) {
        // Both bars draw from the same wrapper and configuration; each holder sets its bar's type
        // so one draws strength and the other quality.
        holder.sigStrengthBar.updateSignalValues(tpWrapper, mSignalConfig);
        holder.sigQualityBar.updateSignalValues(tpWrapper, mSignalConfig);
    }

    /**
     * Releases the animation of each ViewHolder shown by the given RecyclerView.
     *
     * @param list the RecyclerView to find the ViewHolders to release.
     */
    public void releaseViewHolder(final RecyclerView list) {
        // Visits only the children currently attached to the list, so holders already recycled out
        // of view are not reached.
        View child;
        for (int i = 0; i < list.getChildCount(); i++) {
            child = list.getChildAt(i);
            if (list.getChildViewHolder(child) instanceof TransposedTpListViewHolder) {
                ((TransposedTpListViewHolder) list.getChildViewHolder(child)).releaseAnim();
            }
        }
    }

    private void updateSignalQualitySource(TransposedTpListViewHolder holder) {
        final Resources res = holder.itemView.getResources();
        // The quality label becomes the quality string followed by the source's label in
        // parentheses.
        switch (mSignalConfig.getQualitySource()) {
            case MER:
                holder.sigQualityTextView.setText(String.format(Locale.getDefault(), "%s (%s)", res.getString(R.string.quality), res.getString(R.string.mer_label)));
                break;
            case SNR:
                holder.sigQualityTextView.setText(String.format(Locale.getDefault(), "%s (%s)", res.getString(R.string.quality), res.getString(R.string.snr_label)));
                break;
            case LKM:
                holder.sigQualityTextView.setText(String.format(Locale.getDefault(), "%s (%s)", res.getString(R.string.quality), res.getString(R.string.lkm_label)));
                break;
        }
    }
}
