/*
 * Shows and stores the technician's contact details. Four edit fields are filled from the
 * "ReportSettings" preferences when the view is created. One shared TextWatcher then writes all
 * four back after every edit. In the OEM_MULTICHOICE build, the title is replaced, and the
 * accredited-installer table is always hidden.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.oem.OemDefs;

/**
 * Fragment for visualizing and storing Technician details.
 *
 */

public class InstallerDetails extends PreferenceFragment {
    public static final int FRAGMENT_ID = 1;;

    EditText mMobile;
    EditText mName;
    EditText mEmail;
    EditText mFamilyName;

    EditText mCompanyNameEdit;
    EditText mAccredNrEdit;
    EditText mQualifNrEdit;
    EditText mQualifLevelEdit;
    EditText mInstalDetailsEdit;

    /**
     * Missing keys come back as empty strings, so a first launch shows blank fields.
     */
    private void loadSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences("ReportSettings", 0);
        mMobile.setText(settings.getString("Mobile", ""));
        mName.setText(settings.getString("Name", ""));
        mEmail.setText(settings.getString("Email", ""));
        mFamilyName.setText(settings.getString("FamilyName", ""));
    }

    /**
     * All four values are written on every call, whichever field changed; apply() commits
     * asynchronously.
     */
    private void saveSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences("ReportSettings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Mobile", mMobile.getText().toString());
        editor.putString("Name", mName.getText().toString());
        editor.putString("Email", mEmail.getText().toString());
        editor.putString("FamilyName", mFamilyName.getText().toString());
        editor.apply();
    }

    public static InstallerDetails newInstance() {
        return new InstallerDetails();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settings_list_installator_details_item, container, false);

        TextView textView = v.findViewById(R.id.id_item_title);
        // Only the OEM_MULTICHOICE build replaces the title; any other build keeps the title from
        // the layout.
        if(BuildConfig.OEM_BUILD == OemDefs.OEM_MULTICHOICE) {
            textView.setText(R.string.technician_details);
        }

        mMobile = v.findViewById(R.id.mobile_edit_text);
        mEmail = v.findViewById(R.id.email_edit_text);
        mName = v.findViewById(R.id.name_edit_text);
        mFamilyName = v.findViewById(R.id.family_name_edit_text);

        // One watcher serves all four fields; any change saves all of them.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                saveSettings();
            }
        };
        TableLayout elementsToHide = v.findViewById(R.id.details_accredited_installer);
        // INVISIBLE keeps the table's space in the layout, unlike GONE.
        elementsToHide.setVisibility(View.INVISIBLE);

        // Must run before the watchers are attached; otherwise the first setText would trigger a
        // save while the other fields are still empty and overwrite their stored values.
        loadSettings();

        mMobile.addTextChangedListener(textWatcher);
        mEmail.addTextChangedListener(textWatcher);
        mName.addTextChangedListener(textWatcher);
        mFamilyName.addTextChangedListener(textWatcher);

        return v;
    }
}
