/*
 * A preference row whose widget is a button group for choosing the signal quality source, kept as
 * an int under the preference key in the default shared preferences. Each bind sets a title chosen
 * by id, checks the button that matches the stored value and installs a callback that turns a
 * pressed button back into an int and stores it. When id is 2, the change listener also gets the
 * stored value at bind time and each new value on press.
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
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup;

public class SignalQualitySourcePref extends Preference
{
	private SharedPreferences mSharedPrefs;
	private BootstrapSelectionGroup mQualitySrcGroup;

	/**
	 * Picks the title text and the fallback default for this row; the value 2 also turns on
	 * change-listener calls.
	 */
	int id;

	/**
	 * Every constructor ends in init so the widget layout and the preferences handle are ready
	 * before any bind.
	 */
	public SignalQualitySourcePref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public SignalQualitySourcePref(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	public SignalQualitySourcePref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SignalQualitySourcePref(Context context)
	{
		super(context);
		init();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		final Resources resources = holder.itemView.getResources();
		// Starts as the color text so an id outside 0..2 still gets a title; for example id 1 also
		// yields the color text, shown with a trailing colon.
		String title = resources.getString(R.string.color);
		TextView signalQualityTitleTextView = (TextView) holder.findViewById(R.id.signal_quality_title);
		switch (id)
		{
			case 0:
				title = resources.getString(R.string.labels);
				break;

			case 1:
				title = resources.getString(R.string.color);
				break;

			case 2:
				title = resources.getString(R.string.percent);
				break;
		}
		signalQualityTitleTextView.setText(String.format(Locale.getDefault(), "%s:", title));

		mQualitySrcGroup = (BootstrapSelectionGroup) holder.findViewById(R.id.options_quality_source);
		// Clearing first means no check from an earlier bind stays; a stored value outside 0..2
		// leaves every button unchecked.
		mQualitySrcGroup.uncheckAll();

		// 0 = MER, 1 = SNR, 2 = LKM
		switch (getPreference())
		{
			case 0:
				mQualitySrcGroup.setItemChecked(R.id.options_quality_mer);
				break;

			case 1:
				mQualitySrcGroup.setItemChecked(R.id.options_quality_snr);
				break;

			case 2:
				mQualitySrcGroup.setItemChecked(R.id.options_quality_lkm);
				break;
		}

		// Maps the pressed button id to its stored int; an unknown id falls back to the default
		// for this row's id.
		BootstrapSelectionGroup.IGroupButtonCallback callback = checkedId ->
		{
			int value;
			switch (checkedId)
			{
				case R.id.options_quality_snr:
					value = 1;
					break;

				case R.id.options_quality_lkm:
					value = 2;
					break;

				case R.id.options_quality_mer:
					value = 0;
					break;

				default:
					value = SignalConfiguration.getDefaultQualitySrcForId(id);
					break;
			}

			// The listener runs before the write, so it gets the new value as its argument while
			// getPreference still returns the old one.
			if (2 == id)
			{
				getOnPreferenceChangeListener().onPreferenceChange(this, value);
			}

			SignalQualitySourcePref.this.setPreference(value);
		};

		mQualitySrcGroup.setCallback(callback);

		// Reports the current stored value (or the per-id default when nothing is stored) once per
		// bind.
		if (2 == id)
		{
			getOnPreferenceChangeListener().onPreferenceChange(this, getPreference());
		}
	}

	private void init()
	{
		setWidgetLayoutResource(R.layout.pref_signal_quality_src);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	int getPreference()
	{
		// With no value under the key yet, the default for the current id is returned.
		return mSharedPrefs.getInt(getKey(), SignalConfiguration.getDefaultQualitySrcForId(id));
	}

	void setPreference(int value)
	{
		// apply updates the in-memory preferences at once and writes to disk in the background.
		mSharedPrefs.edit().putInt(getKey(), value).apply();
	}
}
