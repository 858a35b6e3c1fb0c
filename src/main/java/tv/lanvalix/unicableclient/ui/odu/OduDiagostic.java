/*
 * Lists the outdoor unit's diagnostic tools, spectrum capture and long-term log, as two table rows
 * whose clicks go to the host activity through OnFragmentInteractionListener. Which rows are
 * usable is decided once in onCreate from the device info held by DeviceCommunicationManager, and
 * rows for unsupported features are dimmed and disabled in onCreateView.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;

public class OduDiagostic extends Fragment {

    private OnFragmentInteractionListener mListener;
    private boolean mSpectrumSupported;
    private boolean mLtlSupported;

    public static OduDiagostic newInstance() {
        return new OduDiagostic();
    }

    public OduDiagostic() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capabilities are read once per fragment. If no device info exists yet, both flags stay
        // false and both rows are disabled.
        IOduListener.DeviceInfo info = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
        if (info != null) {
            mSpectrumSupported = info.isSpectrumSupported();
            mLtlSupported = info.isLongTermLogSupported();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_odu_diagostic, container, false);

        TableRow row = v.findViewById(R.id.odu_diagnostic_spectrum);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSpectrumCaptureSelected();
            }
        });
        // The click listener is still attached, but a disabled row performs no clicks, and 0.4
        // alpha marks it as unavailable.
        if (!mSpectrumSupported) {
            row.setAlpha(0.4f);
            row.setEnabled(false);
        }

        row = v.findViewById(R.id.odu_diagnostic_ltl);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLongTermLogSelected();
            }
        });
        if (!mLtlSupported) {
            row.setAlpha(0.4f);
            row.setEnabled(false);
        }

        mListener.onOduDiagosticSetTitle(R.string.odu_submenu_diagnostic);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener throws at once, so the click handlers can rely
        // on mListener being set while attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onOduDiagosticSetTitle(int title);
        void onSpectrumCaptureSelected();
        void onLongTermLogSelected();
    }
}
