/*
 * Compound bar that shows one signal reading as a colored progress bar, an absolute value and a
 * percentage. setType picks whether updateSignalValues shows strength or quality, and the default
 * type 0 means strength. On each update the configuration decides which quality metric is shown,
 * which metric drives the color, the unit of strength, and the two thresholds that split values
 * into red, amber and green. Without a lock the absolute text is replaced by a dash, while the bar
 * and the percentage are still updated.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListTpWrapper;

public class SignalBar extends RelativeLayout {

    public static final int SIGNAL_BAR_TYPE_STRENGTH = 0;
    public static final int SIGNAL_BAR_TYPE_QUALITY = 1;

    private ColorfulProgressBar mSignalProgress;
    private TextView mSignalAbsolute;
    private TextView mSignalPercent;

    private ResourceHelper mResHelper;
    /**
     * Any value other than SIGNAL_BAR_TYPE_STRENGTH is treated as quality.
     */
    private int mType;

    public SignalBar(Context context) {
        super(context);
        init();
    }

    public SignalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SignalBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setType(int type) {
        mType = type;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.signal_bar, this, true);
        mResHelper = new ResourceHelper(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // updateSignalValues writes to these three views, so they must be set here before it is
        // called.
        mSignalProgress = findViewById(R.id.signal_bar_strength);
        mSignalAbsolute = findViewById(R.id.signal_bar_strength_absolute);
        mSignalPercent = findViewById(R.id.signal_bar_strength_percent);
    }

    /**
     * Picks the metric that colors the quality bar: SNR or MER when configured, and LKM for any
     * other source. This can differ from the metric shown as text.
     */
    private float getColorQualityValue(TpListTpWrapper tpList, SignalConfiguration config) {
        switch (config.getQualityColorSource()) {
            case SNR:
                return tpList.getSignalQuality().snrDb;
            case MER:
                return tpList.getSignalQuality().merDb;
        }
        return tpList.getSignalQuality().lkmDb;
    }

    private int getColorForStrength(float absolute, SignalConfiguration config) {
        // Bounds are inclusive: with veryLowThres 40 and lowThres 50, a value of 40 gives red, 45
        // and 50 give amber, and 50.1 gives green.
        if (absolute <= config.getStrengthThreshold().veryLowThres) {
            return mResHelper.getColorForResource(R.color.lanvalixUnicableRed);
        } else {
            if (absolute <= config.getStrengthThreshold().lowThres) {
                return mResHelper.getColorForResource(R.color.lanvalixUnicableAmber);
            } else {
                return mResHelper.getColorForResource(R.color.lanvalixUnicableLightGreen);
            }
        }
    }

    private int getColorForQuality(float absolute, SignalConfiguration config) {
        if (absolute <= config.getQualityThreshold().veryLowThres) {
            return mResHelper.getColorForResource(R.color.lanvalixUnicableRed);
        } else {
            if (absolute <= config.getQualityThreshold().lowThres) {
                return mResHelper.getColorForResource(R.color.lanvalixUnicableAmber);
            } else {
                return mResHelper.getColorForResource(R.color.lanvalixUnicableLightGreen);
            }
        }
    }

    public void updateSignalValues(TpListTpWrapper tpList, SignalConfiguration config) {
        // Any lock status other than UNKNOWN counts as locked.
        boolean hasLock = tpList.getLockStatus() != TpListTpWrapper.LockStatus.UNKNOWN;
        if (mType == SIGNAL_BAR_TYPE_STRENGTH) {
            // The color always comes from the dBµV value, even when the text below shows dBm.
            mSignalProgress.setProgress(tpList.getSignalStrength().strengthPercent,
                    getColorForStrength(tpList.getSignalStrength().strengthDbuv, config));
            if (hasLock) {
                mSignalAbsolute.setText(config.getStrengthUnit() ==
                        SignalConfiguration.SignalStrengthUnit.DBUV ? String.format(Locale.getDefault(),
                        "%.1f dB\u00B5V", tpList.getSignalStrength().strengthDbuv) :
                        String.format(Locale.getDefault(),
                                "%.1f dBm", tpList.getSignalStrength().strengthDbm));
            } else {
                mSignalAbsolute.setText("-");
            }
            mSignalPercent.setText(String.format(Locale.getDefault(), "%d%%",
                    tpList.getSignalStrength().strengthPercent));
        } else {
            float quality = 0f;
            // The shown value defaults to MER, while the color source in getColorQualityValue
            // defaults to LKM.
            switch (config.getQualitySource()) {
                case SNR:
                    quality = tpList.getSignalQuality().snrDb;
                    break;
                case LKM:
                    quality = tpList.getSignalQuality().lkmDb;
                    break;
                default:
                    quality = tpList.getSignalQuality().merDb;
                    break;
            }
            mSignalProgress.setProgress(tpList.getSignalQuality().qualityPercent,
                    getColorForQuality(getColorQualityValue(tpList, config), config));
            // Numbers use the default locale, so the decimal separator follows the device setting,
            // for example 12,5 dB in a German locale.
            mSignalAbsolute.setText(hasLock ? String.format(Locale.getDefault(), "%.1f dB", quality) : "-");
            mSignalPercent.setText(String.format(Locale.getDefault(), "%d%%",
                    tpList.getSignalQuality().qualityPercent));
        }
    }
}
