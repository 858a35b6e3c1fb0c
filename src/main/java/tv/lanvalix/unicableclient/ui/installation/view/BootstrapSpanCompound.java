package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.widget.TextView;

import tv.lanvalix.unicableclient.R;

/**
 * Row of Bootstrap radio buttons for selection of the spectrum span in MHz. The last button holds
 * the maximum span, which is wider for wideband LNBs.
 */
public class BootstrapSpanCompound extends BootstrapSelectionGroup {

    private static final int MAX_SPAN = 1200;
    private static final int MAX_SPAN_WIDEBAND = 2050;

    /**
     * Maps button view id to span value; the last button's span depends on setMaxSpan.
     */
    private static final SparseIntArray mButtonSpanLookup = new SparseIntArray(5);
    private OnSpanCompoundButtonListener mListener;
    private int mMaxSpan = MAX_SPAN;

    static {
        mButtonSpanLookup.append(R.id.span_btn_1, 50);
        mButtonSpanLookup.append(R.id.span_btn_2, 100);
        mButtonSpanLookup.append(R.id.span_btn_3, 200);
        mButtonSpanLookup.append(R.id.span_btn_4, 500);
        mButtonSpanLookup.append(R.id.span_btn_5, MAX_SPAN);
    }

    public BootstrapSpanCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BootstrapSpanCompound(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the buttons into this view; the group collects them in onFinishInflate.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.bootstrap_span_compound, this);
        setCallback(new IGroupButtonCallback() {
            @Override
            public void onGroupButtonSelected(int id) {
                if (mListener != null) {
                    mListener.onSpanSelectedNotif(getSpanForButton(id));
                }
            }
        });
    }

    private int getSpanForButton(int id) {
        return id == R.id.span_btn_5 ? mMaxSpan : mButtonSpanLookup.get(id);
    }

    /**
     * Sets the span of the last button: 2050 MHz for wideband LNBs, else 1200 MHz.
     */
    public void setMaxSpan(boolean isWideband) {
        mMaxSpan = isWideband ? MAX_SPAN_WIDEBAND : MAX_SPAN;
        ((TextView) findViewById(R.id.span_btn_5)).setText(String.valueOf(mMaxSpan));
    }

    /**
     * Checks the button of the given span, which notifies a registered listener. An unknown span
     * leaves every button unchecked.
     */
    public void setSpan(int span) {
        uncheckAll();
        for (int i = 0; i < mButtonSpanLookup.size(); i++) {
            if (getSpanForButton(mButtonSpanLookup.keyAt(i)) == span) {
                setItemChecked(mButtonSpanLookup.keyAt(i));
            }
        }
    }

    public void registerSpanListener(OnSpanCompoundButtonListener l) {
        mListener = l;
    }

    public void unregisterSpanListener() {
        mListener = null;
    }

    public interface OnSpanCompoundButtonListener {

        void onSpanSelectedNotif(int span);
    }
}
