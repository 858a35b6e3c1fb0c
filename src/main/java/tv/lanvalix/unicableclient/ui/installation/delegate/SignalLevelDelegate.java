/*
 * Drives a satellite signal measurement sweep as a retained, headless Android fragment. It picks
 * which transponders to measure, builds one tuning request per slot and sends it over the
 * Bluetooth link to the meter device. It works in one of three modes: normal (four slots, one per
 * band/polarisation quadrant), satellite ("mosaic") mode using every transponder in the LNB's
 * frequency band, or transposed mode, where static user bands are mapped onto satellite
 * transponders. mTpLockingIndex is the cursor through the slots. requestTpSignal starts or resumes
 * it, notifyTpSignalReceived advances it, and requestNextTpSignal sends the next request until the
 * cursor passes the last slot and is reset to -1.
 */
package tv.lanvalix.unicableclient.ui.installation.delegate;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.ISatMeterConfig;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.StaticConfigTranspose;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderSignalActivity;
import tv.lanvalix.unicableclient.ui.interfaces.ISignalLevelDelegate;

public class SignalLevelDelegate extends Fragment implements ISignalLevelDelegate, ISatMeterConfig {
    private static final String TAG = "SignalLevelDelegate";

    /**
     * Bundle key for the boolean chosen in newInstance(boolean); onCreate reads it back into
     * mInstallAndReportInstance.
     */
    public static final String ARG_INSTALL_AND_REPORT_INSTANCE = "param_iar_instance";
    /**
     * Slot count in normal mode: one slot each for low-band horizontal, low-band vertical,
     * high-band horizontal and high-band vertical.
     */
    public static final int MAX_TP_NUM = 4;

    protected boolean mPaused;
    protected boolean mInstallAndReportInstance = false;
    protected SettingsDb mSettings;
    protected PrefsManager mPrefsManager;
    /**
     * Per-slot measurement results for normal and satellite mode. onMosaicModeChanged re-creates
     * it with a different length, so code must read it through getTpSignalValues() rather than
     * assuming four entries.
     */
    private TransponderData[] mTpSignalValues = new TransponderData[MAX_TP_NUM];
    protected SignalRequestData mSignalRequest;
    /**
     * One request per slot. The transposing and mode-change paths each re-create it with a length
     * matching the active list, and setSignalRequestForPosition writes into it.
     */
    protected SignalRequestData[] mSignalData;
    private boolean mSatelliteMode = false;
    private ArrayList<TpParameters> mMatchingSatelliteTpList = new ArrayList<>();
    /**
     * Extra lock timeout, passed to the device only by install-and-report instances; read in
     * onCreate and 0 when nothing is stored.
     */
    private int mLockExtraTimeout = 0;
    /**
     * Index of the slot currently being measured, or -1 when no sweep is running.
     */
    protected int mTpLockingIndex = -1;
    private Integer[] mSelectedStaticUbs;
    private UserBand[] mSourceUserBands;
    /**
     * Results for transposed mode, one entry per transposed band; getTpSignalValues returns this
     * instead of mTpSignalValues whenever the transposed list is non-empty.
     */
    private TransponderData[] mTransposedTpSignalValues = new TransponderData[0];
    private StaticConfigTranspose mStaticConfigTranspose = new StaticConfigTranspose();
    
    public SignalLevelDelegate() {
    }

    /**
     * Transposed mode is inferred purely from the transposer's current band list, so resetting the
     * transposer switches every caller back to the normal or satellite arrays.
     */
    public boolean isTransposed() {
        return getTransposedTpList().size() > 0;
    }

    @Override
    public boolean isInstallAndReportInstance() {
        return mInstallAndReportInstance;
    }

    public StaticConfigTranspose getStaticConfigTranspose() {
        return mStaticConfigTranspose;
    }

    @Override
    public ArrayList<StaticConfigTranspose.TP> getTransposedTpList() {
        return mStaticConfigTranspose.getTransposedBands();
    }

