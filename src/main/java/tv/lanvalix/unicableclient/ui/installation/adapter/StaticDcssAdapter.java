/*
 * Binds one list row per adapter position, each with an editable UB frequency and, in expandable
 * mode, a collapsible section holding a transponder frequency, polarization and satellite pickers,
 * and a bandwidth field. Every edit is written into the shared StaticTpModel array at the row's
 * position and passed on through IStaticDcssCallbacks. A per-position ViewState, kept apart from
 * the recycled views, remembers whether a row is expanded and which of its fields last had focus,
 * and getView restores both when a view is rebound. The ListView's height is set by a posted task
 * from the row count plus the extra height of expanded rows, and that task then moves focus to a
 * given view.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.ui.installation.SignalSettingsFragment;

public class StaticDcssAdapter extends ArrayAdapter<Integer> {

    /**
     * Pixels added to the list height by expanded rows: each expand adds expandableHeight and each
     * collapse subtracts it. The compound assignment narrows the float to int, so at density 2.0
     * two expanded rows give 2 × 192 = 384.
     */
    private int mListExtraSizeBalance = 0;
    /**
     * Position of the row whose bandwidth field last gained focus, or -1. The UB frequency focus
     * listener reads it to expand the next row automatically when focus moves on from that
     * bandwidth field.
     */
    private int lastUbBwPosition = -1;
    /**
     * Makes the first created view trigger the initial height sizing, and only that view.
     */
    private boolean mInit = false;
    private boolean mIsExpandable;
    /**
     * Keyed by adapter position rather than by view, so expansion and focus state outlive view
     * recycling.
     */
    private final SparseArray<ViewState> mViewsStates;
    /**
     * 96dp converted to pixels for the current display.
     */
    private final float expandableHeight;
    /**
     * Indexed by adapter position. The array reference from the constructor is stored, so writes
     * here reach the caller's array.
     */
    private SignalSettingsFragment.StaticTpModel[] mStaticTpModel;
    private Handler mHandler;
    /**
     * Last height task posted, kept so a newer request can cancel it.
     */
    private SetListViewHeightTask mSetListViewHeight;
    private IStaticDcssCallbacks mCallbacks;

    /**
     * Cached child views plus the watchers attached to them, kept so the watchers can be detached
     * before rebinding. position is the row currently bound. The transponder and bandwidth members
     * stay null unless the adapter is expandable.
     */
    class ViewHolder {
        int position;
        TextView ubNumText;
        EditText ubFreqEdit;
        TextWatcher ubWatcher;
        RelativeLayout ubTpHeader;
        TextView ubTpName;
        ConstraintLayout ubTpContent;
        EditText ubTpFreqEdit;
        NumberPicker ubTpPolPicker;
        NumberPicker ubTpSatPicker;
        TextWatcher ubTpWatcher;
        EditText ubBwEdit;
        TextWatcher ubBwWatcher;
        Drawable arrowUpBg;
        Drawable arrowDownBg;
    }

    /**
     * Each focus field holds the row position while that field is the row's last focused one, and
     * -1 otherwise. The focus listeners set one of them and reset the other two.
     */
    class ViewState {
        int lastUbFreqFocus = -1;
        int lastUbTpFreqFocus = -1;
        int lastUbBwFocus = -1;
        boolean expanded = false;
    }

    /**
     * Sizes the ListView to fit every row plus extraHeight, then focuses focusView. Weak
     * references keep a pending task from holding on to views. The removed flag makes a superseded
     * task do nothing even if it still runs.
     */
    public static class SetListViewHeightTask implements Runnable {
        WeakReference<ListView> listView;
        int extraHeight;
        WeakReference<View> focusView;
        boolean removed = false;

        public SetListViewHeightTask(ListView listView, int extraHeight, View focusView) {
            this.listView = new WeakReference<ListView>(listView);
            this.extraHeight = extraHeight;
            this.focusView = new WeakReference<View>(focusView);
        }

        @Override
        public void run() {
            ListView wvList = listView.get();
            if (!removed && wvList != null) {
                ViewGroup.LayoutParams lp = wvList.getLayoutParams();
                int count = wvList.getAdapter().getCount();
                // Example: a 60px item height, 4 rows, a 2px divider and 192 extra give 240 + 6 +
                // 192 = 438. The int cast applies to the dimension before it is multiplied by
                // count.
                lp.height = 0;
                if (count > 0)
                    lp.height += (int) wvList.getContext().getResources().getDimension(R.dimen.static_list_item_height) * count +
                            (wvList.getDividerHeight() * (count - 1));
                lp.height += extraHeight;

                wvList.setLayoutParams(lp);
                // Posted so focus is requested after the new layout params take effect. selectAll
                // is posted again so the selection follows the focus change.
                wvList.post(() -> {
                    View focus = focusView.get();
                    if (focus != null) {
                        focus.requestFocus();
                        if (focus instanceof EditText) {
                            ((EditText) focus).post(((EditText) focus)::selectAll);
                        }
                    }
                });
            }
        }
    }

    public StaticDcssAdapter(Context context, int resource, int textViewResourceId, ArrayList<Integer> items, boolean isExpandable,
                             IStaticDcssCallbacks callbacks, SignalSettingsFragment.StaticTpModel[] tpModels) {
        super(context, resource, textViewResourceId, items);
        mIsExpandable = isExpandable;
        // 96dp in pixels, the height one expanded section adds to the list.
        expandableHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics());
        mStaticTpModel = tpModels;
        mHandler = new Handler();
        mCallbacks = callbacks;
        mViewsStates = new SparseArray<>();
    }

    /**
     * New views are built once: the holder is created, listeners are wired and fields are filled
     * from the model. Recycled views have their watchers detached, are rebound when their position
     * changed, are refilled from the model, and then get their watchers reattached.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = super.getView(position, convertView, parent);
            viewHolder = new ViewHolder();

            // Starts a fresh state for this position.
            mViewsStates.append(position, new ViewState());
            viewHolder.position = position;
            viewHolder.ubNumText = convertView.findViewById(R.id.static_ub_num);

            viewHolder.ubFreqEdit = convertView.findViewById(R.id.static_ub_freq);
            viewHolder.ubWatcher = createUbFreqTW(position);
            viewHolder.ubFreqEdit.addTextChangedListener(viewHolder.ubWatcher);
            // The cast assumes the adapter's parent is a ListView. The focus listener needs it to
            // resize and scroll the list.
            viewHolder.ubFreqEdit.setOnFocusChangeListener(createUbFocusChangeLsnr(viewHolder, (ListView) parent));
            // UB frequency is limited to 4 characters.
            viewHolder.ubFreqEdit.setFilters(new InputFilter[]{createInputFilter(4)});
            viewHolder.ubNumText.setText(String.format("UB%d", position + 1));
            if (mIsExpandable) {
                viewHolder.ubTpHeader = convertView.findViewById(R.id.static_ub_tp_header);
                viewHolder.ubTpName = convertView.findViewById(R.id.static_ub_tp_name);

                viewHolder.ubTpContent = convertView.findViewById(R.id.static_ub_tp_content);
                // Arrow backgrounds come from theme attributes. A missing attribute yields -1 and
                // so a null drawable.
                TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.itemBackgroundArrowUpTransparent, R.attr.itemBackgroundArrowDownTransparent});
                int bgUp = a.getResourceId(a.getIndex(0), -1);
                int bgDown = a.getResourceId(a.getIndex(1), -1);
                a.recycle();
                viewHolder.arrowUpBg = (bgUp != -1) ? ContextCompat.getDrawable(getContext(), bgUp) : null;
                viewHolder.arrowDownBg = (bgDown != -1) ? ContextCompat.getDrawable(getContext(), bgDown) : null;

                viewHolder.ubTpFreqEdit = convertView.findViewById(R.id.static_ub_tp_freq);
                viewHolder.ubTpPolPicker = convertView.findViewById(R.id.static_ub_tp_pol);
                viewHolder.ubTpSatPicker = convertView.findViewById(R.id.static_ub_tp_sat);
                viewHolder.ubTpHeader.setOnClickListener(createUbHeaderLsnr(viewHolder, (ListView) parent));

                viewHolder.ubBwEdit = convertView.findViewById(R.id.static_ub_bw);
                // Rows start collapsed, with only the header showing.
                viewHolder.ubTpContent.setVisibility(View.GONE);
                viewHolder.ubTpHeader.setVisibility(View.VISIBLE);

                // The pickers' minimum stays at its default of 0, so polarization spans 0..1,
                // shown as V and H, and satellite spans 0..3, labelled from the model's
                // satPositions.
                viewHolder.ubTpPolPicker.setMaxValue(1);
                viewHolder.ubTpPolPicker.setWrapSelectorWheel(false);
                viewHolder.ubTpPolPicker.setDisplayedValues(new String[]{"V", "H"});
                viewHolder.ubTpSatPicker.setMaxValue(3);
                viewHolder.ubTpSatPicker.setWrapSelectorWheel(false);

                // The first row's frequency field takes the initial focus.
                if (position == 0)
                    viewHolder.ubFreqEdit.requestFocus();

                // The model may be shorter than the item list or hold nulls. Such rows keep the
                // layout's default contents.
                if (position < mStaticTpModel.length && mStaticTpModel[position] != null) {
                    viewHolder.ubTpSatPicker.setDisplayedValues(mStaticTpModel[position].satPositions);
                    viewHolder.ubTpName.setText(mStaticTpModel[position].getSelectedTpString());
                    // With no default assignment, the frequency shows 0 and the pickers keep their
                    // current values.
                    if (mStaticTpModel[position].defaultTpAssignment != null) {
                        viewHolder.ubTpFreqEdit.setText(String.valueOf(mStaticTpModel[position].defaultTpAssignment.getFreq()));
                        viewHolder.ubTpPolPicker.setValue(mStaticTpModel[position].defaultTpAssignment.getPol().getValue());
                        viewHolder.ubTpSatPicker.setValue(mStaticTpModel[position].defaultTpAssignment.getPos().getValue());
                    } else
                        viewHolder.ubTpFreqEdit.setText("0");

                    viewHolder.ubBwEdit.setText(String.valueOf(mStaticTpModel[position].selectedBw));
                }

                // IME Next from the UB frequency jumps into the transponder frequency only when
                // the row is expanded. Returning false otherwise leaves the default focus
                // navigation in place. The state is looked up from viewHolder.position at call
                // time, so it follows rebinding.
                viewHolder.ubFreqEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                    ViewState state = mViewsStates.get(viewHolder.position);
                    if (actionId == EditorInfo.IME_ACTION_NEXT && state != null && state.expanded) {
                        viewHolder.ubTpFreqEdit.requestFocus();
                        viewHolder.ubTpFreqEdit.post(viewHolder.ubTpFreqEdit::selectAll);
                        return true;
                    }
                    return false;
                });

                // Watchers are attached after the setText calls above, so filling the fields does
                // not write back into the model.
                viewHolder.ubTpWatcher = createUbTpFreqTW(viewHolder);
                viewHolder.ubTpFreqEdit.addTextChangedListener(viewHolder.ubTpWatcher);
                viewHolder.ubTpFreqEdit.setOnFocusChangeListener(createUbTpFocusChangeLsnr(viewHolder));
                viewHolder.ubTpFreqEdit.setFilters(new InputFilter[]{createInputFilter(5)});
                // IME Next from the transponder frequency moves to the bandwidth field and selects
                // its text.
                viewHolder.ubTpFreqEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        viewHolder.ubBwEdit.requestFocus();
                        viewHolder.ubBwEdit.post(viewHolder.ubBwEdit::selectAll);
                        return true;
                    }

                    return false;
                });

                // Each call creates its own listener, which captures the row position at creation.
                viewHolder.ubTpPolPicker.setOnValueChangedListener(createUbTpPickerLsnr(viewHolder));
                viewHolder.ubTpSatPicker.setOnValueChangedListener(createUbTpPickerLsnr(viewHolder));

                viewHolder.ubBwWatcher = createUbBwTW(viewHolder);
                viewHolder.ubBwEdit.addTextChangedListener(viewHolder.ubBwWatcher);
                viewHolder.ubBwEdit.setOnFocusChangeListener(createUbBwFocusChangeLsnr(viewHolder));
                // Bandwidth is limited to 2 characters.
                viewHolder.ubBwEdit.setFilters(new InputFilter[]{createInputFilter(2)});
            }

            // Sizes the list once the first view exists and focuses that view's frequency field.
            if (!mInit) {
                updateListHeight(((ListView) parent), viewHolder.ubFreqEdit);
                mInit = true;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // Watchers are detached so the setText calls below do not fire them and write model
            // values back.
            viewHolder.ubFreqEdit.removeTextChangedListener(viewHolder.ubWatcher);
            if (mIsExpandable) {
                viewHolder.ubTpFreqEdit.removeTextChangedListener(viewHolder.ubTpWatcher);
                viewHolder.ubBwEdit.removeTextChangedListener(viewHolder.ubBwWatcher);
            }

            // Listeners are rebuilt only when the view moves to another position. The UB frequency
            // watcher and the picker listeners capture the position when created.
            if (viewHolder.position != position) {
                viewHolder.ubWatcher = createUbFreqTW(position);
                viewHolder.ubFreqEdit.setOnFocusChangeListener(createUbFocusChangeLsnr(viewHolder, (ListView) parent));
                viewHolder.position = position;
                // Positions seen for the first time get their state here.
                ViewState state = mViewsStates.get(position);
                if (state == null) {
                    state = new ViewState();
                    mViewsStates.append(position, state);
                }
                if (mIsExpandable) {

                    // Restores expansion. toggleExpandableMenu also changes mListExtraSizeBalance
                    // but posts no height update.
                    if (state.expanded && viewHolder.ubTpContent.getVisibility() != View.VISIBLE)
                        toggleExpandableMenu(true, viewHolder);
                    // Focus restores are posted so they run after this bind completes.
                    if (state.lastUbFreqFocus != -1) {
                        viewHolder.ubFreqEdit.post(viewHolder.ubFreqEdit::requestFocus);
                        viewHolder.ubFreqEdit.post(viewHolder.ubFreqEdit::selectAll);
                    }

                    if (state.lastUbTpFreqFocus != -1) {
                        viewHolder.ubTpFreqEdit.post(viewHolder.ubTpFreqEdit::requestFocus);
                        viewHolder.ubTpFreqEdit.post(viewHolder.ubTpFreqEdit::selectAll);
                    }
                    if (state.lastUbBwFocus != -1) {
                        viewHolder.ubBwEdit.post(viewHolder.ubBwEdit::requestFocus);
                        viewHolder.ubBwEdit.post(viewHolder.ubBwEdit::selectAll);
                    }

                    if (!state.expanded && viewHolder.ubTpContent.getVisibility() == View.VISIBLE)
                        toggleExpandableMenu(false, viewHolder);

                    // These clears are posted after the restores above, so fields not remembered
                    // as focused lose focus while the remembered one keeps it.
                    if (state.lastUbFreqFocus == -1)
                        viewHolder.ubFreqEdit.post(viewHolder.ubFreqEdit::clearFocus);
                    if (state.lastUbTpFreqFocus == -1)
                        viewHolder.ubTpFreqEdit.post(viewHolder.ubTpFreqEdit::clearFocus);
                    if (state.lastUbBwFocus == -1)
                        viewHolder.ubBwEdit.post(viewHolder.ubBwEdit::clearFocus);

                    // Listeners are recreated so they read and write this row's state and model
                    // entry.
                    viewHolder.ubTpHeader.setOnClickListener(createUbHeaderLsnr(viewHolder, (ListView) parent));
                    viewHolder.ubTpWatcher = createUbTpFreqTW(viewHolder);
                    viewHolder.ubTpFreqEdit.setOnFocusChangeListener(createUbTpFocusChangeLsnr(viewHolder));
                    viewHolder.ubTpPolPicker.setOnValueChangedListener(createUbTpPickerLsnr(viewHolder));

                    viewHolder.ubTpSatPicker.setOnValueChangedListener(createUbTpPickerLsnr(viewHolder));
                    viewHolder.ubBwWatcher = createUbBwTW(viewHolder);
                    viewHolder.ubBwEdit.setOnFocusChangeListener(createUbBwFocusChangeLsnr(viewHolder));
                }
                viewHolder.ubNumText.setText(String.format("UB%d", position + 1));
            }
            // The UB frequency is always refilled from the model, on both fresh and reused
            // positions.
            viewHolder.ubFreqEdit.setText(String.valueOf(mStaticTpModel[position].ubFreq));
            if (mIsExpandable && position < mStaticTpModel.length && mStaticTpModel[position] != null) {
                viewHolder.ubTpName.setText(mStaticTpModel[position].getSelectedTpString());
                if (mStaticTpModel[position].defaultTpAssignment != null) {
                    viewHolder.ubTpFreqEdit.setText(String.valueOf(mStaticTpModel[position].defaultTpAssignment.getFreq()));
                    viewHolder.ubTpPolPicker.setValue(mStaticTpModel[position].defaultTpAssignment.getPol().getValue());
                    viewHolder.ubTpSatPicker.setValue(mStaticTpModel[position].defaultTpAssignment.getPos().getValue());
                } else
                    viewHolder.ubTpFreqEdit.setText("0");
                viewHolder.ubBwEdit.setText(String.valueOf(mStaticTpModel[position].selectedBw));
            }
            // Watchers are reattached only after every field holds the model's values.
            viewHolder.ubFreqEdit.addTextChangedListener(viewHolder.ubWatcher);
            if (mIsExpandable) {
                viewHolder.ubTpFreqEdit.addTextChangedListener(viewHolder.ubTpWatcher);
                viewHolder.ubBwEdit.addTextChangedListener(viewHolder.ubBwWatcher);
            }
        }

        return convertView;
    }

    /**
     * Cancels any pending height task and posts a new one with the current balance. Several calls
     * before the handler runs therefore end in one resize with the latest balance.
     */
    void updateListHeight(ListView listView, View focusedView) {
        if (mSetListViewHeight != null) {
            mHandler.removeCallbacks(mSetListViewHeight);
            mSetListViewHeight.removed = true;
        }
        mSetListViewHeight = new SetListViewHeightTask(listView, mListExtraSizeBalance, focusedView);
        mHandler.post(mSetListViewHeight);
    }

    /**
     * Changes only the background, visibility, the balance and the state; callers decide whether
     * to post a height update. Expects a ViewState to exist for viewHolder.position.
     */
    void toggleExpandableMenu(boolean expand, ViewHolder viewHolder) {
        ViewState state = mViewsStates.get(viewHolder.position);
        viewHolder.ubTpHeader.setBackground(expand ? viewHolder.arrowUpBg : viewHolder.arrowDownBg);
        mListExtraSizeBalance += expand ? expandableHeight : -expandableHeight;
        viewHolder.ubTpContent.setVisibility(expand ? View.VISIBLE : View.GONE);
        state.expanded = expand;
    }

    /**
     * Toggles the section from its current visibility. On expand it refocuses the callback's
     * focused view after resizing; on collapse it passes null, so no view is refocused.
     */
    View.OnClickListener createUbHeaderLsnr(ViewHolder viewHolder, ListView listView) {
        return (View v) -> {
            boolean collapse = viewHolder.ubTpContent.getVisibility() == View.VISIBLE;
            toggleExpandableMenu(!collapse, viewHolder);
            updateListHeight(listView,
                    (mCallbacks != null && !collapse) ?
                            mCallbacks.getFocusedView() : null);
        };
    }

    /**
     * Captures position at creation, which is why getView makes a new watcher when a view changes
     * position.
     */
    TextWatcher createUbFreqTW(int position) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    int freq = 0;
                    // Empty text stores 0. Text that fails to parse leaves the model and the
                    // callback untouched.
                    if (!text.isEmpty())
                        freq = Integer.parseInt(text);
                    if (position < mStaticTpModel.length && mStaticTpModel[position] != null) {
                        mStaticTpModel[position].ubFreq = freq;
                        if (mCallbacks != null)
                            mCallbacks.updateUbFreqForPos(position, mStaticTpModel[position].ubFreq);

                    }
                } catch (NumberFormatException e) {
                    // Nothing to do here
                }
            }
        };
    }

    /**
     * Reads viewHolder.position on each change, then builds a new StaticTp from the typed
     * frequency and both pickers' current values. It replaces the model's defaultTpAssignment and
     * refreshes the header text.
     */
    TextWatcher createUbTpFreqTW(ViewHolder viewHolder) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    int tpFreq = 0;
                    int position = viewHolder.position;
                    if (!text.isEmpty())
                        tpFreq = Integer.parseInt(text);
                    if (position < mStaticTpModel.length && mStaticTpModel[position] != null) {
                        StaticTp defaultTp = new StaticTp();
                        defaultTp.setFreq(tpFreq);
                        // A picker value equal to VERTICAL's value maps to VERTICAL, and any other
                        // value maps to HORIZONTAL.
                        defaultTp.setPol(viewHolder.ubTpPolPicker.getValue() == StaticTp.Transponder.Polarization.VERTICAL.getValue() ?
                                StaticTp.Transponder.Polarization.VERTICAL : StaticTp.Transponder.Polarization.HORIZONTAL);
                        // The picker index selects a satPositions label, which must match a
                        // Position constant name. valueOf throws for any other string, and only
                        // NumberFormatException is caught.
                        defaultTp.setPos(StaticTp.Transponder.Position.valueOf(mStaticTpModel[position].satPositions[viewHolder.ubTpSatPicker.getValue()]));
                        mStaticTpModel[position].defaultTpAssignment = defaultTp;
                        if (mCallbacks != null)
                            mCallbacks.updateStaticTpForPos(position, defaultTp);

                        viewHolder.ubTpName.setText(mStaticTpModel[position].getSelectedTpString());
                    }
                } catch (NumberFormatException e) {
                }
            }
        };
    }

    /**
     * Same pattern as the UB frequency watcher, but reads the position live and also refreshes the
     * header text from the model.
     */
    TextWatcher createUbBwTW(ViewHolder viewHolder) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    int bandwidth = 0;
                    int position = viewHolder.position;
                    if (!text.isEmpty())
                        bandwidth = Integer.parseInt(text);
                    if (position < mStaticTpModel.length && mStaticTpModel[position] != null) {
                        mStaticTpModel[position].selectedBw = bandwidth;
                        if (mCallbacks != null)
                            mCallbacks.updateBwForPos(position, mStaticTpModel[position].selectedBw);

                        viewHolder.ubTpName.setText(mStaticTpModel[position].getSelectedTpString());
                    }
                } catch (NumberFormatException e) {
                    // Nothing to do here
                }
            }
        };
    }

    /**
     * Position is read once here, unlike the watchers. A frequency that fails to parse leaves
     * setFreq uncalled on the new StaticTp, while polarization and position are still taken from
     * the pickers.
     */
    NumberPicker.OnValueChangeListener createUbTpPickerLsnr(ViewHolder viewHolder) {
        int position = viewHolder.position;
        return (picker, oldVal, newVal) -> {
            if (position < mStaticTpModel.length && mStaticTpModel[position] != null) {
                StaticTp defaultTp = new StaticTp();
                try {
                    defaultTp.setFreq(Integer.parseInt(viewHolder.ubTpFreqEdit.getText().toString()));
                } catch (NumberFormatException e) {
                }
                defaultTp.setPol(viewHolder.ubTpPolPicker.getValue() == StaticTp.Transponder.Polarization.VERTICAL.getValue() ?
                        StaticTp.Transponder.Polarization.VERTICAL : StaticTp.Transponder.Polarization.HORIZONTAL);
                defaultTp.setPos(StaticTp.Transponder.Position.valueOf(mStaticTpModel[position].satPositions[viewHolder.ubTpSatPicker.getValue()]));
                mStaticTpModel[position].defaultTpAssignment = defaultTp;
                if (mCallbacks != null)
                    mCallbacks.updateStaticTpForPos(position, defaultTp);

                viewHolder.ubTpName.setText(mStaticTpModel[position].getSelectedTpString());
            }
        };
    }

    /**
     * Acts only when the field gains focus and is not already this row's marked field. The marker
     * is cleared only when another field of the same row gains focus. Example: bandwidth focused
     * in row 1 sets lastUbBwPosition to 1; then row 2's frequency gains focus, 1 == 2 - 1, so row
     * 2 expands and the list resizes with this field refocused.
     */
    View.OnFocusChangeListener createUbFocusChangeLsnr(ViewHolder viewHolder, ListView listView) {
        return (View v, boolean hasFocus) -> {
            ViewState state = mViewsStates.get(viewHolder.position);
            if (hasFocus && state.lastUbFreqFocus == -1) {
                if (viewHolder.position > 0 && lastUbBwPosition == viewHolder.position - 1) {
                    if (!state.expanded)
                        toggleExpandableMenu(true, viewHolder);
                    updateListHeight(listView, v);
                    lastUbBwPosition = -1;
                }

                state.lastUbFreqFocus = viewHolder.position;
                viewHolder.ubFreqEdit.post(viewHolder.ubFreqEdit::selectAll);
                // Scrolls so the following row is visible, except on the first and last rows. With
                // 4 rows, positions 1 and 2 scroll to 2 and 3.
                if (viewHolder.position > 0 && viewHolder.position + 1 < getCount())
                    listView.post(() -> listView.smoothScrollToPosition(viewHolder.position + 1));

                state.lastUbTpFreqFocus = -1;
                state.lastUbBwFocus = -1;
            }
        };
    }

    /**
     * Marks the transponder frequency as this row's focused field and clears the other two
     * markers.
     */
    View.OnFocusChangeListener createUbTpFocusChangeLsnr(ViewHolder viewHolder) {
        return (View v, boolean hasFocus) -> {
            ViewState state = mViewsStates.get(viewHolder.position);
            if (hasFocus && state.lastUbTpFreqFocus == -1) {
                state.lastUbTpFreqFocus = viewHolder.position;
                state.lastUbFreqFocus = -1;
                state.lastUbBwFocus = -1;
            }
        };
    }

    /**
     * Also records the row in lastUbBwPosition, which the next row's frequency listener checks.
     */
    View.OnFocusChangeListener createUbBwFocusChangeLsnr(ViewHolder viewHolder) {
        return (View v, boolean hasFocus) -> {
            ViewState state = mViewsStates.get(viewHolder.position);
            if (hasFocus && state.lastUbBwFocus == -1) {
                state.lastUbBwFocus = viewHolder.position;
                lastUbBwPosition = viewHolder.position;

                state.lastUbFreqFocus = -1;
                state.lastUbTpFreqFocus = -1;
            }
        };
    }

    /**
     * Builds the text that would result from the edit. Returning null accepts the change when that
     * text fits within limit; returning "" rejects the whole insertion. Example: with limit 4 and
     * "1234", typing "5" gives "12345" and is rejected, and pasting 5 characters into an empty
     * field is rejected whole rather than truncated.
     */
    InputFilter createInputFilter(int limit) {
        return (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) -> {
            try {
                String newFreq = dest.toString().substring(0, dstart) + source.toString().substring(start, end) +
                        dest.toString().substring(dend, dest.toString().length());
                if (newFreq.length() <= limit)
                    return null;
            } catch (NumberFormatException e) {
            }

            return "";
        };
    }

    /**
     * getFocusedView supplies the view to refocus after a section expands. Each update method
     * receives the edited row's position and the value just stored in the model.
     */
    public interface IStaticDcssCallbacks {
        View getFocusedView();

        void updateUbFreqForPos(int pos, int freq);

        void updateStaticTpForPos(int pos, StaticTp tp);

        void updateBwForPos(int pos, int bandwidth);
    }
}
