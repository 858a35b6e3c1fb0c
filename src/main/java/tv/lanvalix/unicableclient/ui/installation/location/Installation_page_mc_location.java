/*
 * Edit page for the building, street, city and suburb of a MUD-style location, kept in step with
 * the shared installation report. The view model is loaded from the report in onCreate, shown in
 * the edit fields, and written back as a new McMudLocationData on every edit. Edits go through
 * setViewModelData, which fires locationDataChanged; a callback on that observable re-marks the
 * street and city titles as required or filled. The callback is added when views are found and
 * removed in onDestroyView, so each view lifetime holds exactly one.
 */
package tv.lanvalix.unicableclient.ui.installation.location;

import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.databinding.Observable;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.multichoice.McMudLocationData;

/**
 * Street and city may fall back to decoder-supplied values, so the location is judged by the
 * merged value and not only by what was typed.
 */
public class Installation_page_mc_location extends Installation_page_location {
    private static final String TAG = "Installation_page_mc_location";

    private EditText mSuburbEdit;
    private int mCachedTextColor;
    private Observable.OnPropertyChangedCallback mLocationChangedCallback;

    /**
     * Adds the suburb, kept apart from the base name, street and city fields, and an observable
     * that is fired after each view-model update so the title validation can rerun.
     */
    static class ViewModel extends Installation_page_location.ViewModel {
        String suburb = "";
        BaseObservable locationDataChanged = new BaseObservable();
    }
    /**
     * Hides the base class field of the same name; onCreate points both at one instance so base
     * code and this class read and write the same data.
     */
    protected Installation_page_mc_location.ViewModel mViewModel = new Installation_page_mc_location.ViewModel();

    /**
     * Create a new instance of Installation_page_mc_location
     */
    public static Installation_page_mc_location newInstance() {
        Installation_page_mc_location f = new Installation_page_mc_location();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is replaced and shared with the base class before loading, so the loaded
        // data, including the suburb, lands in the object both classes use.
        mViewModel = new Installation_page_mc_location.ViewModel();
        super.mViewModel = mViewModel;
        // The override calls the base loader first and then adds the suburb, so the edit fields
        // filled later show the stored report.
        loadLocationData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_installation_page_mc_location, container, false);

        // The layout holds the suburb field and titles that this class looks up in
        // findViewSpecificViews.
        findCommonViews(v, savedInstanceState);

