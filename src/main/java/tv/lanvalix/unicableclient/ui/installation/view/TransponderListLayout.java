/*
 * Builds one transponder row from an inflated layout and exposes its child views through getters
 * so outside code can fill them. Signal readings come in through updateSignalValues, which hands
 * each data snapshot and the current SignalConfiguration to the two SignalBar children. The same
 * configuration also sets the quality label, so setSignalConfiguration has to be called before
 * updateSignalValues or updateQualitySource. selectTransponder only records a target position, and
 * a nested task can step a platform NumberPicker one value at a time.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListTpWrapper;

public class TransponderListLayout extends LinearLayout {

    TextView tpNumTextView;
    LinearLayout ubLayout;
    TextView tpSmallNumText;
    NumberPicker ubPicker;
    NumberPicker tpList;
    SignalBar sigStrengthBar;
    SignalBar sigQualityBar;
    ImageView mLoadingIcon;
    TextView satNameText;
    TextView sigQualityTextView;
    View mLockSquare;
    private ResourceHelper mResHelper;
    /**
     * -1 means no target has been recorded yet.
     */
    private int mTargetPosition = -1;
    private SignalConfiguration mSignalCfg;

    public TransponderListLayout(Context context) {
        super(context);
        init();
        loadViews();
    }

    public TransponderListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransponderListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TransponderListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public TextView getTpNumTextView() {
        return tpNumTextView;
    }

    public TextView getTpSmallNumText() {
        return tpSmallNumText;
    }

    public NumberPicker getUbPicker() {
        return ubPicker;
    }

    public NumberPicker getTpList() {
        return tpList;
    }

    public int getTargetPosition() {
        return mTargetPosition;
    }

    public void setTargetPosition(int targetPosition) {
        this.mTargetPosition = targetPosition;
    }

    public TextView getSatNameText() {
        return satNameText;
    }

    public View getLockSquare() {
        return mLockSquare;
    }

    public ImageView getLoadingIcon() {
        return mLoadingIcon;
    }

    public void setSignalConfiguration(SignalConfiguration config) {
        mSignalCfg = config;

        // Refreshes the label immediately, so it matches the configuration that was just set.
        updateQualitySource();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadViews();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates the list item layout into this view. Child views are looked up in
        // onFinishInflate, or by the context-only constructor when created in code.
        inflater.inflate(R.layout.transponder_signal_list_item, this);

        mResHelper = new ResourceHelper(getContext());
    }

    private void loadViews() {
        tpNumTextView = (TextView) findViewById(R.id.transponder_num);
        ubLayout = (LinearLayout) findViewById(R.id.transponder_static_container);
        tpSmallNumText = (TextView) findViewById(R.id.transponder_small_num);
        ubPicker = (NumberPicker) findViewById(R.id.transponder_ub_num);
        tpList = (NumberPicker) findViewById(R.id.transponder_list);
        // With wrapping off, the list stops at its first and last values instead of cycling.
        tpList.setWrapSelectorWheel(false);
        sigStrengthBar = (SignalBar) findViewById(R.id.transponder_signal_strength);
        sigQualityBar = (SignalBar) findViewById(R.id.transponder_signal_quality);
        mLockSquare = findViewById(R.id.transponder_lock_status);
        mLoadingIcon = (ImageView) findViewById(R.id.transponder_loading_icon);
        satNameText = (TextView) findViewById(R.id.transponder_sat_name);
        sigQualityTextView = (TextView) findViewById(R.id.quality_lab);

        // 0 = signal strength, 1 = signal quality
        sigStrengthBar.setType(0);
        sigQualityBar.setType(1);
    }

    public void updateSignalValues(final TpListTpWrapper data) {
        sigStrengthBar.updateSignalValues(data, mSignalCfg);
        sigQualityBar.updateSignalValues(data, mSignalCfg);
    }

    public void updateQualitySource() {
        // Requires mSignalCfg to be set. SNR and LKM get their own labels, and any other source
        // falls through to the MER label; with SNR the text is the quality string followed by the
        // SNR label in parentheses.
        switch (mSignalCfg.getQualitySource()) {
            case SNR:
                sigQualityTextView.setText(String.format(Locale.getDefault(), "%s (%s)",
                        getResources().getString(R.string.quality),
                        getResources().getString(R.string.snr_label)));
                break;
            case LKM:
                sigQualityTextView.setText(String.format(Locale.getDefault(), "%s (%s)",
                        getResources().getString(R.string.quality),
                        getResources().getString(R.string.lkm_label)));
                break;
            default:
                sigQualityTextView.setText(String.format(Locale.getDefault(), "%s (%s)",
                        getResources().getString(R.string.quality),
                        getResources().getString(R.string.mer_label)));
                break;
        }
    }

    public void selectTransponder(int position) {
        // Compares against the picker's current value. An equal position leaves the stored target
        // unchanged, and any other position is stored for later reading through getTargetPosition.
        // The picker itself is not moved here.
        int offset = position - tpList.getValue();
        if (offset != 0) {
            mTargetPosition = position;
        }
    }

    public void revealSatNameText() {
        satNameText.setVisibility(VISIBLE);
    }

    public void hideLockIndicator() {
        // GONE hides both indicators and also frees their layout space.
        mLockSquare.setVisibility(View.GONE);
        mLoadingIcon.setVisibility(View.GONE);
    }

    public void setStaticConfig(boolean isStatic) {
        // This is the same view as ubLayout. The two modes show either the number text or this
        // container, never both.
        View staticBody = findViewById(R.id.transponder_static_container);
        if (isStatic) {
            tpNumTextView.setVisibility(View.GONE);
            staticBody.setVisibility(View.VISIBLE);
        } else {
            tpNumTextView.setVisibility(View.VISIBLE);
            staticBody.setVisibility(View.GONE);
        }
    }

    /**
     * Moves a platform NumberPicker by a given number of single steps, one step per Handler post,
     * so the picker can redraw between steps. The sign of the count sets the direction: -3 becomes
     * three decrement steps.
     */
    private static class PickerIncreaseValueTask implements Runnable {
        /**
         * Held weakly, so a pending task does not keep a detached picker alive; once the picker is
         * collected, the task stops reposting.
         */
        private final WeakReference<android.widget.NumberPicker> pickerRef;

        /**
         * Bound to the Looper of the thread that constructs the task, which must have one; every
         * step runs on that thread.
         */
        private final Handler handler = new Handler();
        private final int incrementValue;
        private final boolean increment;

        private int counter = 0;

        PickerIncreaseValueTask(android.widget.NumberPicker picker, int incrementValue) {
            pickerRef = new WeakReference<android.widget.NumberPicker>(picker);

            if (incrementValue < 0) {
                increment = false;
                this.incrementValue = -incrementValue;
            } else {
                increment = true;
                this.incrementValue = incrementValue;
            }
        }

        @Override
        public void run() {
            if (pickerRef.get() != null) {
                changeValueByOne(pickerRef.get(), increment);
            }
            // Each run takes its step before counting, so a count of 3 gives runs ending at
            // counter 1, 2 and 3, and the third run does not repost.
            counter++;
            if (counter < incrementValue) {
                if (pickerRef.get() != null) {
                    handler.post(this);
                }
            }
        }

        public void start() {
            handler.post(this);
        }

        private void changeValueByOne(android.widget.NumberPicker picker, boolean increment) {
            try {
                // Calls the picker's own non-public changeValueByOne(boolean) through reflection.
                // If the method is missing or the call fails, the stack trace is printed and that
                // step is skipped.
                Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(picker, increment);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
