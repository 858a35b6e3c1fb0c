/*
 * A preference row whose widget is a two-button group for choosing the signal strength unit, kept
 * as an int under the preference key in the default shared preferences. Each bind sets a fixed
 * labels title, checks the button for the stored value and installs a callback that maps the
 * pressed button to 0 or 1 and stores it. No change listener is called here.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup;

public class SignalStrengthUnitPref extends Preference
{
	private SharedPreferences mSharedPrefs;
	private BootstrapSelectionGroup mStrengthUnitGroup;

	/**
	 * Every constructor ends in init so the widget layout and preferences handle exist before the
	 * first bind.
	 */
	public SignalStrengthUnitPref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public SignalStrengthUnitPref(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	public SignalStrengthUnitPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SignalStrengthUnitPref(Context context)
	{
		super(context);
		init();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);


		final Resources resources = holder.itemView.getResources();
		TextView signalStrengthTitleTextView = (TextView) holder.findViewById(R.id.signal_strength_title);
		signalStrengthTitleTextView.setText(String.format(Locale.getDefault(), "%s:", resources.getString(R.string.labels)));

		mStrengthUnitGroup = (BootstrapSelectionGroup) holder.findViewById(R.id.options_strength_unit);
		// Clearing first drops any earlier check; a stored value other than 0 or 1 leaves both
		// buttons unchecked.
		mStrengthUnitGroup.uncheckAll();

		// 0 = dBuV, 1 = dBm
		switch (getPreference())
		{
			case 0:
				mStrengthUnitGroup.setItemChecked(R.id.options_strength_dbuv);
				break;

			case 1:
				mStrengthUnitGroup.setItemChecked(R.id.options_strength_dbm);
				break;
		}

		// Only the dBm button maps to 1; the dBuV button and any other id fall through to 0.
		BootstrapSelectionGroup.IGroupButtonCallback callback = checkedId ->
		{
			int value;
			switch (checkedId)
			{
				case R.id.options_strength_dbm:
					value = 1;
					break;

				case R.id.options_strength_dbuv:
				default:
					value = 0;
					break;
			}

			SignalStrengthUnitPref.this.setPreference(value);
		};

		mStrengthUnitGroup.setCallback(callback);
	}

	private void init()
	{
		setWidgetLayoutResource(R.layout.pref_signal_strength_unit);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	private int getPreference()
	{
		// A missing key reads as 0, so the dBuV button is checked until the user picks otherwise.
		return mSharedPrefs.getInt(getKey(), 0);
	}

	private void setPreference(int value)
	{
		// apply updates the in-memory preferences at once and writes to disk in the background.
		mSharedPrefs.edit().putInt(getKey(), value).apply();
	}
}