    @Override
    public TransponderData[] getTpSignalValues() {
        // Example: after a transposition that yields 6 bands this returns the 6-entry transposed
        // array; otherwise it returns the 4-entry or satellite-sized array.
        return isTransposed() ? mTransposedTpSignalValues : mTpSignalValues;
    }

    @Override
    public ArrayList<TpParameters> getSelectedTpList() {
        // In satellite mode this returns the filtered list built by setMatchingSatelliteTpList;
        // otherwise it returns the satellite's full presented list from the shared settings.
        return mSatelliteMode ? mMatchingSatelliteTpList
                : InstallationSettings.getInstance().getSatellite().getPresentedTpList();
    }

    @Override
    public Integer[] getSelectedTps() {
        // Entries are indices into getSelectedTpList(), one per quadrant slot; the defaults from
        // SettingsDb apply when nothing has been selected yet.
        Integer[] selectedTpsArray = InstallationSettings.getInstance().getSelectedTps();
        if (selectedTpsArray == null) {
            selectedTpsArray = SettingsDb.getDefaultSelectedTpsArray();
        }

        return selectedTpsArray;
    }

    @Override
    public void setSelectedTps(Integer[] tps) {
        InstallationSettings.getInstance().setSelectedTps(tps);
    }

    @Override
    public Integer[] getSelectedStaticUbs() {
        return mSelectedStaticUbs;
    }

    @Override
    public void setSelectedStaticUbs(Integer[] ubs) {
        // The array is kept in memory and also persisted under "SelectedUbs", so the next onCreate
        // restores it through initSelectedStaticUbs.
        mSelectedStaticUbs = ubs;
        mSettings.set("SelectedUbs", Arrays.asList(ubs));
    }

    @Override
    public int getTpLockingIndex() {
        return mTpLockingIndex;
    }

    @Override
    public void setTpLockingIndex(int index) {
        // Out-of-range indices are ignored silently, so the cursor keeps its previous value; the
        // bound uses the array of the currently active mode.
        if (index >= 0 && index < getTpSignalValues().length) {
            mTpLockingIndex = index;
        }
    }
    public static SignalLevelDelegate newInstance() {
        SignalLevelDelegate sm = new SignalLevelDelegate();
        return sm;
    }

