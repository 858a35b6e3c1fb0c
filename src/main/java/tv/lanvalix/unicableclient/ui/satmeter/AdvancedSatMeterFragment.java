/*
 * Drives a screen that shows the transponders of one chosen transponder list with their live
 * signal readings, collected round-robin through a signal delegate fragment found by tag. A
 * NumberPicker picks the list, and a RecyclerView shows its entries as rows or as a mosaic grid. A
 * BroadcastReceiver takes each signal notification, checks it against the expected transponder,
 * stores it and asks the delegate for the next one. In installation-and-report mode, numbered
 * measurement rounds are collected into the InstallationReport singleton under Start/Stop and
 * Clear buttons; otherwise the screen polls continuously. The host activity must implement
 * OnFragmentInteractionListener, and the delegate fragment must already be registered under its
 * tag when onCreate runs.
 */
package tv.lanvalix.unicableclient.ui.satmeter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.IAMSatMeterConfig;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.installation.delegate.AMSignalLevelDelegate;
import tv.lanvalix.unicableclient.ui.installation.view.MeasureButton;
import tv.lanvalix.unicableclient.ui.interfaces.IEnergySavingMonitor;
import tv.lanvalix.unicableclient.ui.interfaces.ISignalLevelDelegate;
import tv.lanvalix.unicableclient.ui.odu.ConfigurationEditActivity;
import tv.lanvalix.unicableclient.ui.satmeter.adapter.AdvancedTpListAdapter;
import tv.lanvalix.unicableclient.ui.satmeter.adapter.AdvancedTpListWrapper;