        return v;
    }

    @Override
    protected void findViewSpecificViews(View view)
    {
        mLocationNameEditText = view.findViewById(R.id.location_building_name);
        mLocationStreetEdit =  view.findViewById(R.id.location_street_address);
        mLocationCityEdit = view.findViewById(R.id.location_city);
        mSuburbEdit = view.findViewById(R.id.location_suburb);

        final TextView buildingT = view.findViewById(R.id.location_building_title);
        final TextView streetT = view.findViewById(R.id.location_street_title);
        final TextView cityT = view.findViewById(R.id.location_city_title);
        // Taken before any validation recolours a title, so a field that becomes filled can return
        // to the theme's normal colour.
        mCachedTextColor = buildingT.getCurrentTextColor();

        // Marks empty required fields as soon as the view appears, before any edit or
        // notification.
        validateLocation(buildingT, streetT, cityT);

        mLocationChangedCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                validateLocation(buildingT, streetT, cityT);
            }
        };
        // The callback holds the title views of this view lifetime; onDestroyView removes it so a
        // recreated view does not leave a second callback on the longer-lived view model.
        mViewModel.locationDataChanged.addOnPropertyChangedCallback(mLocationChangedCallback);

        // Filled before the watcher is attached below, so showing the stored suburb does not count
        // as an edit or trigger a save.
        mSuburbEdit.setText(mViewModel.suburb);

        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // While the static inputSource equals 1, text changes are neither copied into the
                // view model nor saved.
                if (1 == ViewModel.inputSource)
                {
                    return;
                }
                // Rebuilds the view model from all three base fields at once, with an empty suburb
                // and source 0; the suburb is stored on its own line next. The call also fires
                // locationDataChanged, which revalidates the titles.
                setViewModelData(mLocation,
                                 mLocationNameEditText.getText().toString(),
                                 mLocationStreetEdit.getText().toString(),
                                 mLocationCityEdit.getText().toString(),"",0);
                mViewModel.suburb = mSuburbEdit.getText().toString();
                // Saves on every keystroke, so the report always matches the fields.
                saveLocationData();
            }

            public void  beforeTextChanged(CharSequence s, int start, int count,  int after) {
                // Not used
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Another not used
            }
        };

        // One watcher on all four fields, so an edit to any field rewrites the whole record from
        // the current text of every field.
        mLocationNameEditText.addTextChangedListener(tw);
        mLocationStreetEdit.addTextChangedListener(tw);
        mLocationCityEdit.addTextChangedListener(tw);
        mSuburbEdit.addTextChangedListener(tw);
    }

    @Override
    public void onDestroyView() {
        if (null != mLocationChangedCallback) {
            mViewModel.locationDataChanged.removeOnPropertyChangedCallback(mLocationChangedCallback);
            mLocationChangedCallback = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void loadLocationData() {
        super.loadLocationData();
        tv.lanvalix.unicableclient.installation.report.LocationData locationData = InstallationReport.getInstance().getReport().getLocationData();

        if(null != locationData)
        {
            if (locationData instanceof McMudLocationData) {
                mViewModel.suburb = ((McMudLocationData) locationData).getSuburb();
            }
        }
    }

    @Override
    protected void saveLocationData()
    {
        // With no location fix, latitude and longitude are saved as 0.0.
        final Location location = mViewModel.locationDescriptor.location;
        final double lat = (null != location) ? location.getLatitude() : 0.0d;
        final double lon = (null != location) ? location.getLongitude() : 0.0d;
        // Each field falls back to the decoder value only when the typed one is empty; for example
        // a typed street "" and a decoder street "Main Rd" saves "Main Rd", while a typed city
        // always wins over the decoder city.
        final String building = (mViewModel.fromInput.name.isEmpty() ? mViewModel.fromDecoder : mViewModel.fromInput).name;
        final String street = (mViewModel.fromInput.street.isEmpty() ? mViewModel.fromDecoder : mViewModel.fromInput).street;
        final String city = (mViewModel.fromInput.city.isEmpty() ? mViewModel.fromDecoder : mViewModel.fromInput).city;

        // Replaces the report's location with a new object each time rather than changing the
        // existing one.
        InstallationReport.getInstance().getReport().setLocation(new McMudLocationData(building, street, city, mViewModel.suburb, lat, lon));
    }

    @Override
    protected void setViewModelData(Location l, String building, String street, String city, String suburb, int source) {
        super.setViewModelData(l, building, street, city, suburb, source);
        // Fired only after the base update has finished, so listeners see the new values.
        mViewModel.locationDataChanged.notifyChange();
    }

    /**
     * Uses the same typed-or-decoder choice as saveLocationData, so a title is marked only when
     * the value that would be saved is empty.
     */
    private void validateLocation(final TextView buildingT, final TextView streetT, final TextView cityT) {
        final String street = (mViewModel.fromInput.street.isEmpty() ? mViewModel.fromDecoder : mViewModel.fromInput).street;
        final String city = (mViewModel.fromInput.city.isEmpty() ? mViewModel.fromDecoder : mViewModel.fromInput).city;

        if (street.isEmpty())
        {
            // An empty value gets an asterisk after the title and the red colour; a filled one
            // gets the plain title and the cached colour.
            streetT.setText(String.format("%s*", getString(R.string.street_address)));
            streetT.setTextColor(ContextCompat.getColor(getContext(), R.color.lanvalixUnicableRed));
        }
        else
        {
            streetT.setText(R.string.street_address);
            streetT.setTextColor(mCachedTextColor);
        }

        if (city.isEmpty())
        {
            cityT.setText(String.format("%s*", getString(R.string.city)));
            cityT.setTextColor(ContextCompat.getColor(getContext(), R.color.lanvalixUnicableRed));
        }
        else
        {
            cityT.setText(R.string.city);
            cityT.setTextColor(mCachedTextColor);
        }
    }
}
