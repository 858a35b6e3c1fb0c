/*
 * Backs a list of transponder rows, one per tuner. Each row has a wheel picker of transponder
 * names and, in static configuration, a second wheel that picks a UB from UB1 to UB32. The adapter
 * keeps a per-row TpListTpWrapper array holding the chosen picker index and the latest signal
 * readings. The update and reset methods write into that array, and a later notify call redraws
 * rows from it in onBindViewHolder. Picker gestures go back through OnListInteractionListener: a
 * row is reported unselected when a drag starts and selected, with its final index, once scrolling
 * goes idle.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import net.simonvt.numberpicker.NumberPicker;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.AnimHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;

/**
 * The TpListAdapter class is used to create items of a RecyclerView that is the list of transponders.
 * Each item contains a transponder picker and contextual information such as a transponder number.
 */
public class TpListAdapter extends RecyclerView.Adapter<TpListCommonViewHolder> {

    /**
     * Receives row events; every callback is skipped while this is null.
     */
    private OnListInteractionListener mListener;

    /**
     * Marks that no row is locking; any other value is the index of the row whose loading
     * animation runs.
     */
    public static final int LOCKING_POS_UNSET = -1;
    protected int mLockingPos = LOCKING_POS_UNSET;

    /**
     * The caller's list is stored as is; notifyTpParamsChanged must run again after it changes, or
     * the picker labels stay stale.
     */
    protected ArrayList<TpParameters> mTpParams;
    /**
     * Zero-based UB index per row, read only when mStaticConfig is set.
     */
    private Integer[] mSelectedUbs;
    /**
     * One wrapper per tuner, indexed by row position, holding the picker index and the last
     * readings shown for that row.
     */
    protected TpListTpWrapper[] mTpData;
    /**
     * Picker labels, one per entry of mTpParams as it was when notifyTpParamsChanged last ran.
     */
    private String[] mTpNames;
    protected ResourceHelper mResHelper;
    private PrefsManager mPrefsManager;
    protected SignalConfiguration mSignalConfig;
    /**
     * When set, rows show the UB picker and the small number text; otherwise they show the larger
     * number text.
     */
    private boolean mStaticConfig;

    /**
     * Created lazily, and only when system animations are enabled; while it is null, rows fall
     * back to hourglass icons.
     */
    protected AnimHelper mAnimHelper;

    /**
     * Wraps each TransponderData by its id and transponder id. Labels are built before any view
     * exists, and mPrefsManager must be assigned before updateSignalConfiguration reads
     * preferences through it.
     */
    public TpListAdapter(Context context, TransponderData[] data, ArrayList<TpParameters> params, Integer[] selectedUbs, boolean staticConfig, OnListInteractionListener listener, int lockPos) {
        mTpData = new TpListTpWrapper[data.length];
        for (int i = 0; i < data.length; i++) {
            mTpData[i] = new TpListTpWrapper(data[i].getId(), data[i].getTransponderId());
        }
        mTpParams = params;
        mSelectedUbs = selectedUbs;
        mStaticConfig = staticConfig;
        mListener = listener;
        mLockingPos = lockPos;
        notifyTpParamsChanged();
        mResHelper = new ResourceHelper(context);
        mPrefsManager = new PrefsManager(context);

        updateSignalConfiguration();
    }

    /**
     * Does not redraw; rows pick up the new animation state only after a notify call.
     */
    public void setLockingPos(int lockingPos) {
        mLockingPos = lockingPos;
    }

