/*
 * Edits an LtlDisplaySettings object received in the ARG_SETTINGS extra and returns it to the
 * caller. The three series checkboxes write straight into that object as they change, and the
 * chart option checkboxes are handed to setChartCallbacks. Only Apply returns RESULT_OK with the
 * edited settings; leaving any other way keeps RESULT_CANCELED. If the language setting changed
 * while the screen was away, onResume rebuilds it.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.ui.BTActivity;

public class LtlDisplayActivity extends BTActivity
{

	public static final String ARG_SETTINGS = "LtlDisplaySettings";

	private LtlDisplaySettings mSettings;

	private String mLocaleStr;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so the layout loads in the chosen language,
        // and the language is kept so onResume can detect a later change.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);

		// Set first, so back navigation and the early finish below both report a cancel.
		setResult(RESULT_CANCELED);

		/* Read extras */
		Intent intent = getIntent();

		if (intent != null)
		{
			mSettings = (LtlDisplaySettings) intent.getExtras().getSerializable(ARG_SETTINGS);
		}

		// Without settings there is nothing to edit, so the screen closes before any view is
		// built.
		if(mSettings == null)
		{
			finish();
			return;
		}

		setContentView(R.layout.activity_ltl_display);

        /*set current settings*/
        CheckBox box = (CheckBox) findViewById(R.id.ald_checkbox_temperature);
        // Each box starts from the incoming value and its listener updates that same object, so
        // Apply sends whatever state the boxes are in.
        box.setChecked(mSettings.Temperature);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.Temperature = isChecked;
            }
        });

        box = (CheckBox) findViewById(R.id.ald_checkbox_channelizers);
        box.setChecked(mSettings.Channelizer);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.Channelizer = isChecked;
            }
        });

        box = (CheckBox) findViewById(R.id.ald_checkbox_reboot);
        box.setChecked(mSettings.Reboot);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.Reboot = isChecked;
            }
        });

        mSettings.setChartCallbacks((CheckBox) findViewById(R.id.cs_checkbox_filled),
                (CheckBox) findViewById(R.id.cs_checkbox_circles),
                (CheckBox) findViewById(R.id.cs_checkbox_values),
                (CheckBox) findViewById(R.id.cs_checkbox_markerview),
                (CheckBox) findViewById(R.id.cs_checkbox_draw_grid));


        Button button_apply = (Button) findViewById(R.id.ald_button_apply);
        button_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The edited object goes back under the same key it arrived with.
                data.putExtra(ARG_SETTINGS, mSettings);
                setResult(RESULT_OK, data);
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Compares against the language captured in onCreate; on a change the locale is reapplied
        // and the activity is recreated.
        if (mLocaleStr != null) {
            if (!mLocaleStr.equals(LocaleHelper.getLanguage(LtlDisplayActivity.this))) {
                LocaleHelper.setLocale(LtlDisplayActivity.this, LocaleHelper.getLanguage(LtlDisplayActivity.this));

                // recreate is posted to the current thread's queue, so it runs after onResume has
                // returned rather than inside it.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        LtlDisplayActivity.this.recreate();
                    }
                };
                handler.post(runnable);
            }
        }
    }


	/**
	 * Only forwards to the base class.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
