/*
 * A signal-meter page for a transposed transponder list, built on the base signal page and its
 * shared state (signal value array, signal delegate, round-robin flags). It creates an adapter
 * over the transposed list and listens for signal-parameter broadcasts. Each matching measurement
 * is timestamped and stored in the shared array. A per-position request is then built with the
 * unicable slot mapped to that list entry, and the delegate is asked for the next transponder. The
 * host activity must implement the listener interface: it handles transponder clicks, navigation
 * back, and producing the list that the save button names and stores.
 */
package tv.lanvalix.unicableclient.ui.installation.transposing;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.installation.Installation_page_signal;
import tv.lanvalix.unicableclient.ui.installation.transposing.adapter.TransposedTpListAdapter;

/**
 * Most fields used here, such as mSignalDelegate, mRoundRobinStarted, mInstAndRepInstance,
 * mSatMeterConfig and mTpListRecycler, come from the base page, and the overridden hooks below are
 * how the base page drives this list.
 */
public class InstallationPageSignalTransposed extends Installation_page_signal implements TransposedTpListAdapter.OnListInteractionListener {

    private static final String TAG = InstallationPageSignalTransposed.class.getSimpleName();

    /**
     * The page number and mode flag go into the fragment arguments under the keys "page" and
     * "InstAndRepInstance", which Android keeps when it recreates the fragment.
     */
    public static InstallationPageSignalTransposed newInstance(int pageNumber, boolean instAndRepInstance) {
        InstallationPageSignalTransposed fragment = new InstallationPageSignalTransposed();
        Bundle args = new Bundle();

        args.putInt("page", pageNumber);
        args.putBoolean("InstAndRepInstance", instAndRepInstance);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers and the load notification
     * that dereference it assume the fragment is attached.
     */
    private InstallationPageSignalTransposed.OnFragmentInteractionListener mListener;

    /**
     * Created in initTpsAdapter. onResume calls it without a null check, so it must exist before
     * the fragment resumes.
     */
    private TransposedTpListAdapter mTpListAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mTransposedBtn.setVisibility(View.GONE);

        LinearLayout controlsLayout = root.findViewById(R.id.installation_transposed_controls);
        // The transposed controls are only shown when this preference is set; otherwise they keep
        // the visibility given in the layout.
        if (mPrefsManager.getUbTransposingVersion1())
            controlsLayout.setVisibility(View.VISIBLE);

        Button saveBtn = root.findViewById(R.id.transposed_save);
        saveBtn.setOnClickListener(v -> transposedStaticUbsSave());

        Button backBtn = root.findViewById(R.id.transposed_to_4tp);
        backBtn.setOnClickListener(v -> mListener.onTransposedBackToSatMeterClicked());

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers the case where the view is destroyed before initTpsAdapter ever
        // created the adapter.
        if (mTpListAdapter != null)
            mTpListAdapter.releaseViewHolder(mTpListRecycler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {

        // Refresh signal configuration.
        mTpListAdapter.updateSignalConfiguration();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException rather than later at the first click.
        if (context instanceof InstallationPageSignalTransposed.OnFragmentInteractionListener) {
            mListener = (InstallationPageSignalTransposed.OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onTransponderClicked(int position) {

        // Cancel signal request.
        if (!mInstAndRepInstance || !mRoundRobinStarted) {
            // A click is ignored while an install-and-report run has its round robin going.
            // Otherwise the pending request is cancelled, the round robin flag is cleared, and the
            // host gets the satellite name, the clicked row's current measurement and the LNB
            // configuration.
            mSignalDelegate.cancelTpSignalRequest(false);
            mRoundRobinStarted = false;
            mListener.onTransposedTransponderClicked(mSatellite.getName(), getTpSignalValues()[position],
                    mLnbSettings.getLnbConfig());
        }
    }

    @Override
    protected void initTpsAdapter() {
        // The adapter shares the same signal value array, gets this fragment as its click
        // listener, and receives the transposed list and the LNB local-oscillator value.
        mTpListAdapter = new TransposedTpListAdapter(getContext(), getTpSignalValues(), this,
                mSatMeterConfig.getTransposedTpList(), mLnbSettings.getLnbLOF());
    }

    @Override
    protected void setupAdapter() {
        mTpListRecycler.setAdapter(mTpListAdapter);
    }

    @Override
    protected void notifyLockPositionChanged(int position) {
        mTpListAdapter.setLockingPos(position);
    }

    @Override
    protected void invalidateDisplayedData() {
        int pos;
        // Every slot of the signal array is pushed into the adapter by index, followed by a single
        // full refresh; getItemsCount is the array length, so the two always match.
        for (pos = 0; pos < getItemsCount(); ++pos)
            mTpListAdapter.updateSignalData(pos, getTpSignalValues()[pos]);
        notifyDataSetChanged();
    }

    @Override
    protected int getItemsCount() {
        return getTpSignalValues().length;
    }

    @Override
    protected InstallationReport.MeasureType getMeasureType() {
        return InstallationReport.MeasureType.MEASURE_TYPE_TRANSPOSED;
    }

    @Override
    protected void notifyFragmentLoaded() {
        mListener.onTransposedSatMeterLoaded();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void notifyDataSetChanged() {
        mTpListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void registerReceiver() {
        // The filter carries the same two actions the receiver tests; unregisterReceiver must pair
        // with this call.
        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_NOTIF");
        filter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP");
        getContext().registerReceiver(mDeviceReceiver, filter);
    }

    @Override
    protected void unregisterReceiver() {
        getContext().unregisterReceiver(mDeviceReceiver);
    }

    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_NOTIF".equals(action)) {

                // Notifications are dropped entirely, without advancing the round robin, when it
                // is not running or when the transposed list is empty.
                if (!mRoundRobinStarted)
                    return;

                if (mSatMeterConfig.getTransposedTpList().isEmpty())
                    return;

                // A missing result extra reads as -1, so only an explicit 0 stores data; any other
                // result skips storing but still moves on to the next request below.
                int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1);
                int pos;
                if (result == 0) {
                    TransponderData transponder = intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    pos = transponder.getId();
                    // The transponder id doubles as the index into both the signal array and the
                    // transposed list.
                    if (pos >= 0 && pos < mSatMeterConfig.getTransposedTpList().size()) {
                        TransponderData currentData = getTpSignalValues()[pos];
                        // The reply is accepted only if the slot at that index still holds the
                        // same id, transponder id and name, so a reply for an entry that has since
                        // changed is not written over it.
                        if (currentData.getId() == pos && currentData.getTransponderId() == transponder.getTransponderId() &&
                                currentData.getTransponderName().equals(transponder.getTransponderName())) {
                            Configuration configuration = getResources().getConfiguration();
                            String timestamp;
                            // With an Arabic UI language the timestamp is formatted with the
                            // English locale; every other language uses the default locale, always
                            // with the pattern "dd-MM-yyyy HH:mm".
                            if (configuration.locale.getLanguage().equals("ar"))
                                timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(new Date());
                            else
                                timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date());
                            transponder.setTimestamp(timestamp);
                            transponder.setMeasurementTime(mMeasurementTime);
                            getTpSignalValues()[pos] = transponder;
                            SignalRequestData requestData = mSignalDelegate.getCurrentSignalRequest();
                            if (requestData != null) {
                                // The current request's LNB configuration is copied and its slot
                                // index and frequency replaced by the slot mapped to this list
                                // entry. Together with that entry's IF frequency, it becomes the
                                // stored request for this position. With no current request, the
                                // measurement stays in the array but the adapter and delegate are
                                // not told.
                                LnbSettings settings = new LnbSettings(requestData.getConfig());
                                settings.setUbIndex(mSatMeterConfig.getTransposedTpList().get(pos).getMappedUB().getNum());
                                settings.setUbFreq(mSatMeterConfig.getTransposedTpList().get(pos).getMappedUB().getFreq());
                                int ubIfFreq = mSatMeterConfig.getTransposedTpList().get(pos).getUbIfFreq();
                                SignalRequestData mappedRequest = new SignalRequestData(new TransponderData(transponder), requestData.getParams(),
                                        settings.getLnbConfig(), mSatellite.getName(), ubIfFreq);
                                mSignalDelegate.setSignalRequestForPosition(pos, mappedRequest);
                                mTpListAdapter.updateSignalData(pos, transponder);
                                mSignalDelegate.notifyTpSignalReceived();
                            }
                        }
                    }
                    // The list scrolls to the row after the locking index, wrapping at the end:
                    // with 4 entries, index 2 scrolls to 3 and index 4 scrolls to 0. No scrolling
                    // happens while the user is touching the list.
                    pos = mSignalDelegate.getTpLockingIndex();
                    if (!mListTouchCaptured)
                        mTpListRecycler.smoothScrollToPosition(pos == getTpSignalValues().length ? 0 : pos + 1);
                    // A user-requested position takes over the locking index, and both the old and
                    // the new rows are refreshed. Otherwise rows pos-1 and pos are refreshed, or
                    // the last row and row 0 when pos equals the array length. Index 0 refreshes
                    // nothing.
                    if (pos > 0) {
                        if (mRequestedPosition != -1) {
                            mSignalDelegate.setTpLockingIndex(mRequestedPosition);
                            mTpListAdapter.notifyItemChanged(pos - 1);
                            mTpListAdapter.notifyItemChanged(mRequestedPosition);
                            mRequestedPosition = -1;
                        } else if (pos < getTpSignalValues().length)
                            mTpListAdapter.notifyItemRangeChanged(pos - 1, 2);
                        else {
                            mTpListAdapter.notifyItemChanged(pos - 1);
                            mTpListAdapter.notifyItemChanged(0);
                        }
                    }
                }

                // In install-and-report mode, a finished pass completes acquisition with the
                // current counter (post-increment, so the next pass gets the following value),
                // cancels requests and stops the round robin. In continuous mode a finished pass
                // restarts, and the restart's result decides whether the round robin keeps
                // running.
                if (mInstAndRepInstance) {

                    updateButtonsState(-1);

                    if (!mSignalDelegate.requestNextTpSignal()) {

                        mSignalDelegate.completeSignalAcquisition(mMesureCounter++);

                        onCancelSignalRequest();

                        mRoundRobinStarted = false;
                        notifyLockPositionChanged(-1);
                    }
                } else {
                    if (!mSignalDelegate.requestNextTpSignal())
                        mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
                }
                // This runs after both branches, so in the finished install-and-report case it
                // replaces the -1 just set with the delegate's current locking index.
                notifyLockPositionChanged(mSignalDelegate.getTpLockingIndex());
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP".equals(action)) {
                // A service set-up only starts measuring while the fragment is resumed; in
                // install-and-report mode it also needs collecting to have started.
                if (isResumed()) {
                    if (mInstAndRepInstance) {
                        if (mCollectingStarted) {
                            mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
                        }
                    } else {
                        mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
                    }
                }
            }
        }
    };

    /**
     * Implemented by the hosting activity; onAttach enforces this.
     */
    public interface OnFragmentInteractionListener {
        void onSaveTransposedTpListClicked(String satelliteName, LnbSettings.LnbConfiguration lnbConfiguration, ISaveOperation operation);
        void onTransposedBackToSatMeterClicked();
        void onTransposedTransponderClicked(String satelliteName, TransponderData tpInfo, LnbSettings.LnbConfiguration lnbConfiguration);
        void onTransposedSatMeterLoaded();
    }

    @Override
    public boolean isTransposed() {
        return true;
    }

    private void transposedStaticUbsSave() {
        // The host builds the list and hands it back through the callback; a null list is ignored
        // without any dialog.
        mListener.onSaveTransposedTpListClicked(mSatellite.getName(), mLnbSettings.getLnbConfig(), tpList -> {
            if (tpList != null) {
                boolean saved = false;
                // Stays empty when every candidate name is already taken.
                String name = "";
                // Candidate names run from "<label> 1" up to "<label> 1999", and the first one not
                // used by any stored list wins. For example, if "<label> 1" and "<label> 2" exist,
                // "<label> 3" is chosen.
                for (int i = 1; i < 2000; ++i) {
                    String candidate = String.format(Locale.getDefault(), "%s %d", getString(R.string.transposed_list_name),
                            i);
                    boolean nameExist = false;
                    for (TpList list: TpListsConfig.getInstance().getTpList()) {
                        if (candidate.equals(list.getName())) {
                            nameExist = true;
                            break;
                        }
                    }
                    if (!nameExist) {
                        name = candidate;
                        break;
                    }
                }

                if (!name.isEmpty()) {
                    tpList.setName(name);
                    // The list is saved through the shared list configuration before the dialog
                    // naming it is shown at the top of the window.
                    TpListsConfig.getInstance().save(getContext(), tpList);
                    String message = getString(R.string.transposed_list_exported);
                    message += ": " + name;

                    AlertDialog infoDialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                            .setPositiveButton("OK", null)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(message)
                            .create();
                    // getWindow is called after create, when the dialog's window exists, so the
                    // gravity can be set before showing.
                    infoDialog.getWindow().setGravity(Gravity.TOP);
                    infoDialog.show();
                    saved = true;
                }

                // The failure dialog appears only when all 1999 candidate names were already
                // taken.
                if (!saved) {
                    AlertDialog infoDialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                            .setPositiveButton("OK", null)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.operation_failed)
                            .create();
                    infoDialog.getWindow().setGravity(Gravity.TOP);
                    infoDialog.show();
                }
            }
        });
    }

    /**
     * The save callback passed to the host; the lambda in transposedStaticUbsSave is its only
     * implementation shown.
     */
    public interface ISaveOperation {
        void onTpListSave(TpList tpList);
    }
}
