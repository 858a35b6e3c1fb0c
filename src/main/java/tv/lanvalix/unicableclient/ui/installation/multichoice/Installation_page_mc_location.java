/*
 * Lets an installer enter the site's building name, street, city and suburb, and keeps them in the
 * shared InstallationReport singleton as an McMudLocationData. When the fields are bound, the
 * stored location is copied into them. A single watcher then saves all four fields back after each
 * edit and re-runs validation. Validation reads the report rather than the fields, so it must
 * follow a save. Street and city titles get a trailing asterisk in red while their stored value is
 * empty.
 */
package tv.lanvalix.unicableclient.ui.installation.multichoice;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.LocationData;
import tv.lanvalix.unicableclient.installation.report.multichoice.McMudLocationData;
import tv.lanvalix.unicableclient.ui.installation.Installation_page_location;

public class Installation_page_mc_location extends Installation_page_location {
    private static final String TAG = Installation_page_mc_location.class.getSimpleName();

    /**
     * Suburb input, the field this variant adds; it is loaded and saved only through
     * McMudLocationData.
     */
    private EditText mSuburbEdit;

    /**
     * Unhighlighted title color, restored on the street and city titles once their values are
     * filled.
     */
    private int mCachedTextColor;

    public static Installation_page_mc_location newInstance() {
        return new Installation_page_mc_location();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_installation_page_mc_location, container, false);

        findCommonViews(view, savedInstanceState);

        return view;
    }

    @Override
    protected void findViewSpecificViews(View view) {
        mLocationNameEditText = (EditText) view.findViewById(R.id.location_building_name);
        mLocationStreetEdit = (EditText) view.findViewById(R.id.location_street_address);
        mLocationCityEdit = (EditText) view.findViewById(R.id.location_city);
        mSuburbEdit = (EditText) view.findViewById(R.id.location_suburb);

        // Runs before the watcher is attached, so filling the fields here does not trigger a save.
        loadLocationData();

        final TextView buildingT, streetT, cityT;

        buildingT = (TextView) view.findViewById(R.id.location_building_title);
        streetT = (TextView) view.findViewById(R.id.location_street_title);
        cityT = (TextView) view.findViewById(R.id.location_city_title);

        // Taken from the building title because validation never recolors it, so this is always
        // the default color.
        mCachedTextColor = buildingT.getCurrentTextColor();

        validateLocation(buildingT, streetT, cityT);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Any edit in any field rebuilds and stores the whole location, then validation reads
            // it back; reversing the order would validate the previous text.
            @Override
            public void afterTextChanged(Editable s) {
                saveLocationData();

                validateLocation(buildingT, streetT, cityT);
            }
        };

        mLocationNameEditText.addTextChangedListener(textWatcher);
        mLocationStreetEdit.addTextChangedListener(textWatcher);
        mLocationCityEdit.addTextChangedListener(textWatcher);
        mSuburbEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void loadLocationData() {
        // No location is stored before the first save, so a default McMudLocationData fills the
        // fields then.
        LocationData locationData = InstallationReport.getInstance().getReport().getLocationData();

        if (locationData == null) {
            locationData = new McMudLocationData();
        }

        mLocationNameEditText.setText(locationData.getName());
        mLocationStreetEdit.setText(locationData.getStreet());
        mLocationCityEdit.setText(locationData.getCity());

        // A location stored as another LocationData type has no suburb, so the suburb field is
        // left as it is.
        if (locationData instanceof McMudLocationData) {
            McMudLocationData mudLocationData = (McMudLocationData) locationData;

            mSuburbEdit.setText(mudLocationData.getSuburb());
        }
    }

    @Override
    protected void saveLocationData() {
        // With no known position, latitude and longitude are stored as 0.
        double lat = mLocation != null? mLocation.getLatitude(): 0;
        double lon = mLocation != null? mLocation.getLongitude(): 0;

        // Replaces the report's location with a new object on each call rather than updating the
        // old one.
        InstallationReport.getInstance().getReport().setLocation(
                new McMudLocationData(
                        mLocationNameEditText.getText().toString(),
                        mLocationStreetEdit.getText().toString(),
                        mLocationCityEdit.getText().toString(),
                        mSuburbEdit.getText().toString(),
                        lat,
                        lon
                ));
    }

    /**
     * Marks only street and city as required; for example, an empty stored street sets the street
     * title to its label plus "*" in red, and a non-empty street restores the plain label and
     * cached color.
     */
    private void validateLocation(TextView buildingTitle, TextView streetTitle, TextView cityTitle) {
        LocationData locationData = InstallationReport.getInstance().getReport().getLocationData();

        if (locationData == null) {
            // This empty placeholder makes both street and city show as missing when nothing has
            // been saved yet.
            locationData = new McMudLocationData("", "", "", "", 0, 0);
        }

        if (locationData.getStreet().isEmpty()) {
            streetTitle.setText(String.format("%s*", getString(R.string.street_address)));
            streetTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.lanvalixUnicableRed));
        } else {
            streetTitle.setText(R.string.street_address);
            streetTitle.setTextColor(mCachedTextColor);
        }

        if (locationData.getCity().isEmpty()) {
            cityTitle.setText(String.format("%s*", getString(R.string.city)));
            cityTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.lanvalixUnicableRed));
        } else {
            cityTitle.setText(R.string.city);
            cityTitle.setTextColor(mCachedTextColor);
        }
    }
}
