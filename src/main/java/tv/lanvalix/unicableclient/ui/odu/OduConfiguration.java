/*
 * Shows the connected outdoor unit's picture, description, model, item number and firmware version
 * next to the Bluetooth link state, and offers two entries: opening the device submenu and editing
 * the configuration. The link state comes from BluetoothConnectionManager and the device info from
 * DeviceCommunicationManager. Both are re-read in onCreateView, in onResume and when one of three
 * broadcasts arrives between onStart and onStop, and each refresh ends in updateBtStatus and
 * updateDeviceInfo. Pictures come from the static sImageRes table keyed by item number, falling
 * back to the base item number and then to a generic LNB or non-LNB picture, while ImageRes picks
 * the normal or grey drawable depending on the OEM build. The host activity must implement
 * OnFragmentInteractionListener, which receives the clicks and the screen title.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.db.ProductDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.helper.ImageHelper;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.ui.interfaces.IEnergySavingMonitor;

/**
 * The instance is retained across configuration changes (see onCreate), so the view fields are
 * reassigned in every onCreateView and the image views are cleared in onDestroyView.
 */
public class OduConfiguration extends Fragment {

    public static final int FRAGMENT_ID = 4;

    /**
     * May be null; isDeviceActive treats a null value as an inactive device, so the screen then
     * shows the disconnected picture.
     */
    private IOduListener.DeviceInfo mDeviceInfo = null;
    /**
     * Last known Bluetooth link state, seeded from BluetoothConnectionManager and afterwards
     * flipped by the GATT connected and disconnected broadcasts.
     */
    private boolean mConnected;
    private ImageView mItemImg;
    private TextView mDescText;
    private TextView mModelText;
    private TextView mItemText;
    private TextView mFirmwareVerText;
    private ImageView mBtIcon;
    private TextView mBtStatus;
    /**
     * Target size for bitmap decoding. The 512 defaults hold until onPreDraw stores the measured
     * size of mItemImg, so a refresh from onResume before the first draw decodes at 512x512 and
     * the pre-draw pass decodes again at the real size.
     */
    private int mFinalHeight = 512;
    private int mFinalWidth = 512;
    private ResourceHelper mResourceHelper;
    private OnFragmentInteractionListener mListener;
    /**
     * Optional, unlike mListener: it is set only when the host also implements
     * IEnergySavingMonitor.
     */
    private IEnergySavingMonitor mMonitor;

    public static OduConfiguration newInstance() {
        return new OduConfiguration();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is created only once, so onCreate does not run again after a
        // rotation; the monitor is invalidated here on creation and once more in onDestroy.
        setRetainInstance(true);
        mMonitor.invalidateMonitorState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_odu_configuration,
                container, false);

