/*
 * Inflated layout of two percentage fields, one for the null level and one for the full level,
 * each framed by a prefix and a suffix label. updateDescription sets the four labels and
 * updatePercents writes the two values, while the getters hand the value fields to callers.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tv.lanvalix.unicableclient.R;

public class SignalPercentLayout extends ConstraintLayout {
	
	private TextView mPercLevelNull;
	private TextView mPercLevelFull;

	/**
	 * Package-visible labels around the two values, set here only by updateDescription.
	 */
	TextView mNullPrefix;
	TextView mNullSuffix;
	TextView mFullPrefix;
	TextView mFullSuffix;

    public SignalPercentLayout(Context context) {
        super(context);
        init();
    }

    public SignalPercentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalPercentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

	public TextView getPercLevelNull() {

		return mPercLevelNull;
	}

	public TextView getPercLevelFull() {
		return mPercLevelFull;
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.signal_percent_prefs_decimal, this, true);

		mPercLevelNull = findViewById(R.id.signal_percent_null);
		mPercLevelFull = findViewById(R.id.signal_percent_full);

		mNullPrefix = findViewById(R.id.signal_percent_n_prefix);
		mNullSuffix = findViewById(R.id.signal_percent_n_suffix);

		mFullPrefix = findViewById(R.id.signal_percent_f_prefix);
		mFullSuffix = findViewById(R.id.signal_percent_f_suffix);
	}

	public void updateDescription(String nullPrefix, String nullSuffix, String fullPrefix, String fullSuffix) {
		mNullPrefix.setText(nullPrefix);
		mNullSuffix.setText(nullSuffix);
		mFullPrefix.setText(fullPrefix);
		mFullSuffix.setText(fullSuffix);
	}

	public void updatePercents(float nullPercent, float fullPercent) {
		// String.valueOf ignores the locale and always prints at least one decimal: 12.5f becomes
		// "12.5" and 100f becomes "100.0".
		mPercLevelNull.setText(String.valueOf(nullPercent));
		mPercLevelFull.setText(String.valueOf(fullPercent));
	}
}
