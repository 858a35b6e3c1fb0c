/*
 * Lets the user choose the parameters of a spectrum read (LNB type, satellite position A or B,
 * polarization and band) and hands them back to the calling activity. The caller passes a
 * SpectrumReadSettings under ARG_SETTINGS. Every widget listener edits that one object in place,
 * and the start button returns the same object as a RESULT_OK extra. Without settings the activity
 * closes at once with RESULT_CANCELED. onResume compares the language captured in onCreate with
 * the current one and recreates the screen when they differ.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.BTActivity;

public class SpectrumReadActivity extends BTActivity {

    /**
     * Key used both for the incoming settings and for the result intent, so the caller reads the
     * edited settings back under the same key it sent them with.
     */
    public static final String ARG_SETTINGS = "SpectrumReadSettings";

    /**
     * Language in effect when this instance was created; onResume compares against it to detect a
     * change made after creation.
     */
    private String mLocaleStr;
    /**
     * Single mutable settings object that every listener writes into and onClick returns, so it
     * must be non-null before any listener is attached.
     */
    private SpectrumReadSettings mSettings;
    private Spinner mLnbTypeSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        // Applies the stored language before the layout is inflated, then records it for the
        // comparison in onResume.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);


        // Default result, so finishing early for missing settings or leaving without pressing
        // start reports cancellation; only the start button replaces it with RESULT_OK.
        setResult( Activity.RESULT_CANCELED);
        Intent intent = getIntent();
        if( intent != null && intent.getExtras() != null) {
            mSettings = (SpectrumReadSettings)intent.getExtras().getSerializable(ARG_SETTINGS);
        }
        // A missing extra or a null value leaves nothing to edit, so the activity closes before
        // the layout and the listeners that dereference mSettings are set up.
        if( mSettings == null) {
            finish();
            return;
        }

        setContentView( R.layout.activity_spectrum_read);

        // create lnb type list
        ArrayAdapter<CharSequence> lnb_types_adapter = ArrayAdapter.createFromResource( this,
                R.array.lnb_types_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        lnb_types_adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        mLnbTypeSpinner = findViewById( R.id.installation_lnb_type);
        mLnbTypeSpinner.setAdapter( lnb_types_adapter);
        mLnbTypeSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the spinner position to an LnbType by comparing it with each type's numeric
                // value, so the order of R.array.lnb_types_array must match those values; a
                // position matching neither type leaves lnbType unchanged.
                if( i == LnbSettings.LnbType.LNB_TYPE_UNIVERSAL.getValue()) {
                    mSettings.lnbType = LnbSettings.LnbType.LNB_TYPE_UNIVERSAL;
                } else if( i == LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC.getValue()) {
                    mSettings.lnbType = LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC;
                }
            }

            @Override public void onNothingSelected( AdapterView<?> adapterView) {

            }
        });
        // Preselects by using the enum's numeric value as a list position, the inverse of the
        // mapping in onItemSelected.
        mLnbTypeSpinner.setSelection( mSettings.lnbType.getValue());

        RadioButton btn = findViewById( R.id.asr_position_A);
        // Each initial state is set before its listener is attached, so restoring the saved choice
        // does not run the write-back; listeners act only when b is true, so a button becoming
        // unchecked leaves the value to the one that is checked.
        btn.setChecked( mSettings.Satellite == SpectrumReadSettings.SATELLITE.A);
        btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                if( b) mSettings.Satellite = SpectrumReadSettings.SATELLITE.A;
            }
        });
        btn = findViewById( R.id.asr_position_B);
        btn.setChecked( mSettings.Satellite == SpectrumReadSettings.SATELLITE.B);
        btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                if( b) mSettings.Satellite = SpectrumReadSettings.SATELLITE.B;
            }
        });

        // polarization
        btn = findViewById( R.id.asr_polarity_V);
        btn.setChecked( mSettings.spectrumConfiguration.pol == SpectrumConfiguration.Polarization.VERTICAL);
        btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                if( b) mSettings.spectrumConfiguration.pol = SpectrumConfiguration.Polarization.VERTICAL;
            }
        });
        btn = findViewById( R.id.asr_polarity_H);
        btn.setChecked( mSettings.spectrumConfiguration.pol == SpectrumConfiguration.Polarization.HORIZONTAL);
        btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                if( b) mSettings.spectrumConfiguration.pol = SpectrumConfiguration.Polarization.HORIZONTAL;
            }
        });

        // band
        btn = findViewById( R.id.asr_band_low);
        btn.setChecked( mSettings.spectrumConfiguration.band == SpectrumConfiguration.Band.LOW);
        btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                // Choosing low or high clears the wideband flag, so after this choice a fixed band
                // and wideband are not both active.
                if( b) {
                    mSettings.spectrumConfiguration.band = SpectrumConfiguration.Band.LOW;
                    mSettings.spectrumConfiguration.isWideband = false;
                }
            }
        });
        btn = findViewById( R.id.asr_band_high);
        btn.setChecked( mSettings.spectrumConfiguration.band == SpectrumConfiguration.Band.HIGH);
        btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                if( b) {
                    mSettings.spectrumConfiguration.band = SpectrumConfiguration.Band.HIGH;
                    mSettings.spectrumConfiguration.isWideband = false;
                }
            }
        });
        btn = findViewById( R.id.asr_band_wide);
        // Wideband is a separate flag beside band, so this button reflects isWideband rather than
        // a Band value.
        btn.setChecked( mSettings.spectrumConfiguration.isWideband);
        btn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b) {
                if( b) {
                    mSettings.spectrumConfiguration.isWideband = true;
                } else {
                    mSettings.spectrumConfiguration.isWideband = false;
                    mSettings.spectrumConfiguration.band = SpectrumConfiguration.Band.LOW;
                }
            }
        });

        Button button = findViewById( R.id.asr_button_start);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // prepare result
                Intent intent = new Intent();
                // The same object received in onCreate, now carrying the user's edits, goes back
                // under ARG_SETTINGS.
                intent.putExtra( SpectrumReadActivity.ARG_SETTINGS, mSettings);
                // finish
                setResult( Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recreates only when the language changed since creation; recreate runs onCreate again,
        // which captures the new language, so this fires once per change.
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            // Posted to the main looper so recreate runs after onResume has returned, not from
            // inside the lifecycle callback.
            new Handler().post(new Runnable() {
                @Override public void run() {
                    SpectrumReadActivity.this.recreate();
                }
            });
        }
    }
}