    @Override
    public TpListCommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tp_signal_list_item, parent, false);
        final TpListViewHolder holder = new TpListViewHolder(view);

        holder.mTpListLayout.setStaticConfig(mStaticConfig);
        if (mStaticConfig) {
            // The UB wheel spans indices 0 to 31, labelled UB1 to UB32, so the listener gets a
            // zero-based index: choosing UB5 reports 4.
            holder.mTpListLayout.getUbPicker().setMinValue(0);

            final String[] ubNames = new String[32];
            for (int i = 0; i < ubNames.length; i++) {
                ubNames[i] = String.format("UB%d", i + 1);
            }
            holder.mTpListLayout.getUbPicker().setDisplayedValues(ubNames);
            holder.mTpListLayout.getUbPicker().setMaxValue(31);
            holder.mTpListLayout.getUbPicker().setWrapSelectorWheel(false);
            holder.mTpListLayout.getUbPicker().setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The adapter position is read when the event fires, because the holder may
                    // since have been recycled to another row or removed, which gives NO_POSITION.
                    if (mListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        mListener.onTransponderUbChanged(holder.getAdapterPosition(), newVal);
                }
            });
        }

        holder.mTpListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while there are no transponder parameters, since the picker
                // then shows only a placeholder.
                if (mListener != null && !mTpParams.isEmpty() && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    mListener.onTransponderClicked(holder.getAdapterPosition());
            }
        });

        final int min = 0;
        holder.mTpListLayout.getTpList().setMinValue(min);
        holder.mTpListLayout.getTpList().setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // While a target position is pending, changes are ignored until the target is reached
                if (holder.mTpListLayout.getTargetPosition() == -1) {
                    // The new index is only stored here; it is reported to the listener once
                    // scrolling becomes idle.
                    if (mListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        final int bindTpPosition = holder.getAdapterPosition();

                        mTpData[bindTpPosition].setTpPosition(newVal);
                    }
                } else if (holder.mTpListLayout.getTargetPosition() == newVal) {
                    // Reaching the target ends the pending move, so later changes are stored
                    // again.
                    holder.mTpListLayout.setTargetPosition(-1);
                }
            }
        });
        holder.mTpListLayout.getTpList().setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                // A gesture is tracked by mIsScrolling. The first touch scroll reports the row
                // unselected, a fling keeps the row marked as scrolling, and idle after either
                // reports the final index once.
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        Log.d("tp adapter", "SCROLL_STATE_IDLE");

                        if (holder.mIsScrolling) {
                            if (mListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                final int bindTpPosition = holder.getAdapterPosition();

                                // Reads the index that the value change listener stored, so a
                                // settled scroll reports where the wheel stopped.
                                mListener.onTransponderSelected(bindTpPosition, mTpData[bindTpPosition].getTpPosition());
                            }

                            holder.mIsScrolling = false;
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        Log.d("tp adapter", "SCROLL_STATE_TOUCH_SCROLL");
                        // Only the first touch-scroll event of a gesture reports unselected;
                        // repeats while the row is already scrolling are skipped.
                        if (!holder.mIsScrolling) {
                            if (mListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                                mListener.onTransponderUnselected(holder.getAdapterPosition());

                            holder.mIsScrolling = true;
                        }
                        break;
                    case SCROLL_STATE_FLING:
                        Log.d("tp adapter", "SCROLL_STATE_FLING");
                        holder.mIsScrolling = true;
                        break;
                }
            }
        });

        holder.mTpListLayout.getTpList().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the parent list from taking over the drag as a list scroll while
                        // the finger is on the wheel; this is released when the finger lifts.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }

                // Forwards the event to the picker itself and then consumes it, so no other
                // handler sees it.
                v.onTouchEvent(event);
                return true;
            }
        });

        setDisplayedValues(holder.mTpListLayout.getTpList());
        holder.mTpListLayout.getTpList().setWrapSelectorWheel(false);

        if (mResHelper == null)
            mResHelper = new ResourceHelper(parent.getContext());

        holder.mHourglassEmptyDraw = mResHelper.getDrawableForResource(R.drawable.ic_hourglass_empty_black_24dp);
        holder.mHourglassFullDraw = mResHelper.getDrawableForResource(R.drawable.ic_hourglass_full_black_24dp);

        // One AnimHelper is shared by all holders this adapter creates, but each holder gets its
        // own animation entry.
        if (mAnimHelper == null && AnimHelper.systemAnimationsEnabled(parent.getContext())) {
            mAnimHelper = new AnimHelper();
        }

        if (mAnimHelper != null) {
            holder.mAnim = mAnimHelper.allocAnimation(parent.getContext(), R.drawable.anim_loading_bars, mResHelper);
            holder.mTpListLayout.getLoadingIcon().setImageDrawable(holder.mAnim.getAnim());
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TpListCommonViewHolder commonHolder, int position) {

        final int bindTpPosition = position;
        final TpListTpWrapper bindTpWrapper = mTpData[bindTpPosition];
        // Rows are numbered from one for display, so position 0 shows "1".
        final String bindTpText = String.valueOf(bindTpPosition + 1);

        TpListViewHolder holder = null;
        if (commonHolder instanceof TpListViewHolder)
            holder = (TpListViewHolder) commonHolder;

        // A holder that is not a TpListViewHolder is left untouched.
        if (holder == null)
            return;

        // While the wheel is moving, the row's readings are reset to unknown, and the pickers and
        // texts below are not rewritten, so a rebind does not move the wheel under the gesture.
        if (holder.mIsScrolling) {
            resetSignalData(holder.getAdapterPosition());
        }

        if (!holder.mIsScrolling) {
            if (mStaticConfig) {
                // Texts and picker values are only set when they differ from what is shown.
                if (!bindTpText.equals(holder.mTpListLayout.getTpSmallNumText().getText()))
                    holder.mTpListLayout.getTpSmallNumText().setText(bindTpText);

                // In static configuration, mSelectedUbs needs an entry for every bound row.
                final int targetUbPosition = mSelectedUbs[position];
                if (targetUbPosition != holder.mTpListLayout.getUbPicker().getValue()) {
                    holder.mTpListLayout.getUbPicker().setValue(targetUbPosition);
                }
            } else {
                if (!bindTpText.equals(holder.mTpListLayout.getTpNumTextView().getText()))
                    holder.mTpListLayout.getTpNumTextView().setText(bindTpText);
            }
            // Labels are refreshed only when notifyTpParamsChanged has produced an array different
            // from the one the picker shows.
            if (!Arrays.equals(mTpNames, holder.mTpListLayout.getTpList().getDisplayedValues()))
                setDisplayedValues(holder.mTpListLayout.getTpList());

            final int targetTpPosition = bindTpWrapper.getTpPosition();
            if (targetTpPosition != holder.mTpListLayout.getTpList().getValue()) {
                holder.mTpListLayout.getTpList().setValue(targetTpPosition);
            }
        }

        // Configuration and readings are applied even while scrolling, so cleared readings show at
        // once.
        holder.mTpListLayout.setSignalConfiguration(mSignalConfig);
        holder.mTpListLayout.updateSignalValues(bindTpWrapper);
        // Only the row whose index equals mLockingPos animates; with LOCKING_POS_UNSET, no row
        // does.
        holder.changeAnimState(mLockingPos != LOCKING_POS_UNSET && mLockingPos == bindTpPosition);

        // The square is green when locked, red when unlocked, and neutral for unknown or any other
        // status.
        switch (mTpData[bindTpPosition].getLockStatus()) {
            case LOCKED:
                holder.mTpListLayout.getLockSquare().setBackgroundColor(mResHelper.getColorForResource(R.color.lanvalixUnicableGreen));
                break;
            case UNLOCKED:
                holder.mTpListLayout.getLockSquare().setBackgroundColor(mResHelper.getColorForResource(R.color.lanvalixUnicableRed));
                break;
            case UNKNOWN:
            default:
                holder.mTpListLayout.getLockSquare().setBackgroundColor(mResHelper.getColorForResource(R.color.colorButtonMaterialDark));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at four, so mTpData, and mSelectedUbs in static configuration,
        // need at least four entries for binding to index them.
        return 4;
    }

    @Override
    public long getItemId(int position) {
        // The id is the wrapper's getPosition value, not the row index.
        final long itemId = mTpData[position].getPosition();
        return itemId;
    }

    /**
     * Rebuilds labels from each parameter's toString and redraws all rows; binding then reapplies
     * them to any picker whose labels differ.
     */
    public void notifyTpParamsChanged() {
        mTpNames = new String[mTpParams.size()];
        for(int i = 0; i < mTpParams.size(); i++) {
            mTpNames[i] = mTpParams.get(i).toString();
        }

        notifyDataSetChanged();
    }

    /**
     * Sizes the picker to the label count: five names give a range of 0 to 4, and with no names a
     * single "-" entry is shown at 0.
     */
    private void setDisplayedValues(NumberPicker picker) {
        if (mTpNames.length > 0) {
            // A shrinking range lowers the max first, so the value is clamped before the shorter
            // labels are indexed.
            if (mTpNames.length - 1 < picker.getMaxValue()) {
                picker.setMaxValue(mTpNames.length - 1);
                picker.setDisplayedValues(mTpNames);
            } else {
                // When the range grows or stays the same, labels are set first, so the raised max
                // already has a label for each index.
                picker.setDisplayedValues(mTpNames);
                picker.setMaxValue(mTpNames.length - 1);
            }
        } else {
            picker.setMaxValue(0);
            picker.setDisplayedValues(new String[]{"-"});
        }
    }

    /**
     * The tuner indexes rows, and out-of-range tuners are ignored. Data without a non-empty
     * timestamp counts as no reading and clears the row. Nothing is redrawn here, so callers must
     * notify afterwards.
     */
    public void updateSignalData(int tuner, TransponderData msgData) {
        if (tuner >= 0 && tuner < mTpData.length) {
            if (msgData != null && msgData.getTimestamp() != null && msgData.getTimestamp().length() > 0) {
                mTpData[tuner].setSignalStrength(new TpListTpWrapper.SignalStrength(msgData));
                mTpData[tuner].setSignalQuality(new TpListTpWrapper.SignalQuality(msgData));
                mTpData[tuner].setLockStatus(msgData.getLock() ? TpListTpWrapper.LockStatus.LOCKED : TpListTpWrapper.LockStatus.UNLOCKED);
            } else {
                resetSignalData(tuner);
            }
        }
    }

    /**
     * Readings are rebuilt from a fresh TransponderData(0) and the lock status becomes unknown;
     * like the other update methods, this does not redraw.
     */
    public void resetSignalData(int tuner) {
        if (tuner >= 0 && tuner < mTpData.length) {
            mTpData[tuner].setSignalQuality(new TpListTpWrapper.SignalQuality(new TransponderData(0)));
            mTpData[tuner].setSignalStrength(new TpListTpWrapper.SignalStrength(new TransponderData(0)));
            mTpData[tuner].setLockStatus(TpListTpWrapper.LockStatus.UNKNOWN);
        }
    }

    /**
     * Sets the stored picker index for a row; the wheel moves on the next bind unless that row is
     * scrolling.
     */
    public void updateTpPosition(int tuner, int tp) {
        if (tuner >= 0 && tuner < mTpData.length) {
            mTpData[tuner].setTpPosition(tp);
        }
    }

    /**
     * Holds the animation of each attached TpListViewHolder; only children currently attached to
     * the list are visited.
     */
    public void releaseViewHolder(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof TpListViewHolder) {
                ((TpListViewHolder) list.getChildViewHolder(list.getChildAt(i))).releaseAnim();
            }
        }
    }

    /**
     * Reloads the signal configuration from preferences and redraws every row, so thresholds and
     * sources apply at once.
     */
    public void updateSignalConfiguration() {
        mSignalConfig = SignalConfiguration.fromPref(mPrefsManager);
        notifyDataSetChanged();
    }

    public interface OnListInteractionListener {

        void onTransponderChanged(int position, int tp);

        void onTransponderSelected(int tuner, int tpPosition);

        void onTransponderUnselected(int tuner);

        void onTransponderClicked(int tuner);

        void onTransponderUbChanged(int tuner, int ub);
    }
}