    public static SignalLevelDelegate newInstance(boolean installAndReport) {
        SignalLevelDelegate sm = new SignalLevelDelegate();
        Bundle args = new Bundle();
        args.putBoolean(ARG_INSTALL_AND_REPORT_INSTANCE, installAndReport);
        sm.setArguments(args);
        return sm;
    }
    public InstallationSettings getLnbSettings() {return InstallationSettings.getInstance();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the cursor, the transposition and the request arrays across
        // activity re-creation.
        setRetainInstance(true);

        if (getArguments() != null) {
            mInstallAndReportInstance = getArguments().getBoolean(ARG_INSTALL_AND_REPORT_INSTANCE);
        }
        // Cleared first; it stays null unless transposeStartFromLnbConfig below re-creates it.
        mTransposedTpSignalValues = null;
        // The settings and preference helpers must exist before initSelectedStaticUbs and
        // transposeStartFromLnbConfig, which both read from them.
        mSettings = new SettingsDb(getActivity());
        mPrefsManager = new PrefsManager(getContext());
        // Shared installation settings are initialised before transposing, because the transposer
        // reads the LNB type, satellite and position from them.
        InstallationSettings.getInstance().init(getContext(), false);
        initSelectedStaticUbs();
        transposeStartFromLnbConfig();
        mLockExtraTimeout = getActivity().getSharedPreferences("ReportSettings",Context.MODE_PRIVATE).getInt("ExtraTimeout",0);
        // Install-and-report instances skip this sizing; they get mSignalData from the transposing
        // code or later from requestTpSignal(true).
        if (!mInstallAndReportInstance) {
            initSignalRequestData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the transposed flag is saved; the fields themselves survive through the retained
        // instance.
        outState.putBoolean("transposed",isTransposed());
    }

    @Override
    public void requestTone(int id, int duration, int toneBurst) {
    }

    @Override
    public void releaseTone(int id, TransponderSignalActivity.IToneCallbacks callback, boolean stop) {
    }

    @Override
    public boolean requestNextTpSignal() {
        boolean res = false;
        // The cursor must be active and inside the active array; when it has run past the end, the
        // sweep ends by setting it to -1 and returning false.
        if (mTpLockingIndex != -1 && mTpLockingIndex < getTpSignalValues().length) {
            res = requestTpSignalForPositionCommon();
        } else {
            mTpLockingIndex = -1;
        }

        return res;
    }

    @Override
    public void requestTpSignalForTransponder(int pos) {
    }

    @Override
    public boolean requestTpSignal(boolean initList) {
        // Re-sizes mSignalData for the current mode before measuring, discarding any requests
        // stored there earlier.
        if (initList) {
            initSignalRequestData();
        }
        // A sweep restarts at slot 0 unless it was paused with a valid cursor, in which case it
        // resumes at that slot.
        if (!mPaused || mTpLockingIndex == -1) {
            mTpLockingIndex = 0;
        }

        return requestTpSignalForPositionCommon();
    }

    @Override
    public void cancelTpSignalRequest(boolean pause) {
        // Pausing keeps the cursor, so a later requestTpSignal resumes from the same slot; a full
        // cancel sets it to -1.
        DeviceCommunicationManager.getInstance().cancelGetSignalParameters();
        if (!pause) {
            mTpLockingIndex = -1;
        }
        mPaused = pause;
    }

    @Override
    public void notifyTpSignalReceived() {
        // Advances the cursor only; the caller then calls requestNextTpSignal to measure the next
        // slot.
        incTpLockingIndex();
    }

    protected boolean sendSignalRequest(SignalRequestData signalRequest) {
        // Returns false only when the Bluetooth link is down. When the link is up it returns true,
        // including the null-request case, which is only logged.
        if (!BluetoothConnectionManager.getInstance().isLinkUp()) {
            return false;
        }

        if (signalRequest != null) {
            // Only install-and-report instances pass the extra lock timeout to the device.
            if (mInstallAndReportInstance) {
                DeviceCommunicationManager.getInstance().getSignalParameters(signalRequest.getTpSignal(),
                        signalRequest.getParams(),
                        signalRequest.getConfig(),
                        mLockExtraTimeout);
            } else {
                DeviceCommunicationManager.getInstance().getSignalParameters(signalRequest.getTpSignal(),
                        signalRequest.getParams(),
                        signalRequest.getConfig());
            }
        } else {
            Log.w(TAG, "cannot send tune req");
        }

        return true;
    }

    protected synchronized int incTpLockingIndex() {
        // Post-increment: returns the slot just finished and leaves the cursor on the next one. It
        // is synchronized so that concurrent callers do not lose an increment.
        return mTpLockingIndex++;
    }

    private void initSelectedStaticUbs() {
        Integer[] ubs = mSettings.getSelectedStaticUbsArray();
        // When nothing is stored, the field keeps its previous value, which is null on first
        // creation.
        if (ubs != null) {
            mSelectedStaticUbs = ubs;
        }
    }

    private void initSignalRequestData() {
        // Request array length follows the active mode: transposed band count, matching satellite
        // transponder count, or the four quadrants.
        if (isTransposed()) {
            mSignalData = new SignalRequestData[getTransposedTpList().size()];
        } else if (mSatelliteMode) {
            mSignalData = new SignalRequestData[mMatchingSatelliteTpList.size()];
        } else {
            mSignalData = new SignalRequestData[MAX_TP_NUM];
        }
    }

    @Override
    public void initTpsList() {
        // Order matters: the quadrant selection must be stored before initSignalData reads it
        // through getSelectedTps().
        set4quadrants();
        initSignalData();
    }

    @Override
    public void resetTpsList() {
        resetSignalData();
    }

    @Override
    public StaticTp[] getStaticUbTps() {
        return mSettings.getStaticUbTpAssignment();
    }

    @Override
    public void setStaticUbTps(StaticTp[] list) {
        // Only a full 32-entry assignment is stored; arrays of any other length are dropped
        // without notice.
        if (list.length == 32) {
            mSettings.set("StaticTpAssignment", Arrays.asList(list));
        }
    }

    @Override
    public Integer[] getBwList() {
        return mSettings.getStaticBwArray();
    }

    @Override
    public SignalRequestData getCurrentSignalRequest() {
        return mSignalRequest;
    }

    @Override
    public void setSignalRequestForPosition(int index, SignalRequestData requestData) {
        // Writes outside the current array length are ignored.
        if (index >= 0 && index < mSignalData.length) {
            mSignalData[index] = requestData;
        }
    }

    @Override
    public SignalRequestData[] getSignalRequestData() {
        return mSignalData;
    }

    @Override
    public boolean isMosaicMode() {
        return mSatelliteMode;
    }

    @Override
    public void onMosaicModeChanged(boolean isOn) {
        // Switching mode rebuilds the normal result array at the new length and pushes the
        // matching transponder set into the shared settings. The cursor is reset so any running
        // sweep must be restarted.
        mSatelliteMode = isOn;
        if (isOn) {
            setMatchingSatelliteTpList();
            mTpSignalValues = new TransponderData[mMatchingSatelliteTpList.size()];
            InstallationSettings.getInstance().updateSatelliteTps(mMatchingSatelliteTpList.toArray(new TpParameters[0]));
        } else {
            mTpSignalValues = new TransponderData[MAX_TP_NUM];
            InstallationSettings.getInstance().updateSatelliteTps(getSelectedTps());
        }
        mTpLockingIndex = -1;
    }

    @Override
    public void completeSignalAcquisition(int lockResult) {
        // Hands the lock result and every per-slot request to the report singleton, then writes
        // the measurements out using this fragment's context.
        InstallationReport.getInstance().setMeasurement(lockResult, mSignalData);
        InstallationReport.getInstance().dumpMeasurements(getContext());
    }

    private void initSignalData() {
        int selectedTpId;
        String tpName;

        if (isTransposed()) {
            for (int i = 0; i < getTpSignalValues().length; i++) {
                if (getTpSignalValues()[i] == null) {
                    getTpSignalValues()[i] = new TransponderData(i);
                }
                // Links the transposed band to its satellite transponder's position in the
                // selected list; when it is not found, the entry keeps whatever id it already had.
                int id = getSelectedTpList().indexOf(getTransposedTpList().get(i).getSatTp());
                if (id != -1) {
                    getTpSignalValues()[i].setTransponderId(id);
                }
                getTpSignalValues()[i].setTransponderName(getTransposedTpList().get(i).getSatTp().toString());
            }
        } else if (mSatelliteMode) {
            for (int i = 0; i < getTpSignalValues().length; i++) {
                if (getTpSignalValues()[i] == null) {
                    getTpSignalValues()[i] = new TransponderData(i);
                }
                // Slot i maps one-to-one to the i-th matching transponder, since the array was
                // sized from the same list in onMosaicModeChanged.
                TpParameters currentTp = getSelectedTpList().get(i);
                String tpStr = currentTp.toString();
                getTpSignalValues()[i].setTransponderId(i);
                getTpSignalValues()[i].setTransponderName(tpStr);
            }
        } else {
            Integer[] selectedTpsArray = getSelectedTps();
            int tpNumber = getSelectedTpList().size();
            for (int i = 0; i < getTpSignalValues().length; i++) {
                if (getSelectedTpList() != null && !getSelectedTpList().isEmpty()) {
                    // A missing or out-of-range selection falls back to transponder 0. Example:
                    // selection [3, null, 7, 2] with 5 transponders gives ids 3, 0, 0, 2.
                    if (selectedTpsArray != null && selectedTpsArray[i] != null && selectedTpsArray[i] >= 0 && selectedTpsArray[i] < tpNumber) {
                        selectedTpId = selectedTpsArray[i];
                    } else {
                        selectedTpId = 0;
                    }
                    TpParameters currentTp = getSelectedTpList().get(selectedTpId);
                    tpName = currentTp.toString();
                } else {
                    // With no transponders, each slot is shown as "-" with id -1.
                    tpName = "-";
                    selectedTpId = -1;
                }
                if (getTpSignalValues()[i] == null) {
                    getTpSignalValues()[i] = new TransponderData(i);
                }
                getTpSignalValues()[i].setTransponderId(selectedTpId);
                getTpSignalValues()[i].setTransponderName(tpName);
            }
        }
    }

    private void initTransposingSourceUBs() {
        // Builds 32 source user bands from the stored static UB frequencies. Each band's static
        // transponder is at position A and in the high band when its frequency is above 11700,
        // otherwise in the low band.
        Integer[] fl = mSettings.getStaticUbsArray();
        TpParameters[] staticUbTps = new TpParameters[32];
        mSourceUserBands = new UserBand[32];
        for (int i = 0; i < mSourceUserBands.length; i++) {
            UserBand ub = new UserBand(
                    0,
                    0,
                    i,
                    true,
                    0,
                    fl[i],
                    30,
                    0,
                    new StaticTp(
                            staticUbTps[i].getFreq(),
                            staticUbTps[i].getPol().getValue(),
                            StaticTp.Transponder.Position.A.getValue(),
                            (staticUbTps[i].getFreq() > 11700
                                    ? StaticTp.Transponder.Band.HIGH : StaticTp.Transponder.Band.LOW).getValue()),
                    0,
                    0);
            mSourceUserBands[i] = ub;
        }
    }

    private void resetSignalData() {
        // Clears measured values in place and keeps the slot objects and their transponder
        // assignment; null slots are skipped.
        for (int i = 0; i < getTpSignalValues().length; i++) {
            if (getTpSignalValues()[i] != null) {
                getTpSignalValues()[i].reset();
            }
        }
    }

    private void set4quadrants() {
        // Quadrant selection applies only in normal mode; transposed and satellite mode have their
        // own slot mapping.
        if (getSelectedTpList() == null) {
            return;
        }
        if (isTransposed()) {
            return;
        }
        if (mSatelliteMode) {
            return;
        }
        // In this OEM build on the default satellite, the four slots are always rebuilt from fixed
        // frequency/polarisation pairs and any saved selection is overwritten.
        if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_MULTICHOICE) && InstallationSettings.getInstance().isDefaultSatellite() ) {
            Integer[] tps = new Integer[SignalLevelDelegate.MAX_TP_NUM];
            setMultichoiceTps(tps);
            setSelectedTps(tps);
        } else {
            Integer[] tps = InstallationSettings.getInstance().getSelectedTps();

            // An existing saved selection is kept unchanged; only a missing one is derived from
            // the list.
            if (tps == null) {
                tps = SettingsDb.getDefaultSelectedTpsArray();
                // For each quadrant slot, the first transponder in list order matching that
                // band/polarisation is taken. Frequencies below 11700 count as low band and above
                // as high; exactly 11700 matches neither. Slots with no match keep the default
                // value.
                for (int i = 0; i < MAX_TP_NUM; i++) {
                    int j = 0;
                    for (TpParameters tp : getSelectedTpList()) {
                        if (i == 0) {
                            if (tp.getFreq() < 11700 && tp.getPol() == StaticTp.Transponder.Polarization.HORIZONTAL) {
                                tps[i] = j;
                                break;
                            }
                        } else if (i == 1) {
                            if (tp.getFreq() < 11700 && tp.getPol() == StaticTp.Transponder.Polarization.VERTICAL) {
                                tps[i] = j;
                                break;
                            }
                        } else if (i == 2) {
                            if (tp.getFreq() > 11700 && tp.getPol() == StaticTp.Transponder.Polarization.HORIZONTAL) {
                                tps[i] = j;
                                break;
                            }
                        } else {
                            if (tp.getFreq() > 11700 && tp.getPol() == StaticTp.Transponder.Polarization.VERTICAL) {
                                tps[i] = j;
                                break;
                            }
                        }
                        // j is the position of tp in the list, so the stored value is a list
                        // index, not a frequency.
                        j++;
                    }
                }
            }

            setSelectedTps(tps);
        }
    }

    /**
     * Fills each slot with the index of the first transponder matching a fixed frequency and
     * polarisation. Slots with no match stay null, which initSignalData later treats as index 0.
     */
    private void setMultichoiceTps(Integer[] tps) {
        for (int i = 0; i < MAX_TP_NUM; i++) {
            int j = 0;
            for (TpParameters tp : getSelectedTpList()) {
                if (i == 0) {
                    if (tp.getFreq() == 11554 && tp.getPol() == StaticTp.Transponder.Polarization.VERTICAL ) {
                        tps[i] = j;
                        break;
                    }
                } else if (i == 1) {
                    if (tp.getFreq() == 11554 && tp.getPol() == StaticTp.Transponder.Polarization.HORIZONTAL) {
                        tps[i] = j;
                        break;
                    }
                } else if (i == 2) {
                    if (tp.getFreq() == 11888 && tp.getPol() == StaticTp.Transponder.Polarization.VERTICAL) {
                        tps[i] = j;
                        break;
                    }
                } else {
                    if (tp.getFreq() == 11928 && tp.getPol() == StaticTp.Transponder.Polarization.VERTICAL) {
                        tps[i] = j;
                        break;
                    }
                }
                j++;
            }
        }
    }

    protected boolean requestTpSignalForPositionCommon() {
        final int pos = mTpLockingIndex;
        // Cleared first, so getCurrentSignalRequest returns null whenever no request could be
        // built for this slot.
        mSignalRequest = null;
        if (pos >= 0 && pos < getTpSignalValues().length) {
            // Per-request user band changes are made on this separate LnbSettings object; only its
            // getLnbConfig() result goes into the request.
            LnbSettings localLnb= new LnbSettings(InstallationSettings.getInstance().getLnbConfig());
            if (isTransposed()) {
                if(getTransposedTpList()==null||getTransposedTpList().isEmpty()){

                }else if (pos<mTransposedTpSignalValues.length&&mTransposedTpSignalValues[pos].getId()!=-1){
                    // Tunes through the transposed band's own UB IF frequency; the satellite
                    // transponder is looked up through the id stored in that slot's result.
                    localLnb.setUbFreq(getTransposedTpList().get(pos).getUbIfFreq());
                    mSignalRequest = new SignalRequestData(
                            mTransposedTpSignalValues[pos],
                            getTransposedTpList().get(mTransposedTpSignalValues[pos].getId()).getSatTp(),
                            localLnb.getLnbConfig(),
                            "",
                            0);
                }

            } else if (getSelectedTpList() == null || getSelectedTpList().isEmpty()) {

            } else {
                // For a static DCSS LNB the request uses the user band chosen for this slot. Its
                // frequency comes from the stored static UB table, and only when the chosen index
                // is inside that table.
                if (InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) && pos < mSelectedStaticUbs.length) {
                    Integer[] ubs = mSettings.getStaticUbsArray();
                    localLnb.setUbMode(UserBand.Mode.STATIC);
                    int ubPos = mSelectedStaticUbs[pos];
                    if(ubPos < ubs.length) {
                        localLnb.setUbIndex(ubPos);
                        localLnb.setUbFreq(ubs[ubPos]);
                    }
                }
                // The transponder is taken from the selected list at the id stored in the slot by
                // initSignalData.
                if(pos < mTpSignalValues.length && mTpSignalValues[pos] != null) {
                    mSignalRequest = new SignalRequestData(
                            mTpSignalValues[pos],
                            getSelectedTpList().get(mTpSignalValues[pos].getTransponderId()),
                            localLnb.getLnbConfig(),
                            "",
                            0);
                }
            }

            // Succeeds only when a request was built and the link was up to send it.
            if (mSignalRequest != null && sendSignalRequest(mSignalRequest)) {
                return true;
            }
        }

        return false;
    }

    public boolean transposeStart(UserBand[] userBands, LnbSettings.SatPosition satPosition) {
        // Source bands are recorded only when the transposition succeeds, but the result and
        // request arrays are always re-sized to whatever band list the transposer now holds.
        boolean ret = mStaticConfigTranspose.transpose(userBands,InstallationSettings.getInstance().getSatellite().getPresentedTpList(), satPosition);
        if (ret) {
            mSourceUserBands = userBands;
        }
        mTransposedTpSignalValues = new TransponderData[getTransposedTpList().size()];
        // Install-and-report instances also copy the transposed transponder list into the report,
        // labelled with the current satellite name and LNB config.
        if (mInstallAndReportInstance) {
            InstallationReport.getInstance().getReport().setTransposedTpList(
                            getStaticConfigTranspose().asTpList(
                            getLnbSettings().getSatellite().getName(),
                            getLnbSettings().getLnbConfig()).getTransponders());
        }
        mSignalData = new SignalRequestData[getTransposedTpList().size()];
        return ret;
    }

    // Widest band per user band that stays clear of its neighbouring IF frequencies
    private Integer[] calculateMaxBandWidth(Integer[] freqUbs) {
        // Always 32 entries, indexed by the caller's user band position; positions with a
        // frequency of 300 or less stay 0.
        Integer[] bandWidths = new Integer[32];

        Arrays.fill(bandWidths, 0);
        if (freqUbs != null) {
            Integer[] sortedUbs = Arrays.copyOf(freqUbs, freqUbs.length);
            // Sorting puts neighbours next to each other; each gap is measured against the
            // previous and next non-zero frequency, with 3000 above the highest.
            Arrays.sort(sortedUbs);

            Integer[] possibleBandWidths = new Integer[sortedUbs.length];
            int ub = 0;
            for (int i = 0; i < sortedUbs.length; i++) {
                if (sortedUbs[i] > 0) {
                    int nextUbIfFreq = ((i + 1) < sortedUbs.length) ? sortedUbs[i + 1] : 3000;
                    // Bandwidth is the smaller gap minus 2, capped at 56. Example: frequencies
                    // [1210, 1250] give min(1210, 40) - 2 = 38 and min(40, 1750) - 2 = 38, so both
                    // get 38.
                    possibleBandWidths[i] = Math.min(Math.min((sortedUbs[i] - ub), (nextUbIfFreq - sortedUbs[i])) - 2,
                            56);
                    ub = sortedUbs[i];
                } else {
                    possibleBandWidths[i] = 36;
                }
            }

            int idx = 0;
            for (Integer freq : sortedUbs) {
                // Maps each sorted value back to its original slot. With duplicate frequencies
                // indexOf finds the first slot each time, so only that slot is filled.
                int pos = ArrayUtils.indexOf(freqUbs, freq);
                if (freq > 300
                        && pos >=0 && pos < 32) {
                    bandWidths[pos] = possibleBandWidths[idx];
                }

                idx++;
            }
        }

        return bandWidths;
    }

    public boolean transposeStartFromLnbConfig() {
        // Reset first, so a config that does not qualify below leaves nothing transposed and
        // isTransposed() becomes false.
        mStaticConfigTranspose.reset();
        // Runs only for a static DCSS LNB with transposing enabled and the version-1 transposing
        // option switched off.
        if (InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) &&
                mPrefsManager.getUbTransposingEnabled()
                && !mPrefsManager.getUbTransposingVersion1()) {
            StaticTp[] staticTpAssignment = getStaticUbTps();
            UserBand[] userBands = new UserBand[staticTpAssignment.length];
            Integer[] freqUbs = mSettings.getStaticUbsArray();
            Integer[] bandWidths = calculateMaxBandWidth(freqUbs);
            Integer[] userBandWidths = mSettings.getStaticBwArray();

            for (int i = 0; i < userBands.length; i++) {
                int bandWidth;
                // Bandwidth priority: a stored user value unless it is -1, then the calculated
                // maximum, then 36. Example: stored -1 and calculated 38 gives 38.
                if ((i < userBandWidths.length) && (userBandWidths[i] != -1)) {
                    bandWidth = userBandWidths[i];
                } else if (i < bandWidths.length) {
                    bandWidth = bandWidths[i];
                } else {
                    bandWidth = 36;
                }
                // User band ids are 1-based (i + 1). A slot beyond the stored frequency table gets
                // frequency 0.
                userBands[i] = new UserBand(
                        i + 1,
                        (i < freqUbs.length ? freqUbs[i] : 0),
                        bandWidth,
                        staticTpAssignment[i]);
            }
            boolean ret = mStaticConfigTranspose.transpose(userBands,InstallationSettings.getInstance().getSatellite().getPresentedTpList(), getLnbSettings().getSatPosition());
            mTransposedTpSignalValues = new TransponderData[getTransposedTpList().size()];
            if (mInstallAndReportInstance) {
                TpList tpList = getStaticConfigTranspose().asTpList(
                        getLnbSettings().getSatellite().getName(),
                        getLnbSettings().getLnbConfig());
                // The report list is updated only when the transposer produced a list.
                if (tpList != null) {
                    InstallationReport.getInstance().getReport().setTransposedTpList(tpList.getTransponders());
                }
            }
            mSignalData = new SignalRequestData[getTransposedTpList().size()];
            return ret;
        }
        return false;
    }

    public void transposeReset() {
        mStaticConfigTranspose.reset();
        // After the reset, getTpSignalValues falls back to the normal array, so the request array
        // is re-sized to the four quadrants to match.
        mSignalData = new SignalRequestData[SignalLevelDelegate.MAX_TP_NUM];
    }

    private void setMatchingSatelliteTpList() {
        mMatchingSatelliteTpList.clear();
        ArrayList<TpParameters> sourceList = InstallationSettings.getInstance().getSatellite().getPresentedTpList();
        LnbSettings frequencyBandDependent = new LnbSettings(getLnbSettings().getLnbConfig());
        for (TpParameters tp : sourceList) {
            TpParameters.FrequencyBand referenceFrequencyBand = frequencyBandDependent.getFrequencyBand();
            TpParameters.FrequencyBand currentTpFrequencyBand = tp.getFrequencyBand();
            // A transponder is kept when its band equals the LNB's band, or when either band is
            // unknown. So an LNB with an unknown band keeps every transponder.
            if (referenceFrequencyBand.equals(TpParameters.FrequencyBand.FREQUENCY_BAND_UNKNOWN)
                    || currentTpFrequencyBand.equals(TpParameters.FrequencyBand.FREQUENCY_BAND_UNKNOWN)
                    || referenceFrequencyBand.equals(currentTpFrequencyBand)) {
                mMatchingSatelliteTpList.add(tp);
            }
        }
    }
}
