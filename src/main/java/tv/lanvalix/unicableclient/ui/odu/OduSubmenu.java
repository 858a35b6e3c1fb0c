/*
 * Shows an outdoor unit's picture, model, description, item number and firmware version, with
 * three table rows that forward taps to the host. newInstance packs the values into arguments and
 * onCreate reads them back. onCreateView then fills the views, decodes the image once the view has
 * been measured, and asks the host to set the title. The host activity must implement the nested
 * listener, which is kept from onAttach until onDetach.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ImageHelper;

public class OduSubmenu extends Fragment {
    private static final String ARG_ITEM_NUMBER = "item_number";
    private static final String ARG_IMAGE_RES = "image_res";
    private static final String ARG_MODEL = "model";
    private static final String ARG_DESCRIPTION = "desc";
    private static final String ARG_FIRMWARE_VERSION = "firmware_version";

    private int mItemNumber;
    private int mImageRes;

    private TextView mModelText;
    private TextView mItemText;
    private TextView mDescText;
    private TextView mFirmwareVerText;

    private String mModelStr;
    private String mDescStr;

    private int mFwVer;
    private ImageView mItemImg;
    private OnFragmentInteractionListener mListener;

    public OduSubmenu() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments bundle rather than fields so they are restored when the
     * system re-creates the fragment.
     */
    public static OduSubmenu newInstance(int itemNumber, int imageRes, String model, String desc, int firmwareVersion) {
        OduSubmenu fragment = new OduSubmenu();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_NUMBER, itemNumber);
        args.putInt(ARG_IMAGE_RES, imageRes);
        args.putString(ARG_MODEL, model);
        args.putString(ARG_DESCRIPTION, desc);
        args.putInt(ARG_FIRMWARE_VERSION, firmwareVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: 0 for the numbers and null for the
        // strings.
        if (getArguments() != null) {
            mItemNumber = getArguments().getInt(ARG_ITEM_NUMBER);
            mImageRes = getArguments().getInt(ARG_IMAGE_RES);
            mModelStr = getArguments().getString(ARG_MODEL);
            mDescStr = getArguments().getString(ARG_DESCRIPTION);
            mFwVer = getArguments().getInt(ARG_FIRMWARE_VERSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_odu_submenu, container, false);
        mItemImg = (ImageView)v.findViewById(R.id.odu_sub_image);
        mDescText = (TextView)v.findViewById(R.id.odu_device_desc);
        mModelText = (TextView)v.findViewById(R.id.odu_device_model);
        mItemText = (TextView)v.findViewById(R.id.odu_device_item);
        mFirmwareVerText = (TextView)v.findViewById(R.id.odu_device_fw_ver);

        // Decoding waits for the first pre-draw because the image view's measured size is 0 before
        // layout. The listener removes itself so it runs once, and returning false when there is
        // no context skips that drawing pass.
        mItemImg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (mItemImg != null)
                    mItemImg.getViewTreeObserver().removeOnPreDrawListener(this);
                if (getContext() == null) return false;
                Bitmap bitmap;
                int height = mItemImg.getMeasuredHeight();
                int width = mItemImg.getMeasuredWidth();
                try {
                    // The bitmap is sampled down to the view's measured size. An OutOfMemoryError
                    // is caught and printed, leaving the image empty instead of crashing.
                    bitmap = ImageHelper.decodeSampledBitmapFromResource(getResources(),
                            mImageRes, width, height);
                    if (bitmap != null) mItemImg.setImageBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mDescText.setText(mDescStr);
        mItemText.setText(String.valueOf(mItemNumber));
        mModelText.setText(mModelStr);

        String fwStr = String.format("%1$d.%2$d.%3$d.%4$d",
                (mFwVer >> 24) & 0xff, (mFwVer >> 16) & 0xff, (mFwVer >> 8) & 0xff, mFwVer & 0xff);
        mFirmwareVerText.setText(fwStr);
        TableRow configBtn = (TableRow)v.findViewById(R.id.odu_sub_tr1);
        configBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three rows only forwards its tap to the host through the matching
                // listener method.
                mListener.onConfigurationSelected();
            }
        });
        TableRow diagnosticBtn = (TableRow)v.findViewById(R.id.odu_sub_tr2);
        diagnosticBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDiagnosticSelected();
            }
        });
        TableRow factoryDefBtn = (TableRow)v.findViewById(R.id.odu_sub_tr3);
        factoryDefBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFactoryResetSelected();
            }
        });
        // The title is requested each time the view is created, so it is set again when returning
        // to this fragment.
        mListener.onSubmenuSetTitle(R.string.odu_home_config_title);
        ((TextView)v.findViewById(R.id.odu_device_model_title)).setText(getString(R.string.odu_device_model) + ":");
        ((TextView)v.findViewById(R.id.odu_device_item_title)).setText(getString(R.string.odu_device_item_nr) + ":");
        ((TextView)v.findViewById(R.id.odu_device_fw_ver_title)).setText(getString(R.string.odu_device_fw_ver) + ":");
        return v;
    }

    @Override
    public void onDestroyView(){
        // Dropping the drawable before the view is destroyed releases the decoded bitmap held by
        // the image view.
        mItemImg.setImageDrawable(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clearing the image view reference here is why the pre-draw listener checks it for null
        // before removing itself.
        mItemImg = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The listener is cleared before the base detach, so click handlers firing after this
        // point would find no host.
        mListener = null;
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onConfigurationSelected();
        void onDiagnosticSelected();
        void onFactoryResetSelected();
        void onSubmenuSetTitle(int resId);
    }
}
