/*
 * Turns five buttons into a single-choice row and maps the chosen button to a span value through a
 * static table of view ids and spans. Once the layout is inflated, each button gets a click
 * handler. The handler tells the registered listener the new span and then moves the pressed
 * state, which serves as the selection marker, to the clicked button. The selected index is kept
 * across configuration changes through SavedState. onStart must be called to show the initial
 * pressed state.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tv.lanvalix.unicableclient.R;

/**
 * Horizontal list of button views for selection of the U/B Span
 */
public class SpanCompoundButton extends LinearLayout {

    private static final int BUTTONS_NUM = 5;
    /**
     * Uses the same order as mButtonSpanLookup, so index i here, in mSelectedIndex and in the
     * lookup all refer to the same button.
     */
    private Button[] mButtonsArray = new Button[BUTTONS_NUM];
    /**
     * SparseIntArray keeps its keys sorted in ascending order, so keyAt and valueAt index by
     * ascending view id, not by the order of the append calls below. The span at any index is
     * always the one paired with that button's id.
     */
    private static final SparseIntArray mButtonSpanLookup = new SparseIntArray(BUTTONS_NUM);
    private OnSpanCompoundButtonListener mListener;
    /**
     * Index into mButtonsArray and the lookup; 2 makes the third entry in key order the default.
     */
    private int mSelectedIndex = 2;

    static {
        mButtonSpanLookup.append(R.id.span_btn_1, 50);
        mButtonSpanLookup.append(R.id.span_btn_2, 100);
        mButtonSpanLookup.append(R.id.span_btn_3, 200);
        mButtonSpanLookup.append(R.id.span_btn_4, 500);
        mButtonSpanLookup.append(R.id.span_btn_5, 1200);
    }

    public SpanCompoundButton(Context context) {
        super(context);
        init();
        loadViews();
    }

    public SpanCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpanCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpanCompoundButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the button row into this view. The buttons are looked up later, in onFinishInflate,
     * or by the context-only constructor.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.span_compound_button, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadViews();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.position = mSelectedIndex;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        mSelectedIndex = ss.position;

        // Reapplies the pressed marker directly, since restoring the index alone does not change
        // how any button looks.
        mButtonsArray[mSelectedIndex].setPressed(true);
    }

    private void loadViews() {
        for (int i = 0; i < BUTTONS_NUM; i++) {
            mButtonsArray[i] = (Button) findViewById(mButtonSpanLookup.keyAt(i));
            final int span = mButtonSpanLookup.valueAt(i);
            final int index = i;
            mButtonsArray[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the button that is already selected does nothing, so the listener
                    // fires only when the selection changes.
                    if (index != mSelectedIndex) {
                        if (mListener != null) {
                            mListener.onSpanSelectedNotif(span);
                        }
                        // The pressed swap and the index update are posted, so they run after the
                        // button's own click handling has finished. Until the posted code runs,
                        // mSelectedIndex still holds the old index and getSpan returns the old
                        // span.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mButtonsArray[mSelectedIndex].setPressed(false);
                                mButtonsArray[index].setPressed(true);
                                mSelectedIndex = index;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Must be called by the owner once the buttons exist. No pressed state is set at construction,
     * so without this call no button shows as selected.
     */
    public void onStart() {
        mButtonsArray[mSelectedIndex].setPressed(true);
    }

    public void registerSpanListener(OnSpanCompoundButtonListener l) {
        mListener = l;
    }

    /**
     * Returns the span paired with the selected index; the default index 2 returns the third value
     * in ascending-id order.
     */
    public int getSpan() {
        return mButtonSpanLookup.valueAt(mSelectedIndex);
    }

    /**
     * Parcelable holder that stores the selected index on top of the LinearLayout's own saved
     * state.
     */
    static class SavedState extends BaseSavedState {
        int position;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            // Reads in the same order that writeToParcel writes: the super state first, then the
            // index.
            position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
        }

        /**
         * Required by Parcelable so the framework can rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Receives one of the five span values from the lookup each time a different button is
     * clicked.
     */
    public interface OnSpanCompoundButtonListener {

        void onSpanSelectedNotif(int span);
    }
}
