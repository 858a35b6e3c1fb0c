/*
 * Inflates the about layout, fills in its version line, and sets the activity title each time the
 * fragment resumes.
 */
package tv.lanvalix.unicableclient.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;

/**
 * About screen (drawer entry 9): the app's name and version.
 */
public class About extends Fragment {

    public static About newInstance() {
        return new About();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = v.findViewById(R.id.about_version);
        // The about_version string takes the version name and the version code as its two format
        // arguments, for example "1.2" and 12.
        version.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set in onResume rather than in onCreateView, so it is applied again every
        // time the fragment comes back to the foreground.
        getActivity().setTitle(R.string.about_title);
    }
}
