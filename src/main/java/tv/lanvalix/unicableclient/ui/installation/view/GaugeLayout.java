/*
 * A compound view, inflated from a layout resource, that shows a percent gauge with text readouts
 * for a transponder in one of two modes: signal strength or signal quality. setLabel picks the
 * mode and, for quality, which measure (MER, SNR or link margin) becomes the main value.
 * setDetailLabel picks PER or BER wording, and setTpParams then fills the readouts from a
 * TransponderData according to those choices. The child lookups happen in onFinishInflate, which
 * Android calls only when the view is itself inflated from XML.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.TransponderData;

public class GaugeLayout extends RelativeLayout {
    private TextView mPercentText;
    private TextView mLabelText;
    private SquareGaugeMeter mGauge;
    private TextView mMainValueText;
    private TextView mDetailValueText;
    private TextView mLkmValueText;
    private View mLockStatus;

    /**
     * True selects the quality readouts in setTpParams, and false selects the signal strength
     * readouts. Only setLabel changes it.
     */
    private boolean mQualityGauge = false;

    public enum QualityValueSource {MER, SNR, LKM}
    private QualityValueSource mQualitySrcDisplay = QualityValueSource.MER;
    /**
     * Chooses the PER prefix over BER when setTpParams writes the detail line.
     */
    private boolean mIsDvbS2 = false;
    /**
     * In strength mode, true puts dBm in the main text and dBμV in the detail text. False swaps
     * them.
     */
    private boolean mSignalDbm = false;
    private ResourceHelper mResHelper;

    public GaugeLayout(Context context) {
        super(context);
        init();
    }

    public GaugeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GaugeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GaugeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPercentText = findViewById(R.id.percent_value);
        mLabelText = findViewById(R.id.percent_label);
        mGauge = findViewById(R.id.percent_gauge);
        mMainValueText = findViewById(R.id.main_value);
        mDetailValueText = findViewById(R.id.detail_value);
        mLkmValueText = findViewById(R.id.lkm_value);
        mLockStatus = findViewById(R.id.lock_status);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the layout's children directly under this RelativeLayout, so
        // findViewById can find them later.
        inflater.inflate(R.layout.gauge_layout, this, true);
        mResHelper = new ResourceHelper(getContext());
    }

    public void setPercent(int value) {
        // For example, 73 shows "73%" and moves the gauge to 73.
        mPercentText.setText(String.valueOf(value) + "%");
        mGauge.setValue(value);
    }

    public void setLabel(int labelId, int unitId) {
        mLabelText.setText(labelId);

        if (labelId == R.string.tp_signal_power) {
            // A unit id other than dBm or dBμV keeps the previous unit choice.
            if (unitId == R.string.dbm_label) {
                mSignalDbm = true;
            } else if (unitId == R.string.dbuv_label) {
                mSignalDbm = false;
            }
            mQualityGauge = false;
        } else {
            mDetailValueText.setText("-");

            // Any label other than signal power switches to quality mode. A label matching none of
            // the three measures keeps the previous source.
            if (labelId == R.string.mer_label) {
                mQualitySrcDisplay = QualityValueSource.MER;
            } else if (labelId == R.string.snr_label) {
                mQualitySrcDisplay = QualityValueSource.SNR;
            } else if (labelId == R.string.lkm_label) {
                mQualitySrcDisplay = QualityValueSource.LKM;
            }

            mLkmValueText.setVisibility(View.VISIBLE);
            mQualityGauge = true;

            // Reset margins
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMainValueText.getLayoutParams();
            // The casts require these text views to have a LinearLayout parent in the inflated
            // layout, or they throw ClassCastException.
            params.setMargins(0, 0, 0, 0);
            mMainValueText.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) mDetailValueText.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mDetailValueText.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) mLkmValueText.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mLkmValueText.setLayoutParams(params);

            mLockStatus.setVisibility(View.VISIBLE);
        }
    }

    public void setDetailLabel(boolean isDvbS2) {
        if (isDvbS2) {
            // A fixed placeholder that stays until setTpParams writes a measured value.
            mDetailValueText.setText(getResources().getString(R.string.per_label) + " <1E-07");
        } else {
            mDetailValueText.setText(getResources().getString(R.string.ber_label) + " <1E-07");
        }
        mIsDvbS2 = isDvbS2;
    }

    public void setTpParams(TransponderData data) {
        // The gauge colour follows signal strength in both modes.
        mGauge.setColorRange(data.getStrengthDbm());
        if (mQualityGauge) { // QUALITY PARAMETERS
            if (mQualitySrcDisplay == QualityValueSource.MER) {
                float mer = data.getMerDb();
                mMainValueText.setText(String.format("%.1f dB", mer));
            } else if (mQualitySrcDisplay == QualityValueSource.SNR) {
                float snr = data.getSnrDb();
                mMainValueText.setText(String.format("%.1f dB", snr));
            } else {
                float lkm = data.getLinkMargin();
                mMainValueText.setText(String.format("%.1f dB", lkm));
            }

            String detailLabelStr = mIsDvbS2 ? getResources().getString(R.string.per_label) : getResources().getString(R.string.ber_label);
            float ber = data.getBer();
            // Values below 1e-7 show as a floor. For example, 3.2e-8 gives "BER <1.0E-07" and
            // 4.5e-5 gives "BER 4.5E-05".
            if (ber < 0.0000001f) {
                mDetailValueText.setText(detailLabelStr + String.format(" <%.1E", 0.0000001f));
            } else {
                mDetailValueText.setText(detailLabelStr + String.format(" %.1E", ber));
            }

            // The third line always shows whichever of MER and link margin is not the main value.
            // It shows link margin for MER and SNR, and MER for LKM.
            if (mQualitySrcDisplay == QualityValueSource.LKM) {
                mLkmValueText.setText(getResources().getString(R.string.mer_label) +
                        String.format(Locale.getDefault(), " %.1f dB", data.getMerDb()));
            } else {
                mLkmValueText.setText(getResources().getString(R.string.lkm_label) +
                        String.format(Locale.getDefault(), " %.1f dB", data.getLinkMargin()));
            }
            mLockStatus.setBackgroundColor(data.getLock() ? mResHelper.getColorForResource(R.color.lanvalixUnicableGreen) : mResHelper.getColorForResource(R.color.lanvalixUnicableRed));
        } else { // SIGNAL STRENGTH PARAMETERS
            float dbm = data.getStrengthDbm();
            float dbuv = data.getStrengthDbuv();

            String dbmStr = String.format("% .1f dBm", dbm);
            String dbuvStr = String.format("%.1f dB\u03BCV", dbuv);
            if (mSignalDbm) {
                mMainValueText.setText(dbmStr);
                mDetailValueText.setText(dbuvStr);
            } else {
                mMainValueText.setText(dbuvStr);
                mDetailValueText.setText(dbmStr);
            }
        }
    }
}