        LinearLayout layout = v.findViewById(R.id.odu_config_enter);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored unless a device is active, so mDeviceInfo is non-null in this
                // block.
                if (isDeviceActive()) {
                    int subRes;
                    // Same lookup order as updateDeviceInfo, but it takes the submenu variant. For
                    // example, ItemNumber 5624 is found directly and yields the item_5615 pair; an
                    // unlisted item whose BaseItemNumber is 5615 uses that entry; if neither is
                    // listed, the generic picture for IsLnb is used.
                    if (sImageRes.get(mDeviceInfo.ItemNumber) != null) {
                        subRes = sImageRes.get(mDeviceInfo.ItemNumber).getOduSubRes();
                    } else if (sImageRes.get(mDeviceInfo.BaseItemNumber) != null) {
                        subRes = sImageRes.get(mDeviceInfo.BaseItemNumber).getOduSubRes();
                    } else {
                        subRes = ImageRes.getDefaultSubRes(mDeviceInfo.IsLnb);
                    }
                    // When the product database has no entry for the item, an empty description is
                    // passed on rather than null.
                    ProductDb.ProductItem item = ProductDb.getInstance().tryGetItem(mDeviceInfo.ItemNumber);
                    mListener.onOduSubmenuClicked(mDeviceInfo.ItemNumber,
                            subRes,
                            mDeviceInfo.getModelString(),
                            item != null ? item.itemDescription : "",
                            mDeviceInfo.FirmwareVersion);
                }
            }
        });

        layout = v.findViewById(R.id.odu_config_edit);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarded unconditionally, even when no device is active.
                mListener.onConfigurationEditClicked();
            }
        });

        mItemImg = v.findViewById(R.id.odu_item_image);
        mDescText = v.findViewById(R.id.odu_device_desc);
        mModelText = v.findViewById(R.id.odu_device_model);
        mItemText = v.findViewById(R.id.odu_device_item);
        mFirmwareVerText = v.findViewById(R.id.odu_device_fw_ver);
        mBtIcon = v.findViewById(R.id.odu_bluetooth_icon);
        mBtStatus = v.findViewById(R.id.odu_bluetooth_status);

        // Read synchronously so the first layout already reflects the current state, before any
        // broadcast arrives.
        mConnected = BluetoothConnectionManager.getInstance().isConnected();
        mDeviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();

        // Labels are built from string resources with a colon appended in code.
        TextView title = v.findViewById(R.id.odu_device_model_title);
        title.setText(getString(R.string.odu_device_model) + ":");

        title = v.findViewById(R.id.odu_device_item_title);
        title.setText(getString(R.string.odu_device_item_nr) + ":");

        title = v.findViewById(R.id.odu_device_fw_ver_title);
        title.setText(getString(R.string.odu_device_fw_ver) + ":");

        mResourceHelper = new ResourceHelper(getActivity());

        updateBtStatus();

        // Pre-draw fires once the view has been measured. The listener removes itself first so the
        // re-decode runs only once per created view, and returning true lets that frame draw.
        mItemImg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mItemImg.getViewTreeObserver().removeOnPreDrawListener(this);

                // image view is now measured, so the bitmap can be sampled to its size
                mFinalHeight = mItemImg.getMeasuredHeight();
                mFinalWidth = mItemImg.getMeasuredWidth();

                updateDeviceInfo();
                return true;
            }
        });

        mListener.onOduConfigurationSetTitle(R.string.odu_home_config_title);

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the drawables lets the decoded bitmaps be released while the retained fragment
        // outlives its view.
        mBtIcon.setImageDrawable(null);
        mItemImg.setImageDrawable(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMonitor.invalidateMonitorState();
        // Cleared only at destroy because onDestroyView may be followed by a new onCreateView on
        // the same retained instance.
        mItemImg = null;
        mBtIcon = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener fails immediately instead of at the first
        // click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        if (context instanceof IEnergySavingMonitor) {
            mMonitor = (IEnergySavingMonitor) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mMonitor = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is live only between onStart and onStop. Registering and unregistering must
        // stay paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while the fragment was stopped were not received, so both states are
        // re-read before refreshing the views.
        mConnected = BluetoothConnectionManager.getInstance().isConnected();
        mDeviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
        updateBtStatus();
        updateDeviceInfo();
    }

    /**
     * Sets the Bluetooth icon, label and label colour. Demo mode takes precedence over mConnected
     * and gets a red label.
     */
    private void updateBtStatus() {

        if (BluetoothConnectionManager.getInstance().isDemoMode()) {
            mBtIcon.setImageResource(R.drawable.ic_bluetooth_black_24dp);
            mBtStatus.setText(R.string.settings_demo_title);
            mBtStatus.setTextColor(mResourceHelper.getColorForResource(android.R.color.holo_red_light));
        } else {
            if (mConnected) {
                mBtIcon.setImageResource(R.drawable.ic_bluetooth_black_24dp);
                mBtStatus.setText(R.string.odu_config_connected);
            } else {
                mBtIcon.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                mBtStatus.setText(R.string.odu_config_disconnected);
            }

            // The theme attribute resolves to a colour resource id. getResourceId falls back to
            // primary_text_dark when the attribute is not a resource reference, and the TypedArray
            // is recycled once the id has been read.
            TypedArray ta = getActivity().getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.textColorPrimaryInverse});
            int textColor = ta.getResourceId(0, android.R.color.primary_text_dark);
            mBtStatus.setTextColor(mResourceHelper.getColorForResource(textColor));
            ta.recycle();
        }
    }

    /**
     * Decodes the drawable sampled down to mFinalWidth by mFinalHeight, keeping memory use close
     * to the size of the view.
     */
    private void setImageRes(int imgRes) {
        try {
            Bitmap bitmap = ImageHelper.decodeSampledBitmapFromResource(getResources(),
                    imgRes,
                    mFinalWidth,
                    mFinalHeight);
            // A null result leaves the previously shown image in place.
            if (bitmap != null) {
                mItemImg.setImageDrawable(null);
                mItemImg.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
    }

    /**
     * Fills the picture and the four text fields from mDeviceInfo when a device is active, using
     * the item, base item and generic fallback order for the config variant of the picture.
     */
    private void updateDeviceInfo() {
        if (isDeviceActive()) {
            if (sImageRes.get(mDeviceInfo.ItemNumber) != null) {
                setImageRes(sImageRes.get(mDeviceInfo.ItemNumber).getOduConfigRes());
            } else if (sImageRes.get(mDeviceInfo.BaseItemNumber) != null) {
                setImageRes(sImageRes.get(mDeviceInfo.BaseItemNumber).getOduConfigRes());
            } else {
                setImageRes(ImageRes.getDefaultConfigRes(mDeviceInfo.IsLnb));
            }

            ProductDb.ProductItem item = ProductDb.getInstance().tryGetItem(mDeviceInfo.ItemNumber);
            mDescText.setText(item != null ? item.itemDescription : "");
            mItemText.setText(String.valueOf(mDeviceInfo.ItemNumber));
            mModelText.setText(mDeviceInfo.getModelString());
            mFirmwareVerText.setText(mDeviceInfo.getFwString());
        } else {
            // Without an active device, the disconnected picture is shown and all texts are
            // blanked.
            setImageRes(ImageRes.getDisconnectedRes());

            mDescText.setText(null);
            mItemText.setText(null);
            mModelText.setText(null);
            mFirmwareVerText.setText(null);
        }
    }

    /**
     * The filter admits only these three actions. Connect and disconnect just flip mConnected, a
     * device-info update re-reads mDeviceInfo, and every action ends in a full refresh of both
     * areas.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            } else if ("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF".equals(action)) {
                mDeviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
            }
            updateBtStatus();
            updateDeviceInfo();
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Holds one item's pair of drawables: a normal one and a grey one.
     */
    private static class ImageRes {
        private final int imgRes;
        private final int imgGreyRes;
        /**
         * Computed once when the class loads from the build constant, and true for the OEM_SBB and
         * OEM_MULTICHOICE builds.
         */
        private static boolean inverted =
                  BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB)
                ||BuildConfig.OEM_BUILD.equals(OemDefs.OEM_MULTICHOICE);

        ImageRes(int imgRes, int imgGreyRes) {
            this.imgRes = imgRes;
            this.imgGreyRes = imgGreyRes;
        }

        /**
         * The configuration screen normally uses imgRes and switches to the grey one when
         * inverted. getOduSubRes returns the opposite, so this screen and the submenu always get
         * different variants of the same item.
         */
        public int getOduConfigRes() {
            return inverted ? imgGreyRes : imgRes;
        }

        public int getOduSubRes() {
            return inverted ? imgRes : imgGreyRes;
        }

        /**
         * Generic pictures follow the same inversion rule as the per-item ones, chosen by whether
         * the device is an LNB.
         */
        public static int getDefaultConfigRes(boolean isLnb) {
            if (isLnb) {
                return inverted ? R.drawable.item_0_lnb_grey : R.drawable.item_0_lnb;
            } else {
                return inverted ? R.drawable.item_0_grey : R.drawable.item_0;
            }
        }

        public static int getDefaultSubRes(boolean isLnb) {
            if (isLnb) {
                return inverted ? R.drawable.item_0_lnb : R.drawable.item_0_lnb_grey;
            } else {
                return inverted ? R.drawable.item_0 : R.drawable.item_0_grey;
            }
        }

        public static int getDisconnectedRes() {
            return inverted ? R.drawable.dcss_disconnected_grey : R.drawable.dcss_disconnected;
        }
    }

    /**
     * True only with a link (real or demo) and device info whose own Connected flag is set. For
     * example, demo mode with mDeviceInfo null gives false.
     */
    private boolean isDeviceActive() {
        return (mConnected || BluetoothConnectionManager.getInstance().isDemoMode())
                && mDeviceInfo != null && mDeviceInfo.Connected;
    }

    /**
     * Keys are item numbers matched against ItemNumber and then BaseItemNumber. Several keys share
     * drawables, for example 5624, 5642 and 5679 reuse the item_5615 pair, and putting a key twice
     * would overwrite the earlier entry.
     */
    private static final SparseArray<ImageRes> sImageRes = new SparseArray<>();

    static {
        sImageRes.put(5151, new ImageRes(R.drawable.item_5151, R.drawable.item_5151_grey));
        sImageRes.put(5156, new ImageRes(R.drawable.item_5156, R.drawable.item_5156_grey));
        sImageRes.put(5227, new ImageRes(R.drawable.item_5227, R.drawable.item_5227_grey));
        sImageRes.put(5228, new ImageRes(R.drawable.item_5228, R.drawable.item_5228_grey));
        sImageRes.put(5235, new ImageRes(R.drawable.item_5235, R.drawable.item_5235_grey));
        sImageRes.put(5237, new ImageRes(R.drawable.item_5237, R.drawable.item_5237_grey));
        sImageRes.put(5274, new ImageRes(R.drawable.item_5274, R.drawable.item_5274_grey));
        sImageRes.put(5275, new ImageRes(R.drawable.item_5275, R.drawable.item_5275_grey));
        sImageRes.put(5278, new ImageRes(R.drawable.item_5278, R.drawable.item_5278_grey));
        sImageRes.put(5294, new ImageRes(R.drawable.item_5294, R.drawable.item_5294_grey));
        sImageRes.put(5334, new ImageRes(R.drawable.item_5334, R.drawable.item_5334_grey));
        sImageRes.put(5412, new ImageRes(R.drawable.item_5412, R.drawable.item_5412_grey));
        sImageRes.put(5413, new ImageRes(R.drawable.item_5413, R.drawable.item_5413_grey));
        sImageRes.put(5350, new ImageRes(R.drawable.item_5350, R.drawable.item_5350_grey));
        sImageRes.put(5351, new ImageRes(R.drawable.item_5351, R.drawable.item_5351_grey));
        sImageRes.put(5357, new ImageRes(R.drawable.item_5357, R.drawable.item_5357_grey));
        sImageRes.put(5360, new ImageRes(R.drawable.item_5375, R.drawable.item_5375_grey));
        sImageRes.put(5373, new ImageRes(R.drawable.item_5373, R.drawable.item_5373_grey));
        sImageRes.put(5374, new ImageRes(R.drawable.item_5374, R.drawable.item_5374_grey));
        sImageRes.put(5375, new ImageRes(R.drawable.item_5375, R.drawable.item_5375_grey));
        sImageRes.put(5376, new ImageRes(R.drawable.item_537x, R.drawable.item_537x_grey));
        sImageRes.put(5377, new ImageRes(R.drawable.item_537x, R.drawable.item_537x_grey));
        sImageRes.put(5387, new ImageRes(R.drawable.item_5387, R.drawable.item_5387_grey));
        sImageRes.put(5457, new ImageRes(R.drawable.item_5457, R.drawable.item_5457_grey));
        sImageRes.put(5458, new ImageRes(R.drawable.item_5458, R.drawable.item_5458_grey));
        sImageRes.put(5520, new ImageRes(R.drawable.item_5520, R.drawable.item_5520_grey));
        sImageRes.put(5521, new ImageRes(R.drawable.item_5521, R.drawable.item_5521_grey));
        sImageRes.put(5405, new ImageRes(R.drawable.item_5405, R.drawable.item_5405_grey));
        sImageRes.put(5611, new ImageRes(R.drawable.item_5611, R.drawable.item_5611_grey));
        sImageRes.put(5615, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5619, new ImageRes(R.drawable.item_5619_sbb, R.drawable.item_5619_sbb_grey));
        sImageRes.put(5620, new ImageRes(R.drawable.item_5620, R.drawable.item_5620_grey));
        sImageRes.put(5621, new ImageRes(R.drawable.item_5621, R.drawable.item_5621_grey));
        sImageRes.put(5623, new ImageRes(R.drawable.item_5623, R.drawable.item_5623_grey));
        sImageRes.put(5624, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5642, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5643, new ImageRes(R.drawable.item_5643, R.drawable.item_5643_grey));
        sImageRes.put(5657, new ImageRes(R.drawable.item_5657, R.drawable.item_5657_grey));
        sImageRes.put(5679, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5687, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5693, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5694, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5699, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5700, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5703, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5704, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5707, new ImageRes(R.drawable.item_5278, R.drawable.item_5278_grey));
        sImageRes.put(5762, new ImageRes(R.drawable.item_5762, R.drawable.item_5762_grey));
        sImageRes.put(5763, new ImageRes(R.drawable.item_5763, R.drawable.item_5763_grey));
        sImageRes.put(5764, new ImageRes(R.drawable.item_5615, R.drawable.item_5615_grey));
        sImageRes.put(5851, new ImageRes(R.drawable.item_5851, R.drawable.item_5851_grey));
        sImageRes.put(5852, new ImageRes(R.drawable.item_5852, R.drawable.item_5852_grey));
        sImageRes.put(6051, new ImageRes(R.drawable.item_6051, R.drawable.item_6051_grey));
        sImageRes.put(6061, new ImageRes(R.drawable.item_6061, R.drawable.item_6061_grey));
        sImageRes.put(6097, new ImageRes(R.drawable.item_6097, R.drawable.item_6097_grey));
        sImageRes.put(6098, new ImageRes(R.drawable.item_6098, R.drawable.item_6098_grey));
        sImageRes.put(6099, new ImageRes(R.drawable.item_6099, R.drawable.item_6099_grey));
        sImageRes.put(6100, new ImageRes(R.drawable.item_6100, R.drawable.item_6100_grey));
        sImageRes.put(6113, new ImageRes(R.drawable.item_6113, R.drawable.item_6113_grey));
        sImageRes.put(6114, new ImageRes(R.drawable.item_6114, R.drawable.item_6114_grey));
        sImageRes.put(6207, new ImageRes(R.drawable.item_6207, R.drawable.item_6207_grey));
        sImageRes.put(6208, new ImageRes(R.drawable.item_6208, R.drawable.item_6208_grey));
        sImageRes.put(6262, new ImageRes(R.drawable.item_6262, R.drawable.item_6262_grey));
        sImageRes.put(6217, new ImageRes(R.drawable.item_6217, R.drawable.item_6217_grey));
    }

    /**
     * onOduSubmenuClicked receives the item number, the submenu picture resource, the model
     * string, the description (possibly empty) and the firmware version.
     */
    public interface OnFragmentInteractionListener {
        void onOduSubmenuClicked(int nItem, int nImageRes, String model, String desc, int version);

        void onOduConfigurationSetTitle(int TitleRes);

        void onConfigurationEditClicked();
    }
}
