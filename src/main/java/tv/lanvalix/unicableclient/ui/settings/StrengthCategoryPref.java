/*
 * Reuses QualityCategoryPref unchanged except for its title, which becomes the strength string
 * with a fixed unit suffix.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import tv.lanvalix.unicableclient.R;

public class StrengthCategoryPref extends QualityCategoryPref
{

	public StrengthCategoryPref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public StrengthCategoryPref(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public StrengthCategoryPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public StrengthCategoryPref(Context context)
	{
		super(context);
	}

	@Override
	public String getTitle()
	{
		// The escape is the micro sign, so the suffix reads " (dBµV)"; this text does not read the
		// unit stored by SignalStrengthUnitPref.
		return getContext().getString(R.string.strength) + " (dB\u00b5V)";
	}
}