public class AdvancedSatMeterFragment extends Fragment
        implements AdvancedTpListAdapter.TransponderActionListener {
    private static final String TAG = AdvancedSatMeterFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    /**
     * Records which side of the anchor the mosaic popup is on (true means below, with an upward
     * tip), so the scroll listener repositions the popup only when that side flips.
     */
    boolean tipUpOrDown = false;
    /* TP Lists picker */
    private NumberPicker mListPicker;
    /**
     * Created only when at least one list exists, and rebuilt whenever the selected list changes;
     * every use below checks it for null.
     */
    private AdvancedTpListAdapter mListAdapter;
    private PrefsManager mPrefsManager;
    private RecyclerView mTpRecycler;
    private Button mStartBtn;
    private Button mClearBtn;
    /**
     * True only while an installation-and-report round is running; it is kept across recreation
     * through onSaveInstanceState and decides whether pause and resume stop and restart
     * acquisition in that mode.
     */
    private boolean mCollectingStarted = false;
    /**
     * Taken from the delegate in onCreate; it switches the whole screen between continuous
     * monitoring and counted measurement rounds.
     */
    private boolean mInstAndRepInstance;
    /**
     * Number of completed measurement rounds, kept in step with InstallationReport; it is passed
     * to completeSignalAcquisition and then incremented.
     */
    private int mMesureCounter = 0;
    private int mMeasurementTime = 0;
    private ISignalLevelDelegate mSignalDelegate;
    private IAMSatMeterConfig mSatMeterConfig;
    private IEnergySavingMonitor mMonitor;
    private LinearLayout mMeasureLayout;
    /**
     * While true, the receiver stops auto-scrolling the list to the transponder being measured, so
     * the list doesn't scroll against the user's finger.
     */
    private boolean mListTouchCaptured = false;
    private boolean mPosChanged = false;
    /**
     * True while the delegate is cycling through transponders; the receiver ignores signal
     * notifications while it is false.
     */
    private boolean mRoundRobinStarted;
    /**
     * Set when the list changed while polling was already running; the next notification then
     * restarts the request from the first transponder instead of advancing.
     */
    private boolean mRestartRequested = false;
    /**
     * Picker position the user last scrolled to; it is committed to the config only when scrolling
     * stops and onTpListSelected runs.
     */
    private int mLastSelectedListPos;
    private final InstallationReport.MeasureType mMeasureType = InstallationReport.MeasureType.MEASURE_TYPE_TP_LIST;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to decide how the
     * lists are reloaded.
     */
    private static final int TP_LIST_ADD = 0;
    private static final int TP_LIST_EDIT = 1;
    private static final int TP_LIST_DROPBOX = 2;
    private boolean mMosaicEnabled = false;
    private ImageView mMosaicBtn;

    /**
     * Wrappers around the selected list's transponders; the adapter is built on this list, so it
     * is cleared and refilled in place instead of being replaced.
     */
    List<AdvancedTpListWrapper> mViewModel = new ArrayList<>();

    public static AdvancedSatMeterFragment newInstance() {
        return new AdvancedSatMeterFragment();
    }

    /**
     * Reads the extra timeout from the report settings, defaulting to 0; the value is stamped onto
     * every received sample as its measurement time.
     */
    private int getMeasurementTime() {
        Context ctx = getContext();
        SharedPreferences reportSettings = ctx.getSharedPreferences("ReportSettings",
                Context.MODE_PRIVATE);
        return reportSettings.getInt("ExtraTimeout", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as mViewModel and the counters across
        // configuration changes instead of recreating them.
        setRetainInstance(true);
        FragmentManager fragmentManager = getFragmentManager();
        // One fragment found by this tag serves as both the signal delegate and the sat-meter
        // config; if none is found, both stay null and later calls on them fail.
        Fragment fragment = fragmentManager.findFragmentByTag("SignalLevelDelegate");
        if (fragment instanceof ISignalLevelDelegate) {
            mSignalDelegate = (ISignalLevelDelegate) fragment;
            if (mSignalDelegate instanceof AMSignalLevelDelegate)
                mInstAndRepInstance = ((AMSignalLevelDelegate) mSignalDelegate).isInstallAndReportInstance();
        }
        // don't add if installation and reporting instance
        if (!mInstAndRepInstance)
            setHasOptionsMenu(true);
        // The config supplies the selected list position and its transponders, which every list
        // operation below reads.
        if (fragment instanceof IAMSatMeterConfig) {
            mSatMeterConfig = (IAMSatMeterConfig) fragment;
        }
        mMonitor.invalidateMonitorState();
        mMeasurementTime = getMeasurementTime();
        // Resumes the round count from the report, so a recreated screen keeps numbering after
        // rounds already stored.
        if (InstallationReport.getInstance().getMeasurementsCount() > 0)
            mMesureCounter = InstallationReport.getInstance().getMeasurementsCount();
        /* Build data model */
        if (!TpListsConfig.getInstance().getTpList().isEmpty()) {
            mViewModel.clear();
            for (TpList.Transponder element:mSatMeterConfig.getSelectedAdvTpList()) {
                mViewModel.add(new AdvancedTpListWrapper(element));
            }

            mListAdapter = new AdvancedTpListAdapter(getContext(), mViewModel, this);
            mListAdapter.setHasStableIds(true);
        }
        // Restores whether a round was running when the fragment was recreated from saved state.
        if (savedInstanceState != null)
            mCollectingStarted = savedInstanceState.getBoolean("collecting_started");

        mPrefsManager = new PrefsManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_sat_meter, container, false);
        getActivity().setTitle(R.string.tp_lists);
        mListPicker = view.findViewById(R.id.advanced_tp_picker);
        // The minimum stays 0; updateListValues sets the maximum from the number of lists.
        mListPicker.setMinValue(0);
        /* load initial values */
        updateListValues();
        mListPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int newValue) {
                mLastSelectedListPos = newValue;
            }
        });
        // Only the idle state commits a selection, so a fling through several lists switches the
        // data once, when the wheel settles.
        mListPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                        Log.d(TAG, "SCROLL_STATE_IDLE");
                        // When stored measurements exist, switching lists would discard them, so
                        // the user is asked first; declining moves the picker back to the
                        // committed position.
                        if (isMakingMeasurements()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
                            AlertDialog dialog = builder.setMessage(R.string.warn_measures_clear)
                                    .setPositiveButton(R.string.response_yes, (dialogInterface, i) -> onTpListSelected())
                                    .setNegativeButton(R.string.response_no, (dialogInterface, i) -> {
                                        mLastSelectedListPos = mSatMeterConfig.getSelectedListPos();
                                        mListPicker.setValue(mLastSelectedListPos);
                                    }).create();
                            dialog.getWindow().setGravity(Gravity.TOP);
                            dialog.show();
                            break;
                        }
                        onTpListSelected();
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
                        Log.d(TAG, "SCROLL_STATE_FLING");
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
                        mPosChanged = false;
                        onTpListUnselected();
                        break;
                    default:
                        break;
                }

            }
        });
        // Must run after updateListValues, since the picker can only take a value within the
        // maximum set there.
        mLastSelectedListPos = mSatMeterConfig.getSelectedListPos();
        mListPicker.setValue(mLastSelectedListPos);
        mTpRecycler = view.findViewById(R.id.advanced_tp_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // Sized to the full list count so every row stays cached instead of being rebound while
        // live readings arrive.
        mTpRecycler.setItemViewCacheSize(TpListsConfig.getInstance().getTpList().size());
        mTpRecycler.setAdapter(mListAdapter);
        mTpRecycler.setHasFixedSize(true);
        mTpRecycler.setLayoutManager(llm);
        // No item animator, so the frequent per-row change notifications don't trigger animations.
        mTpRecycler.setItemAnimator(null);
        // Returning false leaves normal scrolling untouched; the listener only flags the touch,
        // and in report mode it does so only while a round runs.
        mTpRecycler.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                mListTouchCaptured = (!mInstAndRepInstance || mCollectingStarted);
            return false;
        });


        Button button = (Button) view.findViewById(R.id.advanced_tp_back_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the round-robin before the request is cancelled and the activity is told
                // to go back, so late notifications are ignored.
                mRoundRobinStarted = false;
                mSignalDelegate.cancelTpSignalRequest(false);
                mListener.onAdvSatMeterBackClicked();
            }
        });
        mClearBtn = view.findViewById(R.id.installation_clear_measurements);
        mStartBtn = view.findViewById(R.id.advanced_tp_start);
        mMeasureLayout = view.findViewById(R.id.installation_measure_layout);
        mMosaicBtn = view.findViewById(R.id.advanced_mosaic_btn);
        mMosaicBtn.setOnClickListener(clickView -> {
            mMosaicEnabled = !mMosaicEnabled;
            updateTpRecycler();
            mMosaicBtn.setImageDrawable(mMosaicEnabled ? getResources().getDrawable(R.drawable.ic_list_layout) :
                    getResources().getDrawable(R.drawable.ic_grid_layout));
            mPrefsManager.setLastMosaicViewEnabled(mMosaicEnabled);
        });
        // The mosaic choice is restored from preferences, and the icon shows the layout that a tap
        // will switch to.
        mMosaicEnabled = mPrefsManager.getLastMosaicViewEnabled();
        mMosaicBtn.setImageDrawable(mMosaicEnabled ? getResources().getDrawable(R.drawable.ic_list_layout) :
                getResources().getDrawable(R.drawable.ic_grid_layout));
        // update interface
        updateTpRecycler();

        /* if installation and reporting instance, then enable measurements*/
        if (mInstAndRepInstance){
            mMeasureLayout.setVisibility(View.VISIBLE);
            // Passing -1 makes updateButtonsState take the delegate's current locking index.
            updateButtonsState(-1);
            mClearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is only offered when the report holds at least one round;
                    // confirming clears the selected list's readings and removes the newest round.
                    if (InstallationReport.getInstance().getMeasurementsCount() > 0) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    TpListsConfig.getInstance().clearSelectedListMeasurements();
                                    clearLastMeasurement();
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
                        builder.setTitle(R.string.clear_last_measurement)
                                .setMessage(R.string.sure_continue)
                                .setPositiveButton(getString(R.string.response_yes), listener)
                                .setNegativeButton(getString(R.string.response_no), listener)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.getWindow().setGravity(Gravity.TOP);
                        dialog.show();
                    }
                }
            });
            mStartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStartClicked();
                }
            });
            // Start is usable only if at least one list exists; onStartClicked checks this again.
            mStartBtn.setEnabled(!TpListsConfig.getInstance().getTpList().isEmpty());
        }

        // update data source
        /* retrieve report data if necessary */
        if (mInstAndRepInstance)
            refreshDataSource();
        // Tells the host that the view is built, after the data source has been filled.
        mListener.onAdvSatMeterLoaded();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the adapter release its view holders from the recycler before the view is gone.
        if (mListAdapter != null)
            mListAdapter.releaseViewHolder(mTpRecycler);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The host activity must implement the listener; attaching to any other context fails
            // at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // The energy-saving monitor is optional here, but onCreate calls it without a null check.
        if (context instanceof IEnergySavingMonitor)
            mMonitor = (IEnergySavingMonitor) context;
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
        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_NOTIF");
        filter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP");
        // The receiver is registered from start to stop only, so notifications that arrive while
        // stopped are not handled here.
        getContext().registerReceiver(mSignalReceiver, filter);
        if(mListAdapter != null)
            mListAdapter.updateSignalConfiguration();

        /* populate screen data */
        invalidateDisplayedData();
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(mSignalReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing true only cancels the request and skips onCancelSignalRequest, so
        // mCollectingStarted survives the pause and onResume restarts the running round.
        if (!mInstAndRepInstance || mCollectingStarted)
            stopSignalAcquisition(true);
        mRoundRobinStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        /* restart signal request */
        if (!mInstAndRepInstance || mCollectingStarted)
            startSignalAcquisition(false);
        /* populate screen data */
        invalidateDisplayedData();
        mListener.setActionBarHiding(true);
        // A new visit starts with auto-scroll allowed again.
        mListTouchCaptured = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the running flag is saved; the readings themselves live in the singletons.
        outState.putBoolean("collecting_started", mCollectingStarted);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_tp_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Edit and delete are enabled only when the selected position indexes a non-null list, so
        // a position of -1 after deleting the last list disables them.
        boolean shouldEdit = mSatMeterConfig.getSelectedListPos() >= 0 &&
                mSatMeterConfig.getSelectedListPos() < TpListsConfig.getInstance().getTpList().size() &&
                TpListsConfig.getInstance().getTpList().get(mSatMeterConfig.getSelectedListPos()) != null;
        menu.findItem(R.id.advanced_tp_edit).setEnabled(shouldEdit);
        menu.findItem(R.id.advanced_tp_delete).setEnabled(shouldEdit);
        // The upload entry is hidden unless hasDropboxLink finds a stored credential.
        if (!hasDropboxLink())
            menu.findItem(R.id.advanced_dropbox).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.advanced_tp_new:
                intent = new Intent(getContext(), AdvancedTpListEditActivity.class);
                startActivityForResult(intent, TP_LIST_ADD);
                // The button is enabled before any result returns, so it is enabled even if the
                // user backs out of the editor.
                mStartBtn.setEnabled(true);
                return true;
            case R.id.advanced_tp_edit:
                intent = new Intent(getContext(), AdvancedTpListEditActivity.class);
                intent.putExtra("tv.lanvalix.unicableclient.ui.installation.equipment.TP_LIST_POSITION", TpListsConfig.getInstance().getSelectedListPos());
                startActivityForResult(intent, TP_LIST_EDIT);
                return true;
            case R.id.advanced_tp_delete:
                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                        .setPositiveButton(getString(R.string.response_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The last index is taken before removal; if the removed list was
                                // the last one, the selection moves back by one. For example, with
                                // 3 lists and index 2 deleted, the selection becomes 1, and
                                // deleting the only list leaves -1.
                                int lastPos = TpListsConfig.getInstance().getTpList().size() - 1;
                                TpListsConfig.getInstance().getTpList().remove(mSatMeterConfig.getSelectedListPos());
                                if(mSatMeterConfig.getSelectedListPos() == lastPos)
                                    mSatMeterConfig.setSelectedListPos(mSatMeterConfig.getSelectedListPos() - 1);
                                mListPicker.setValue(mSatMeterConfig.getSelectedListPos());
                                updateListValues();
                                // With lists left, the adapter is rebuilt on the new selection;
                                // polling restarts on the next notification in monitoring mode,
                                // while in report mode the running round is cancelled.
                                if (!TpListsConfig.getInstance().getTpList().isEmpty()) {
                                    updateViewModel(mSatMeterConfig.getSelectedAdvTpList());
                                    mListAdapter = new AdvancedTpListAdapter(getContext(), mViewModel, AdvancedSatMeterFragment.this);
                                    mTpRecycler.setItemViewCacheSize(mSatMeterConfig.getSelectedAdvTpList().size());
                                    mListAdapter.setHasStableIds(true);
                                    mTpRecycler.setAdapter(mListAdapter);
                                    updateTpRecycler();
                                    if (!mInstAndRepInstance)
                                        mRestartRequested = true;
                                    else {
                                        mSignalDelegate.cancelTpSignalRequest(false);
                                        onCancelSignalRequest();
                                    }
                                } else {
                                    mSignalDelegate.cancelTpSignalRequest(false);
                                    onCancelSignalRequest();
                                    mListAdapter.clearDataSet();
                                    mListAdapter.notifyDataSetChanged();
                                    mStartBtn.setEnabled(false);
                                }
                                // The change is saved, and the report's measurement lists are
                                // resized to the new selection, which resets the round count.
                                TpListsConfig.getInstance().save(getContext(), true);
                                initNewMeasurements();
                                getActivity().invalidateOptionsMenu();
                            }
                        })
                        .setNegativeButton(getString(R.string.response_no), null)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.tp_list_delete_warning) +
                                " " + TpListsConfig.getInstance().getTpList().get(mSatMeterConfig.getSelectedListPos()).getName()
                        ).create();
                dialog.getWindow().setGravity(Gravity.TOP);
                dialog.show();
                return true;
            case R.id.advanced_dropbox:
                intent = new Intent(getContext(), ConfigurationEditActivity.class);
                // Opens the configuration editor for transponder-list content; its result is
                // handled under TP_LIST_DROPBOX.
                intent.putExtra("tv.lanvalix.unicableclient.ui.odu.FILE_CONTENT_TYPE", ConfigurationEditActivity.FileContentType.TP_LIST);
                startActivityForResult(intent, TP_LIST_DROPBOX);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TP_LIST_ADD) {
            // Only result code 1 reloads; the lists are re-read from storage and sorted, and the
            // newest one, which the editor appended last, is selected again by its name.
            if (resultCode == 1) {
                List<TpList> lists = TpListsConfig.getInstance().getTpList();
                String newName = lists.isEmpty() ? null : lists.get(lists.size() - 1).getName();
                /* Reload TpLists configuration */
                TpListsConfig.getInstance().init(getContext());
                /* update list values */
                int lastPos;
                updateListValues();
                if(TpListsConfig.getInstance().getTpList().size() > 0) {
                    lastPos = TpListsConfig.getInstance().getTpList().size() - 1;
                    for (int i = 0; i < lastPos; i++) {
                        if (TpListsConfig.getInstance().getTpList().get(i).getName().equals(newName)) {
                            lastPos = i;
                            break;
                        }
                    }
                    mSatMeterConfig.setSelectedListPos(lastPos);
                    mListPicker.setValue(mSatMeterConfig.getSelectedListPos());
                }
                updateViewModel(mSatMeterConfig.getSelectedAdvTpList());
                mListAdapter = new AdvancedTpListAdapter(getContext(), mViewModel, AdvancedSatMeterFragment.this);
                mTpRecycler.setItemViewCacheSize(mSatMeterConfig.getSelectedAdvTpList().size());
                mListAdapter.setHasStableIds(true);
                mTpRecycler.setAdapter(mListAdapter);
                updateTpRecycler();
                getActivity().invalidateOptionsMenu();
            }
        } else if (requestCode == TP_LIST_EDIT) {
            // Only result code 2 refreshes; the edited list stays selected and the model is
            // rebuilt through notifyDataChanged.
            if (resultCode == 2) {
                mTpRecycler.setItemViewCacheSize(mSatMeterConfig.getSelectedAdvTpList().size());
                notifyDataChanged();
                mListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == TP_LIST_DROPBOX) {
        /* Reload TpLists configuration */
            TpListsConfig.getInstance().init(getContext());
            /* update list values */
            updateListValues();
            /* handle the case in which there's no more tp lists */
            if (TpListsConfig.getInstance().getTpList().isEmpty() ||
                    mSatMeterConfig.getSelectedListPos() == -1 ||
                    mSatMeterConfig.getSelectedListPos() >= TpListsConfig.getInstance().getTpList().size()) {
                int lastPos = TpListsConfig.getInstance().getTpList().size() - 1;
                mSatMeterConfig.setSelectedListPos(lastPos);
            }
            /* update selected list transponders */
            updateViewModel(mSatMeterConfig.getSelectedAdvTpList());
            // The adapter is rebuilt only if lists remain; otherwise the old adapter stays in
            // place over the now empty model.
            if (!TpListsConfig.getInstance().getTpList().isEmpty()) {
                mListAdapter = new AdvancedTpListAdapter(getContext(), mViewModel, AdvancedSatMeterFragment.this);
                mTpRecycler.setItemViewCacheSize(mSatMeterConfig.getSelectedAdvTpList().size());
                mListAdapter.setHasStableIds(true);
                mTpRecycler.setAdapter(mListAdapter);
                updateTpRecycler();
            }
            invalidateDisplayedData();
            getActivity().invalidateOptionsMenu();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refills the shared model in place, so an adapter already bound to mViewModel sees the new
     * entries once it is notified.
     */
    private void updateViewModel(List<TpList.Transponder> adv_list) {
        mViewModel.clear();
        for(TpList.Transponder element:adv_list) {
            mViewModel.add(new AdvancedTpListWrapper(element));
        }
    }

    private void invalidateDisplayedData() {
        // Rebinds every row of the selected list so changed readings or layout modes show, without
        // rebuilding the adapter.
        if(mListAdapter != null)
            mListAdapter.notifyItemRangeChanged(0, TpListsConfig.getInstance().getSelectedList().size());

    }

    private void clearLastMeasurement() {
        // The counter never goes below zero, even if the report has already been emptied.
        if(mMesureCounter >0)
            mMesureCounter--;
        InstallationReport.getInstance().clearLastMeasurement();
        InstallationReport.getInstance().dumpMeasurements(getContext());
        // When no rounds remain, the report lists are prepared again and the rows rebuilt from the
        // live list, since no stored round is left to show.
        if (InstallationReport.getInstance().getMeasurementsCount() == 0) {
            initNewMeasurements();
            updateViewModel(mSatMeterConfig.getSelectedAdvTpList());
        }
        updateButtonsState(-1);
        refreshDataSource();
        invalidateDisplayedData();
    }

    /**
     * Resets the round count and sizes the report's per-transponder lists to the selected list,
     * under the tp-list measure type.
     */
    private void initNewMeasurements() {
        mMesureCounter = 0;
        InstallationReport.getInstance().prepareMeasurementsLists(mMeasureType, mSatMeterConfig.getSelectedAdvTpList().size());
    }

    /**
     * Also syncs mMesureCounter with the report, so callers get the current round count as a side
     * effect.
     */
    public boolean isMakingMeasurements() {
        mMesureCounter = InstallationReport.getInstance().getMeasurementsCount();
        return (mMesureCounter > 0);
    }

    private void updateTpRecycler() {
        // Returns early because this can run before the view exists or after it is destroyed.
        if (mTpRecycler == null)
            return;
        for (int i = 0; i < mTpRecycler.getItemDecorationCount(); i++) {
            RecyclerView.ItemDecoration itemDecoration = mTpRecycler.getItemDecorationAt(i);
            mTpRecycler.removeItemDecoration(itemDecoration);
        }
        // Mosaic mode uses a grid whose column count fits the screen width; landscape halves the
        // width used for the grid.
        if (mMosaicEnabled) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int orientation = getResources().getConfiguration().orientation;
            int divider = 1;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape
                divider = 2;
            } else {
                // In portrait
                divider = 1;
            }
            // Screen width per half in landscape, minus the frame margin on both sides; for
            // example, 1080 px in portrait with a margin term of 32 px leaves 1048 px.
            float totalWidth = (float) metrics.widthPixels / divider -
                    getResources().getDimension(R.dimen.margin_frame) * 2 / divider;
            int columns = calculateMosaicColumns(totalWidth);
            // One density-pixel gap between cells. The side margin centres the grid: with 1000 px,
            // density 2 and 15 columns, cells take (15 x 33 - 1) x 2 = 988 px, leaving 6 px on
            // each side.
            SpacesItemDecoration decoration = new SpacesItemDecoration((int) (metrics.density * 1),
                    (int) ((totalWidth - (columns * 33 - 1) * metrics.density) / 2),
                    columns);
            mTpRecycler.setLayoutManager(new GridLayoutManager(getContext(), columns));
            mTpRecycler.addItemDecoration(decoration);
            if (mListAdapter != null)
                mListAdapter.enableMosaicViewType();
        } else {
            mTpRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            mTpRecycler.addItemDecoration(decoration);
            if (mListAdapter != null)
                mListAdapter.enableDefaultViewType();
        }
    }

    private int calculateMosaicColumns(float availableWidth) {
        // Each mosaic cell is taken as 30 dp wide plus a 3 dp gap. For example, 1000 px at density
        // 2 is 500 dp, and 500 / 33 = 15.15, which truncates to 15 columns.
        float width = availableWidth / getResources().getDisplayMetrics().density / (30 + 3);
        return (int) width;
    }

    @Override
    public void onAdvancedTransponderSelected(int transponderId, View v) {
        // In mosaic mode a tap shows a popup with the transponder's satellite, parameters, LNB
        // setting, level and quality; in list mode the tap goes to the host activity.
        if (mMosaicEnabled)  {
            // The transponder is looked up in the currently selected list by the index the adapter
            // reports.
            TpList list = TpListsConfig.getInstance().getTpList().get(mSatMeterConfig.getSelectedListPos());
            // take element from list rows
            TpList.Transponder transponder = list != null ? list.getTransponders().get(transponderId) : null;
            if (transponder == null)
                return;
            TransponderData data = transponder.getSignalData();
            String level = String.format(Locale.getDefault(), "%s dB\u03bcV (%s dBm)", data.getStrengthDbuv(), data.getStrengthDbm());
            String quality = String.format(Locale.getDefault(), "\tMER: %.1f dB\n\tLKM: %.1f dB\n\tSNR: %.1f dB",
                    data.getMerDb(), data.getLinkMargin(), data.getSnrDb());
            String extendedHint = String.format(Locale.getDefault(), "%s\n%s\n%s\n\n%s: %s\n%s:\n%s", transponder.getSat().getName(),
                    transponder.getTpParams().toString(), LnbSettings.oneLineString(transponder.getSat().getLnbSettings().getLnbConfig()),
                    getString(R.string.tp_signal_title), level, getString(R.string.summary_signal), quality);
            // get resources metrics
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // get root
            ConstraintLayout root = getView().findViewById(R.id.advanced_container);
            // create popup window
            PopupWindow popupWindow = new PopupWindow(getContext());
            // create text view to be inflated
            TextView textView = new TextView(getContext());
            // create tip view
            View tipView = new View(getContext());
            // style text view
            textView.setBackgroundResource(R.drawable.pop_over_bg);
            textView.setPadding(12, 12, 12 ,12);
            textView.setText(extendedHint);
            textView.setTextColor(getResources().getColor(R.color.primary_text_legacy_material_light));
            // measure text view
            textView.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The text is measured against the container width before showing, because its height
            // decides whether the popup fits below the cell.
            int popupHeight = textView.getMeasuredHeight();
            // set text view as popup window content
            popupWindow.setContentView(textView);
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            // With focus and outside touches set, a tap elsewhere dismisses the popup, which then
            // removes the tip and the scroll listener.
            popupWindow.setFocusable(true);
            // calculate anchor point position wrt to container
            Point position = calculateTipOffset(v, mTpRecycler, root);
            // create layout params and set margins
            ConstraintLayout.LayoutParams tipParams = getTipLayoutParams(position, v);
            // The density is cast before multiplying, so 2.625 gives a 6 px gap. With a 1200 px
            // container, y 900, popup 300 and cell 100 at density 2, 900 + 300 + 100 + 6 = 1306 >
            // 1200, so the popup opens above the cell, pulled up by its own height plus the cell
            // and gap.
            if (position.y + popupHeight + v.getHeight() + (int) metrics.density * 3 > root.getHeight()) {
                tipView.setBackgroundResource(R.drawable.tip_down);
                popupWindow.showAsDropDown(v, 0, -popupHeight - v.getHeight() - (int) metrics.density * 3);
                // With the popup above, the tip sits at the top edge of the cell rather than the
                // bottom edge set by getTipLayoutParams.
                tipParams.topMargin = position.y;
                tipUpOrDown = false;
            } else {
                tipView.setBackgroundResource(R.drawable.tip_up);
                popupWindow.showAsDropDown(v, 0, 0);
                tipUpOrDown = true;
            }
            // add tip view
            root.addView(tipView, tipParams);
            // watch for scrolling
            int layoutPosition = mTpRecycler.getChildLayoutPosition(v);
            ViewTreeObserver.OnScrollChangedListener scrollChangedListener = () -> {
                // The anchor is looked up again on each scroll; once it is no longer laid out, the
                // popup is dismissed.
                View currentAnchor = mTpRecycler.getLayoutManager().findViewByPosition(layoutPosition);
                if (currentAnchor != null) {
                    Point newPosition = calculateTipOffset(currentAnchor, mTpRecycler, root);
                    ConstraintLayout.LayoutParams newParams = getTipLayoutParams(newPosition, currentAnchor);
                    // update tip
                    if (newPosition.y + popupHeight + currentAnchor.getHeight() + (int) metrics.density * 3 > root.getHeight()) {
                        tipView.setBackgroundResource(R.drawable.tip_down);
                        // The popup is moved only when it has to switch sides; the tip is
                        // repositioned on every scroll event.
                        if (tipUpOrDown) {
                            // update popup window
                            popupWindow.update(currentAnchor, 0, -popupHeight - currentAnchor.getHeight() - (int) metrics.density * 3, -1, -1);
                        }
                        newParams.topMargin = newPosition.y;
                        tipUpOrDown = false;
                    } else {
                        tipView.setBackgroundResource(R.drawable.tip_up);
                        if (!tipUpOrDown) {
                            // update popup window
                            popupWindow.update(currentAnchor, 0, 0, -1, -1);
                        }
                        tipUpOrDown = true;
                    }
                    tipView.setLayoutParams(newParams);
                } else
                    popupWindow.dismiss();
            };
            // The listener is added to the tree observer the cell has while attached, and is
            // removed from that same observer when the popup closes.
            ViewTreeObserver treeObserver = v.getViewTreeObserver();
            treeObserver.addOnScrollChangedListener(scrollChangedListener);
            popupWindow.setOnDismissListener(() -> {
                root.removeView(tipView);
                treeObserver.removeOnScrollChangedListener(scrollChangedListener);
            });
        } else
            mListener.handleAdvancedTransponderSelected(transponderId);
    }

    /**
     * Returns the anchor's top-left in container coordinates, minus the frame margin, by mapping
     * the cell into the recycler and then the recycler into the container.
     */
    private Point calculateTipOffset(View anchor, RecyclerView recyclerView, ConstraintLayout root) {
        Rect offsetViewBounds = new Rect();
        Rect myParentBounds = new Rect();
        anchor.getDrawingRect(offsetViewBounds);
        recyclerView.offsetDescendantRectToMyCoords(anchor, offsetViewBounds);
        // calculate offsets between recyclerview and container
        root.offsetDescendantRectToMyCoords(recyclerView, myParentBounds);
        // row offset
        int tipOffset = (int) getResources().getDimension(R.dimen.margin_frame);
        // final offsets
        int my_offset_y = offsetViewBounds.top + myParentBounds.top - tipOffset;
        int my_offset_x = offsetViewBounds.left + myParentBounds.left - tipOffset;
        return new Point(my_offset_x, my_offset_y);
    }

    private ConstraintLayout.LayoutParams getTipLayoutParams(Point offsets, View anchor) {
        // The tip is a 50 x 25 px view centred on the anchor with its bottom on the anchor's
        // bottom; for a 90 px cell at x 100, the left margin is 100 + 20 = 120.
        ConstraintLayout.LayoutParams tipParams = new ConstraintLayout.LayoutParams(50, 25);
        tipParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        tipParams.leftMargin = offsets.x + (anchor.getWidth() - 50) / 2;
        tipParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        tipParams.topMargin = offsets.y + anchor.getHeight() - 25;
        return tipParams;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called for a tap on a row in list mode, with the transponder's index in the selected
         * list.
         */
        void handleAdvancedTransponderSelected(int transponderId);

        void onAdvSatMeterLoaded();

        void onAdvSatMeterBackClicked();

        /**
         * onResume always passes true.
         */
        void setActionBarHiding(boolean visible);

    }
    /**
     * Monitoring mode rebuilds the rows from the live list; report mode shows the latest stored
     * round instead.
     */
    public void notifyDataChanged() {
        // update view model
        if (!mInstAndRepInstance)
            updateViewModel(mSatMeterConfig.getSelectedAdvTpList());
        else
            refreshDataSource();
    }

    private void refreshDataSource() {
    /* check if measure type is available */
        if (!mCollectingStarted && mMesureCounter > 0 && InstallationReport.getInstance().getMeasureType().equals(mMeasureType)) {
            // Index of the newest round; with 3 completed rounds, each transponder's third entry,
            // at index 2, is taken.
            int pos = mMesureCounter -1;
            /* retrieve all signal request relative to each iteration for every TpList entry */
            Collection<SignalRequestData> signalCompleteList =
                    CollectionUtils.collect(InstallationReport.getInstance().getReport().getSignalMeasurements(), list -> {
                        // Maps each transponder's measurement history to its entry for that round,
                        // or null if that transponder has fewer entries.
                        if(pos >= 0 && pos < list.size())
                            return list.get(pos);
                        else
                            return null;
                    });
            // The stored round is used only if it covers exactly as many entries as the selected
            // list.
            if (signalCompleteList.size() == mSatMeterConfig.getSelectedAdvTpList().size()) {
                //  check all transponders associated with each Tp List entry
                boolean consistent = true;
                int count = 0;
                for (SignalRequestData element : signalCompleteList) {
                    if (element != null) {
                        // Rebuilds a transponder from the stored request and compares it with the
                        // list entry, so a round recorded for other transponders is never shown;
                        // one mismatch rejects the round.
                        TpList.Transponder test = new TpList.Transponder(new TpList.Satellite(element.getSatName(), new LnbSettings(element.getConfig())),
                                element.getParams(), element.getTpSignal());
                        if (!test.equals(mSatMeterConfig.getSelectedAdvTpList().get(count))) {
                            consistent = false;
                            break;
                        }
                    }
                    count++;
                }
                if (consistent) {
                    if(mListAdapter != null)
                        mListAdapter.update(CollectionUtils.collect(signalCompleteList, element -> {
                            if (element != null)
                                return element.getTpSignal();
                            else return null;
                        }));
                }
            }
        }
    }

    private void onTpListChanged() {
    }

    private void updateListValues() {
        // One picker label per list name; with no lists, a single "-" placeholder is shown at
        // position 0.
        String[] values = new String[TpListsConfig.getInstance().getTpList().size()];
        if (values.length > 0) {
            /* Extract list names */
            for (int i = 0; i < values.length; i++)
                values[i] = TpListsConfig.getInstance().getTpList().get(i).getName();
            // NumberPicker rejects labels shorter than its range, so growing sets the labels
            // before the maximum and shrinking lowers the maximum first. For example, going from 5
            // lists to 3 sets max 2 before the 3-entry labels.
            if (mListPicker.getDisplayedValues() == null || mListPicker.getDisplayedValues().length < values.length) {
                mListPicker.setDisplayedValues(values);
                mListPicker.setMaxValue(values.length - 1);
            } else {
                mListPicker.setMaxValue(values.length - 1);
                mListPicker.setDisplayedValues(values);
            }
        } else {
            mListPicker.setMaxValue(0);
            mListPicker.setDisplayedValues(new String[]{"-"});
        }
        /* this one prevent the picker from assuming a reverse scroll */
        mListPicker.setWrapSelectorWheel(false);
    }

    private void onTpListUnselected() {
    }

    private void onTpListSelected() {
        // if list position has changed, erase any previous measurements and restart
        if (mSatMeterConfig.getSelectedListPos() != mLastSelectedListPos) {
            // Clears the old list's readings before the selection moves, then rebuilds the adapter
            // and report lists for the new one.
            TpListsConfig.getInstance().clearSelectedListMeasurements();
            mSatMeterConfig.setSelectedListPos(mLastSelectedListPos);
            updateViewModel(TpListsConfig.getInstance().getSelectedList());
            mListAdapter = new AdvancedTpListAdapter(getContext(), mViewModel, AdvancedSatMeterFragment.this);
            mTpRecycler.setItemViewCacheSize(TpListsConfig.getInstance().getSelectedList().size());
            mListAdapter.setHasStableIds(true);
            mTpRecycler.setAdapter(mListAdapter);
            updateTpRecycler();
            initNewMeasurements();
            mStartBtn.setText(getString(R.string.start));
            // Monitoring starts polling if idle, or flags a restart for the next notification;
            // report mode cancels any running round.
            if (!mInstAndRepInstance && !mRoundRobinStarted)
                mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
            else if (!mInstAndRepInstance)
                mRestartRequested = true;
            else {
                mSignalDelegate.cancelTpSignalRequest(false);
                onCancelSignalRequest();
            }

            getActivity().invalidateOptionsMenu();
        }
    }

    private void notifySignalDataChanged(int pos) {
        if (mListAdapter != null)
            mListAdapter.notifyItemChanged(pos);
    }

    /**
     * Tells the adapter which row is being measured; -1 clears the mark.
     */
    private void notifyLockPositionChanged(int selectedPosition) {
        if (mListAdapter != null)
            mListAdapter.setLockingPos(selectedPosition);
    }

    private boolean hasDropboxLink() {
        SharedPreferences mPrefs;
        Activity activity = getActivity();
        if (activity == null)
            return false;
        mPrefs = activity.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        // A link counts as present only when a stored credential exists; with no activity
        // attached, false is returned.
        String token = mPrefs.getString("credential", null);
        return (token != null);
    }

    /* Signal request round-robin */
    private BroadcastReceiver mSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_NOTIF".equals(action)) {
                // Notifications that arrive while no round-robin is running are dropped, including
                // their follow-up request.
                if (!mRoundRobinStarted)
                    return;
                if (mSatMeterConfig.getSelectedAdvTpList().isEmpty())
                    return;
                // check resulting error status
                if (intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1) == 0) {
                    /* Signal Data received: update & notify */
                    TransponderData data = intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    /* check that the transponder id lies within the selected Tp list */
                    int pos = data.getId();
                    // The reading is stored only if its id indexes the selected list and matches
                    // the saved entry's id, transponder id and name, so replies meant for another
                    // list are ignored.
                    if (pos >= 0 && pos < mSatMeterConfig.getSelectedAdvTpList().size()) {
                /* before saving it, check if it matches the correct transponder */
                        TransponderData savedData = mSatMeterConfig.getSelectedAdvTpList().get(pos).getSignalData();
                        if (savedData.getId() == pos &&
                                savedData.getTransponderId() == data.getTransponderId() &&
                                savedData.getTransponderName().equals(data.getTransponderName())) {
                            String timestamp;
                            // For Arabic, the timestamp is formatted with the English locale;
                            // other languages use the device locale.
                            if (getResources().getConfiguration().locale.getLanguage().equals("ar"))
                                timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH)
                                        .format(new Date());
                            else
                                timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())
                                        .format(new Date());
                            data.setTimestamp(timestamp);
                            data.setMeasurementTime(mMeasurementTime);
                            TpList.Transponder element = mSatMeterConfig.getSelectedAdvTpList().get(pos);
                            element.setSignalData(data);
                /* store signal data as request for this position if a signal request is active */
                            SignalRequestData signalRequestData = mSignalDelegate.getCurrentSignalRequest();
                            // make sure data is consistent before computing measurement
                            if (signalRequestData != null) {
                                SignalRequestData savedRequestData = new SignalRequestData(new TransponderData(data), signalRequestData.getParams(), signalRequestData.getConfig(), element.getSat().getName(), 0);
                                mSignalDelegate.setSignalRequestForPosition(pos, savedRequestData);
                /* update interface */
                                if (mListAdapter != null && !mRestartRequested)
                                    mListAdapter.update(pos, data);
                                mSignalDelegate.notifyTpSignalReceived();
                            }
                        }
                    } // end: if valid position is specified
                    int pos_locked = mSignalDelegate.getTpLockingIndex();
                    /* scroll list */
                    if (!mListTouchCaptured) {
                        if (mRestartRequested)
                            mTpRecycler.smoothScrollToPosition(0);
                        else
                            mTpRecycler.smoothScrollToPosition(pos_locked == mSatMeterConfig.getSelectedAdvTpList().size() ? 0 : pos_locked);
                    }
                /* update data */
                    if (pos_locked > 0)
                        if (mRestartRequested)
                            invalidateDisplayedData();
                        else if (pos_locked < mSatMeterConfig.getSelectedAdvTpList().size()) {
                            if (mListAdapter != null)
                                mListAdapter.notifyItemRangeChanged(pos_locked - 1, 2);
                        } else {
                            notifySignalDataChanged(pos_locked - 1);
                            notifySignalDataChanged(0);
                        }
                    if (mInstAndRepInstance)
                        updateButtonsState(-1);
                }
                /* update request */
                if (mRestartRequested) {
                    mSignalDelegate.requestTpSignal(false);
                    mRestartRequested = false;
                } else if (!mSignalDelegate.requestNextTpSignal() && BluetoothConnectionManager.getInstance().isLinkUp()) {
                    if (mInstAndRepInstance)
                        mSignalDelegate.completeSignalAcquisition(mMesureCounter++);
                    onCancelSignalRequest();
                }
                notifyLockPositionChanged(mSignalDelegate.getTpLockingIndex());
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP".equals(action)) {
                // After the service is set up again, polling resumes only while the screen is
                // resumed: monitoring restarts from the start, and an interrupted round resumes
                // from the next transponder.
                if (!isResumed()) // don't do anything if fragment is not resumed
                    return;
                if (!mInstAndRepInstance) // start only if not installation and reporting instance
                    mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
                else if (mCollectingStarted) // measurements started but service interrupted
                    mRoundRobinStarted = mSignalDelegate.requestNextTpSignal();
            }
        }
    };

    private void startSignalAcquisition(boolean requestNext) {
        // The delegate's return value decides whether the receiver accepts notifications; the list
        // scrolls one row above the locked transponder so it is visible.
        mRoundRobinStarted = mSignalDelegate.requestTpSignal(requestNext);
        int pos_locked = mSignalDelegate.getTpLockingIndex();
        mTpRecycler.scrollToPosition((pos_locked > 0) ? pos_locked - 1 : 0);
        notifyLockPositionChanged(pos_locked);
    }

    private void stopSignalAcquisition(boolean cancel) {
        // With cancel false, the local state is reset as well; with true, only the request is
        // cancelled, which onPause relies on.
        mSignalDelegate.cancelTpSignalRequest(cancel);
        if(!cancel)
            onCancelSignalRequest();
    }

    private void onCancelSignalRequest() {
        // Only report mode has a round and buttons to reset; both modes stop accepting
        // notifications.
        if (mInstAndRepInstance) {
            mCollectingStarted = false;
            /* restore button status */
            updateButtonsState(-1);
            notifyLockPositionChanged(-1);
        }
        mRoundRobinStarted = false;
    }

    private void updateButtonsState(int pos){
    /* restore button status */
        if(pos == -1)
            pos = mSignalDelegate.getTpLockingIndex();
        updateStartButtonColor();
        if (mCollectingStarted) {
            mStartBtn.setText(getString(R.string.advanced_stop, pos + 1, mSatMeterConfig.getSelectedAdvTpList().size()));
            mClearBtn.setEnabled(false);
        }
        else if (InstallationReport.getInstance().getMeasurementsCount() > 0) {
            mClearBtn.setEnabled(true);
            mStartBtn.setText(getString(R.string.start) + " (" +
                    Integer.toString(InstallationReport.getInstance().getMeasurementsCount()) + ")");
        } else{
            mClearBtn.setEnabled(false);
            mStartBtn.setText(getString(R.string.start));
        }
    }

    private void updateStartButtonColor() {
        // The button is replaced by a new MeasureButton styled for the running state, so its click
        // listener is set again and mStartBtn then points to the new instance.
        mMeasureLayout.removeView(mStartBtn);
        mStartBtn = new MeasureButton(getContext(), mCollectingStarted ? 1 : 0);
        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartClicked();
            }
        });
        mMeasureLayout.addView(mStartBtn);
    }

    private void onStartClicked() {
        // Start prepares the report lists again if their size or measure type no longer matches,
        // clears the current readings and requests from the next transponder.
        if (!mCollectingStarted) {
            if (!TpListsConfig.getInstance().getTpList().isEmpty()) {
                /* prepare measurement lists if previously cleared */
                if (InstallationReport.getInstance().getMeasurementsListsSize() != mSatMeterConfig.getSelectedAdvTpList().size() || !InstallationReport.getInstance().getMeasureType().equals(mMeasureType)) {
                    InstallationReport.getInstance().prepareMeasurementsLists(mMeasureType, mSatMeterConfig.getSelectedAdvTpList().size());
                    mMesureCounter = InstallationReport.getInstance().getMeasurementsCount();
                }
                TpListsConfig.getInstance().clearSelectedListMeasurements();
                mCollectingStarted = true;
                startSignalAcquisition(true);
                updateButtonsState(0);
                // reset list touch
                mListTouchCaptured = false;
                // reset data source
                updateViewModel(mSatMeterConfig.getSelectedAdvTpList());
            }
        } else {
            // Stop records the round under the current count, increments it, then cancels and
            // resets the buttons.
            mSignalDelegate.completeSignalAcquisition(mMesureCounter++);
            stopSignalAcquisition(false);
        }
        // update interface
        invalidateDisplayedData();
    }
    /**
     * Gives grid cells their spacing: a top gap on every cell and a left gap on every cell except
     * the first in each row.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        private int margin;
        private int columns;

        public SpacesItemDecoration(int space, int margin, int columns) {
            this.space = space;
            this.margin = margin;
            this.columns = columns;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Positions 0, columns, 2 x columns and so on start a row, so with 15 columns the
            // cells at 0, 15 and 30 get no left gap.
            if(parent.getChildLayoutPosition(view) % columns == 0)
                outRect.left = 0;
            else
                outRect.left = space;
            outRect.top = space;
            outRect.right = 0;
            outRect.bottom = 0;
        }
    }
}
