/*
 * Inflated pair of number pickers for a very-low and a low threshold, which updatePicker sets to a
 * range and a starting value.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import tv.lanvalix.unicableclient.R;

public class SignalLevelIntegerLayout extends LinearLayout {
	
	private CustomNumberPicker veryLowNp;
	private CustomNumberPicker lowNp;

    public SignalLevelIntegerLayout(Context context) {
        super(context);
        init();
    }

    public SignalLevelIntegerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalLevelIntegerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SignalLevelIntegerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

	public CustomNumberPicker getVeryLowNp() {
		return veryLowNp;
	}

	public CustomNumberPicker getLowNp() {
		return lowNp;
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.signal_level_prefs_integer, this, true);
		veryLowNp = findViewById(R.id.signal_level_very_low);
		lowNp = findViewById(R.id.signal_level_low);
	}

	public void updatePicker(CustomNumberPicker picker, int min, int max, int value) {
		// Bounds are set before the value, so the range check matches the picker's limits. A value
		// outside [min, max], such as 70 for 0 to 60, is skipped, and the picker keeps whatever
		// value it already holds. Wrapping is turned off last, so the wheel stops at both ends.
		picker.setMinValue(min);
        picker.setMaxValue(max);
        if (value >= min && value <= max) {
            picker.setValue(value);
        }
		picker.setWrapSelectorWheel(false);
	}
}
