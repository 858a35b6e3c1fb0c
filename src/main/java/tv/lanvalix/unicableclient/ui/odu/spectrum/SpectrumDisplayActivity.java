/*
 * A settings screen that edits a SpectrumDisplaySettings passed in under ARG_SETTINGS. Each widget
 * writes into that object as soon as it is toggled. Apply returns the object with RESULT_OK, and
 * any other exit leaves the RESULT_CANCELED set at start, so the caller ignores the edits. If the
 * intent holds no settings, the activity closes at once. On resume it recreates itself when the
 * app language changed while it was in the background.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.ui.BTActivity;

public class SpectrumDisplayActivity extends BTActivity {

    public static final String ARG_SETTINGS = "SpectrumDisplaySettings";
    private SpectrumDisplaySettings mSettings;
    private String mLocaleStr;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so that the layout's strings load in the
        // chosen language; mLocaleStr is kept so onResume can detect a later change.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);
        // Setting the cancelled result first means leaving by back or any path other than Apply
        // tells the caller to discard the edits.
        setResult(RESULT_CANCELED);
        Intent i = this.getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            // The launching intent must carry extras, because b is used without a null check.
            mSettings = (SpectrumDisplaySettings) b.getSerializable(ARG_SETTINGS);
        }
        // Finishing and returning before setContentView means no view lookups run without
        // settings.
        if (mSettings == null) {
            this.finish();
            return;
        }
        this.setContentView(R.layout.activity_spectrum_display);

        // Chart code 0 is the level chart and 1 the power chart, matching CHART_LEVEL and
        // CHART_POWER; each radio writes only when it becomes checked, so unchecking never
        // overwrites the choice.
        final RadioButton levelsChart = this.findViewById(R.id.asd_radio_levels);
        levelsChart.setChecked(mSettings.Chart== 0);
        levelsChart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) mSettings.Chart = 0;
            }
        });

        final RadioButton powerChart = this.findViewById(R.id.asd_radio_power);
        powerChart.setChecked(mSettings.Chart == 1);
        powerChart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) mSettings.Chart = 1;
            }
        });

        final CheckBox showAllTransponders = this.findViewById(R.id.asd_display_all_transponders);
        showAllTransponders.setChecked(mSettings.ShowAllTransponders);
        showAllTransponders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.ShowAllTransponders = isChecked;
            }
        });

        final CheckBox showFreq = this.findViewById(R.id.asd_display_transponders_frequencies);
        showFreq.setChecked(mSettings.ShowTranspondersFrequencies);
        showFreq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.ShowTranspondersFrequencies = isChecked;
            }
        });

        CheckBox checkBoxFill = this.findViewById(R.id.cs_checkbox_filled);
        CheckBox checkBoxCircles = this.findViewById(R.id.cs_checkbox_circles);
        CheckBox checkBoxValues = this.findViewById(R.id.cs_checkbox_values);
        CheckBox checkBoxMarkers = this.findViewById(R.id.cs_checkbox_markerview);
        CheckBox checkBoxDrawGrid = this.findViewById(R.id.cs_checkbox_draw_grid);
        // The five chart-style checkboxes are handed to setChartCallbacks, inherited from
        // DisplaySettings, which takes over their wiring.
        mSettings.setChartCallbacks(checkBoxFill, checkBoxCircles, checkBoxValues, checkBoxMarkers, checkBoxDrawGrid);

        Button apply = this.findViewById(R.id.asd_button_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited settings object is put into the result under the same ARG_SETTINGS
                // key it arrived with.
                Intent d = new Intent();
                d.putExtra(ARG_SETTINGS, mSettings);
                setResult(RESULT_OK, d);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The recreate is posted through a Handler so that it runs after onResume returns rather
        // than inside it; the locale is set first so the new instance picks it up.
        if(mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    SpectrumDisplayActivity.this.recreate();
                }
            });
        }

    }

}
