/*
 * Inflated pair of decimal text fields for a very-low and a low threshold, each of which
 * updateEdit limits to a numeric range and fills with a value.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import tv.lanvalix.unicableclient.R;

public class SignalLevelDecimalLayout extends LinearLayout {

	private EditText veryLowNp;
	private EditText lowNp;

	// Rejects edits whose resulting text is not a number within [min, max].
	private static class MinMaxFilter implements InputFilter {

	    int min;
	    int max;

	    public MinMaxFilter(int min, int max) {
	        this.min = min;
	        this.max = max;
	    }

		/**
		 * Builds the text as it would be after the edit by splicing source[start,end) into dest
		 * between dstart and dend, then parses it. Returning null keeps the edit and returning an
		 * empty string drops it. For example, dest "12.5" with "3" typed at the end gives "12.53",
		 * which is accepted for min 0 and max 20, while "25" would be dropped.
		 */
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				float input = Float.parseFloat(dest.toString().substring(0,dstart) + source.toString().substring(start,end) + dest.toString().substring(dend,dest.toString().length()));

				if (input >= min && input <= max)
					return null;
	        } catch (NumberFormatException nfe) {
				// Text that does not parse is rejected, including an edit that would leave the
				// field empty.
				return "";
			}
            return "";
	    }
	}

    public SignalLevelDecimalLayout(Context context) {
        super(context);
        init();
    }

    public SignalLevelDecimalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalLevelDecimalLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SignalLevelDecimalLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

	public EditText getVeryLowNp() {
		return veryLowNp;
	}

	public EditText getLowNp() {
		return lowNp;
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.signal_level_prefs_decimal, this, true);
		veryLowNp = findViewById(R.id.signal_level_very_low);
		lowNp = findViewById(R.id.signal_level_low);
	}

	public void updateEdit(EditText edit, int min, int max, float value) {
		// setFilters replaces all filters on the field, so each call drops any earlier filter and
		// installs a fresh range.
		edit.setFilters(new InputFilter[]{new MinMaxFilter(min, max)});
		// Formatted with a dot separator so Float.parseFloat accepts it; setText also passes
		// through the filter just installed.
		edit.setText(String.format(Locale.US, "%.2f", value));
	}
}
