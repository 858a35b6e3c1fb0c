/*
 * Edits the receiver's LNB and signal settings and saves them. The LNB type spinner decides which
 * panels, DiSEqC picker and LO controls are shown. The user band index, protocol and IF frequency
 * are tied to a ConfigurationProvider, which starts as a local provider and becomes a device
 * provider after the options-menu fetch. A static user band list edits frequency, transponder and
 * bandwidth arrays through StaticDcssAdapter callbacks. All edits go to the object returned by
 * getLnbSettings, and most are also stored in SettingsDb. On save, the settings go to the
 * InstallationSettings singleton unless a configuration came in the arguments, and the host
 * listener is told. onCreate must load the static arrays before onCreateView builds the adapter,
 * and onCreateView must pick a provider before it fills the frequency field.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.configuration.ConfigurationProvider;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.installation.ISatMeterConfig;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.installation.settings.ObservableLnbSettings;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.adapter.StaticDcssAdapter;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup;
import tv.lanvalix.unicableclient.ui.installation.view.CustomNumberPicker;
import tv.lanvalix.unicableclient.ui.installation.view.LoSelectionLayout;

/**
 * Also implements the StaticDcssAdapter callbacks, so each row of the static user band list writes
 * its edits straight into this fragment's arrays.
 */
public class SignalSettingsFragment extends Fragment
		implements StaticDcssAdapter.IStaticDcssCallbacks {

	/**
	 * Argument keys. If ARG_LNB_CONFIG holds a configuration, the settings are treated as
	 * external: they are compared against that configuration and never written to
	 * InstallationSettings.
	 */
	private static final String ARG_LNB_CONFIG = "param_lnb_config";
	private static final String ARG_AUTO_TUNE = "param_auto_tune";
	private static final String ARG_TRANSPOSING_ENABLED = "param_transposing_enabled";
	private static final String ARG_MEASURES_LOCK = "param_measures_lock";

	private ISatMeterConfig mSatMeterConfig;
	/**
	 * When true, the frequency watcher and updateUbFreq use the provider's Sky Q list instead of
	 * the normal user band frequency list.
	 */
	private boolean mSkyQSelected = false;
	private boolean mMeasuresLock = false;
	private boolean mTransposingEnabled = false;
	private boolean mAutoTuneSettings = false;
	/**
	 * True only for the DSTV dynamic type. The index picker then shows 0..31 and stores its value
	 * as is. Otherwise it shows 1..32 and stores value - 1, so picker 5 means index 4.
	 */
	private boolean mUbNumberStartFrom0 = false;
	/**
	 * Stays INVALID until updateLOFsSpinners reads "LastSelectedMode" from SettingsDb. Switching
	 * to the universal or static types restores this mode unless it is INVALID or DUAL.
	 */
	private LnbSettings.LnbLOF.LofMode mLastLofMode = LnbSettings.LnbLOF.LofMode.INVALID;
	private Spinner mSecondaryLof;
	/**
	 * Static user band frequencies, indexed by list row. They are loaded from SettingsDb, edited
	 * by adapter callbacks or replaced by a device fetch, and saved as "DefStaticUserBandFreqs".
	 */
	private Integer[] ubStaticFreqs;
	/**
	 * Copies taken in onCreate. validateModificationsOnExit compares the live arrays against them
	 * to decide whether anything changed.
	 */
	private Integer[] mReferenceUbStaticFreqs;
	/**
	 * Stays null unless transposing is enabled and the delegate fragment supplied a non-empty
	 * transponder list.
	 */
	private StaticTp[] mReferenceStTpList;
	private static final int STATIC_UB_LIST_SIZE = 32;
	private ProgressDialog mProgress;
	private OnFragmentInteractionListener mListener;
	private BaseLnbSettings mLnbSettings;
	/**
	 * Built when the fragment object is created, from the global LNB configuration at that moment.
	 * It is the baseline for the dirty check and for spotting a change to or from the static type
	 * on save.
	 */
	private final LnbSettings mReferenceLnbSettings = new LnbSettings(
			InstallationSettings.getInstance().getLnbConfig());
	/**
	 * Source of the user band frequency lists. Its class follows the protocol (UC1 or not),
	 * whether a custom satellite is active, and whether a device fetch has run.
	 */
	private ConfigurationProvider.BaseConfigurationProvider mCfgProvider;
	/**
	 * Set by the options-menu fetch, together with a device provider in mCfgProvider. The protocol
	 * picker and updateUbs use it to get a device provider for another UC mode.
	 */
	private DeviceConfigurationProviderWrap mDeviceCfgWrap;
	private ConfigurationProvider.DeviceConfigurationProvider.FetchCompletedCallback mFetchCompletedCallback;
	private View mView;
	private Spinner mPrimaryLo;
	private EditText mTransitionLo;
	private LoSelectionLayout mLoSelection;
	private LoSelectionLayout mStaticLoSelection;
	private CustomNumberPicker mDiseqcPicker;
	private Spinner mDiseqcSpinner;
	private LinearLayout mUniversalLnbConfig;
	private LinearLayout mUniversalLnbConfigGenericOnly;
	private LinearLayout mDcssDynamic;
	private LinearLayout mDcssStatic;
	private LinearLayout mDcssDynamicOnly;
	private EditText mFreqEdit;
	/**
	 * Transponder position names A to D. The same array is shared by every StaticTpModel entry.
	 */
	private final String[] mSatPositions = new String[]{
			StaticTp.Transponder.Position.A.name(),
			StaticTp.Transponder.Position.B.name(),
			StaticTp.Transponder.Position.C.name(),
			StaticTp.Transponder.Position.D.name()
	};
	private ObservableLnbSettings.ISettingsObserver mObserver;
	private SettingsDb mSettingsDb;
	private String[] diseqc10Inputs;
	private String[] diseqc11Inputs;

	private Integer[] mStaticBwFreqs;
	private StaticTp[] mStaticTpList;
	private ArrayAdapter<Integer> mStaticUbAdapter;
	private SatParameters mCustomSat;
	/**
	 * One model per possible static user band row. After initStaticTpModel, all 32 entries are
	 * non-null.
	 */
	private final StaticTpModel[] mStaticTpModel = new StaticTpModel[STATIC_UB_LIST_SIZE];
	/**
	 * Fills every model entry from the three parallel arrays, and an entry past the end of an
	 * array keeps its default. For example, if ubStaticFreqs holds 8 values, entries 8..31 keep
	 * ubFreq 0. Non-positive bandwidths show as 0. mStaticBwFreqs must be loaded first, and
	 * onCreate loads it just before this call.
	 */
	private void initStaticTpModel() {

		for (int i = 0; i < mStaticTpModel.length; i++) {

			mStaticTpModel[i] = new StaticTpModel();
			if (ubStaticFreqs != null && i < ubStaticFreqs.length)
				mStaticTpModel[i].ubFreq = ubStaticFreqs[i];

			if (i < mStaticBwFreqs.length)
				mStaticTpModel[i].selectedBw = mStaticBwFreqs[i] > 0 ? mStaticBwFreqs[i] : 0;

			if (mStaticTpList != null && i < mStaticTpList.length)
				mStaticTpModel[i].defaultTpAssignment = mStaticTpList[i];

			mStaticTpModel[i].satPositions = mSatPositions;
		}
	}

	/**
	 * Adapter callback. Positions outside the list are ignored. Only the raw list changes here, so
	 * updateUbs follows each call with updateStaticTpModelForPos to keep the row model in step.
	 */
	@Override
	public void updateStaticTpForPos(int pos, StaticTp stTp) {

		if (pos >= 0 && pos < mStaticTpList.length)
			mStaticTpList[pos] = stTp;
	}

	/**
	 * Stores -1 for a bandwidth of zero or less. The row model shows such values as 0 (see
	 * updateBwModelForPos), so bwFreq 0 is saved as -1 but displayed as 0.
	 */
	@Override
	public void updateBwForPos(int pos, int bwFreq) {

		if (pos >= 0 && pos < mStaticBwFreqs.length)
			mStaticBwFreqs[pos] = bwFreq > 0 ? bwFreq : -1;
	}

	/**
	 * Lets the adapter find the view that has focus. Returns null once the fragment is detached.
	 */
	@Override
	public View getFocusedView() {

		Activity activity = getActivity();
		if (activity != null)
			return activity.getCurrentFocus();

		return null;
	}

	/**
	 * Updates the frequency for one static row. The new value counts toward the dirty check and is
	 * written out on save.
	 */
	@Override
	public void updateUbFreqForPos(int pos, int freq) {

		if (pos >= 0 && pos < ubStaticFreqs.length)
			ubStaticFreqs[pos] = freq;
	}

	/**
	 * Copies one list entry into its row model so the adapter shows the new transponder. It does
	 * nothing when there is no list.
	 */
	private void updateStaticTpModelForPos(int pos) {
		if (mStaticTpList != null && pos < mStaticTpList.length)
			mStaticTpModel[pos].defaultTpAssignment = mStaticTpList[pos];
	}

	/**
	 * Mirrors updateBwForPos for display: a stored -1 becomes 0 in the model.
	 */
	private void updateBwModelForPos(int pos) {

		if (pos >= 0 && pos < mStaticBwFreqs.length)
			mStaticTpModel[pos].selectedBw = mStaticBwFreqs[pos] > 0 ? mStaticBwFreqs[pos] : 0;
	}

	/**
	 * Hands the edited transponder list back to the delegate fragment. Without a delegate it does
	 * nothing.
	 */
	private void saveStaticTpModel() {

		if (mSatMeterConfig != null)
			mSatMeterConfig.setStaticUbTps(mStaticTpList);
	}

	/**
	 * Runs on every edit of the IF frequency field. It parses the text into the settings, then
	 * writes it into the active provider list at the current user band index and persists that
	 * list. Empty or non-numeric text changes nothing. freqRefreshRunnable removes this watcher
	 * while it sets the text, so a refresh does not write back.
	 */
	private TextWatcher mFreqEditTextWatcher = new TextWatcher() {

		public void beforeTextChanged (CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged (CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged (Editable s) {

			String txt = s.toString();
			if (!txt.isEmpty()) {

				try {
					getLnbSettings().setUbFreq(Integer.parseInt(txt));
					int index = getLnbSettings().getUbIndex();
					// Sky Q and the other protocols keep separate frequency lists. The edit goes
					// to whichever list the protocol picker last selected.
					if (mSkyQSelected) {
						Integer[] skyQList = mCfgProvider.getSkyQUbList();
						// If the index is -1 (no user band) or beyond the list, the list is left
						// alone and only the settings keep the new frequency.
						if (index >= 0 && index < skyQList.length) {

							skyQList[index] = getLnbSettings().getUbFreq();
							mCfgProvider.setSkyQUbList(skyQList, mSettingsDb);
						}
					}
					else {
						Integer[] ubFreqList = mCfgProvider.getUbFreqList();
						if (index >= 0 && index < ubFreqList.length) {

							ubFreqList[index] = getLnbSettings().getUbFreq();
							mCfgProvider.setUbFreqList(ubFreqList, mSettingsDb);
						}
					}
				}
				catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	};

	/**
	 * Row model for StaticDcssAdapter: bandwidth, assigned transponder, user band frequency and
	 * the position labels.
	 */
	public static class StaticTpModel {
		public int selectedBw;
		public StaticTp defaultTpAssignment;
		public int ubFreq;
		public String[] satPositions;

		/**
		 * Gives "-" when no transponder is assigned. Otherwise it gives the transponder's text,
		 * its position name and "BW:" with selectedBw, with the number formatted in the default
		 * locale.
		 */
		public String getSelectedTpString() {

			if (defaultTpAssignment != null)
				return String.format(Locale.getDefault(), "%s %s BW:%d", defaultTpAssignment.toString(),
						defaultTpAssignment.getPos().name(), selectedBw);

			return "-";
		}
	}

	/**
	 * Callbacks to the host activity. onAttach makes sure the host implements them.
	 */
	public interface OnFragmentInteractionListener {
		void onSignalSettingsChanged(BaseLnbSettings settings);
		void onClearMeasurementsClicked();
	}

	/**
	 * Creates the settings on first use from the global LNB configuration, unless onCreate already
	 * built them from the arguments. Every read and write in this class goes through here, so
	 * callers never see null.
	 */
	public BaseLnbSettings getLnbSettings() {

		if (mLnbSettings == null) {

			LnbSettings.LnbConfiguration cfg = InstallationSettings.getInstance().getLnbConfig();
			mLnbSettings = new LnbSettings(cfg);
		}
		return mLnbSettings;
	}

	/**
	 * Creates the fragment for the global settings. With measuresLock, saving a change to or from
	 * the static type first asks whether to clear measurements.
	 */
	public static SignalSettingsFragment newInstance(boolean transposingEnabled, boolean measuresLock) {

		SignalSettingsFragment fragment = new SignalSettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_TRANSPOSING_ENABLED, transposingEnabled);
		args.putBoolean(ARG_MEASURES_LOCK, measuresLock);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates the fragment for an external configuration. The settings are compared against that
	 * configuration and are not saved globally. isFromAts selects the shorter type list without
	 * the static DCSS type.
	 */
	public static SignalSettingsFragment newInstance(LnbSettings.LnbConfiguration lnbConfig, boolean isFromAts,
													 boolean transposingEnabled) {

		SignalSettingsFragment fragment = new SignalSettingsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_LNB_CONFIG, lnbConfig);
		args.putBoolean(ARG_AUTO_TUNE, isFromAts);
		args.putBoolean(ARG_TRANSPOSING_ENABLED, transposingEnabled);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and all its fields, across activity recreation.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		if (getArguments() != null) {

			// A configuration from the arguments replaces the lazily created global copy before
			// anything else reads the settings.
			LnbSettings.LnbConfiguration lnbConfig = getArguments().getParcelable(ARG_LNB_CONFIG);
			if (lnbConfig != null)
				mLnbSettings = new LnbSettings(lnbConfig);

			mAutoTuneSettings = getArguments().getBoolean(ARG_AUTO_TUNE);
			mTransposingEnabled = getArguments().getBoolean(ARG_TRANSPOSING_ENABLED);
			mMeasuresLock = getArguments().getBoolean(ARG_MEASURES_LOCK);
		}

		mSettingsDb = new SettingsDb(getActivity());
		diseqc10Inputs = getResources().getStringArray(R.array.diseqc_pos_array);
		// DiSEqC 1.1 labels are "1" to "16", so with the picker minimum of 1 a picker value equals
		// the port number.
		diseqc11Inputs = new String[16];
		for (int i = 0; i < diseqc11Inputs.length; i++)
			diseqc11Inputs[i] = String.valueOf(i + 1);

		// Must be decided before onCreateView sets the index picker range.
		if (getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV))
			mUbNumberStartFrom0 = true;

		// The delegate is found by tag and used only if it implements ISatMeterConfig. Without it,
		// transponder lists are neither loaded nor saved back.
		Fragment delegate = getFragmentManager().findFragmentByTag("SignalLevelDelegate");
		if (delegate instanceof ISatMeterConfig) {

			mSatMeterConfig = (ISatMeterConfig) delegate;

			// A reference copy is taken only when a list is adopted, so the dirty check treats two
			// null lists as unchanged.
			if (mTransposingEnabled) {

				StaticTp[] tmpList = mSatMeterConfig.getStaticUbTps();
				if (tmpList != null && tmpList.length > 0) {

					mStaticTpList = tmpList;
					mReferenceStTpList = Arrays.copyOf(mStaticTpList, mStaticTpList.length);
				}
			}
		}

		// The arrays are loaded in this order because initStaticTpModel reads all three.
		ubStaticFreqs = mSettingsDb.getStaticUbsArray();
		mReferenceUbStaticFreqs = Arrays.copyOf(ubStaticFreqs, ubStaticFreqs.length);

		mStaticBwFreqs = mSettingsDb.getStaticBwArray();
		initStaticTpModel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_signal_settings, container, false);

		// Auto-tune mode uses its own type array, which matches the shortened value list built
		// below.
		int ltArRid = mAutoTuneSettings ? R.array.lnb_types_array_at : R.array.lnb_types_array;
		ArrayAdapter<CharSequence> lnbAdapter =
				ArrayAdapter.createFromResource(getContext(), ltArRid, R.layout.simple_sat_list_item);
		lnbAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		final NumberPicker np = (NumberPicker) mView.findViewById(R.id.settings_ub_index);
		// Initial range follows mUbNumberStartFrom0. The type listener changes it when the
		// numbering scheme changes.
		np.setMaxValue(mUbNumberStartFrom0 ? 31 : 32);
		np.setMinValue(mUbNumberStartFrom0 ? 0 : 1);
		np.setWrapSelectorWheel(false);

		final Spinner spinner = (Spinner) mView.findViewById(R.id.settings_lnb_type);
		// Spinner positions index into this list. Removing the static type in auto-tune mode
		// shifts later positions down by one.
		final ArrayList<LnbSettings.LnbType> lnbTypesValues =
				new ArrayList<>(Arrays.asList(LnbSettings.LnbType.values()));
		// The rows of lnb_types_array follow the types' values.
		Collections.sort(lnbTypesValues, (a, b) -> a.getValue() - b.getValue());
		if (mAutoTuneSettings)
			lnbTypesValues.remove(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC);

		spinner.setAdapter(lnbAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

				// Ignores positions outside the value list.
				if (position >= 0 && position < lnbTypesValues.size()) {

					LnbSettings.LnbType newType = lnbTypesValues.get(position);
					// Returns early when the type has not changed, including the callback fired by
					// the first selection, so the stored LOF and index are not reset on open.
					if (getLnbSettings().getLnbType().equals(newType))
						return;

					// Works on a copy of the LOF and applies it only after the type is set.
					LnbSettings.LnbLOF lnbLof =
							new LnbSettings.LnbLOF(getLnbSettings().getLnbLOF());
					boolean invNumbering = false;

					if (newType == LnbSettings.LnbType.LNB_TYPE_UNIVERSAL_ASTRA) {

						lnbLof.setMode(LnbSettings.LnbLOF.LofMode.UNIVERSAL);
					}
					else if (newType == LnbSettings.LnbType.LNB_TYPE_UNIVERSAL) {

						// Restores the mode last chosen on a universal-style panel, but never
						// DUAL, which only the dynamic types use.
						if (!mLastLofMode.equals(LnbSettings.LnbLOF.LofMode.INVALID) &&
								!mLastLofMode.equals(LnbSettings.LnbLOF.LofMode.DUAL))
							lnbLof.setMode(mLastLofMode);
					}
					else if (newType == LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC) {

						LnbSettings.LnbType currentType = getLnbSettings().getLnbType();

						// Dynamic DCSS needs a user band, so a missing index (-1) becomes 0 and is
						// persisted.
						if (getLnbSettings().getUbIndex() < 0)
							getLnbSettings().setUbIndex(0);

						mSettingsDb.set("LastUserBandIndex", getLnbSettings().getUbIndex());

						getLnbSettings().setSwitchType(LnbSettings.SwitchType.SWITCH_DISEQC_10);
						lnbLof.setMode(LnbSettings.LnbLOF.LofMode.DUAL);

						// When moving from DSTV dynamic, the transition frequency is reset to
						// 11700.
						if (currentType.equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV))
							lnbLof.getDualLof().setTransFreq(11700);
					}
					else if (newType == LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) {
						getLnbSettings().setSwitchType(LnbSettings.SwitchType.SWITCH_DISEQC_10);

						if (!mLastLofMode.equals(LnbSettings.LnbLOF.LofMode.INVALID) &&
								!mLastLofMode.equals(LnbSettings.LnbLOF.LofMode.DUAL))
							lnbLof.setMode(mLastLofMode);
					}
					else if (newType == LnbSettings.LnbType.LNB_TYPE_WIDEBAND_10400) {

						lnbLof.setMode(LnbSettings.LnbLOF.LofMode.SINGLE);
					}
					else if (newType == LnbSettings.LnbType.LNB_TYPE_WIDEBAND_10410) {

						lnbLof.setMode(LnbSettings.LnbLOF.LofMode.SINGLE);
					}
					else if (newType == LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV) {

						lnbLof.setMode(LnbSettings.LnbLOF.LofMode.DUAL);
						// DSTV dynamic is the only type that numbers user bands from 0.
						invNumbering = true;
					}
					else if (newType == LnbSettings.LnbType.LNB_TYPE_DSTV_UNIVERSAL) {

						lnbLof.setMode(LnbSettings.LnbLOF.LofMode.DUAL);
					}

					getLnbSettings().setLnbType(newType);
					// The picker is changed only when the numbering scheme flips, and it keeps the
					// same stored index. For example, index 5 shows as 5 in 0-based numbering and
					// as 6 in 1-based numbering.
					if (mUbNumberStartFrom0 != invNumbering) {

						np.setMaxValue(invNumbering ? 31 : 32);
						np.setMinValue(invNumbering ? 0 : 1);
						np.setValue(invNumbering ? getLnbSettings().getUbIndex() : getLnbSettings().getUbIndex() + 1);
						mUbNumberStartFrom0 = invNumbering;
					}
					// invalidateOptionsMenu makes onPrepareOptionsMenu recheck whether the
					// device-fetch item is shown. The panel, picker and LO refreshes all depend on
					// the new type being set first.
					getLnbSettings().setLnbLOF(lnbLof);
					getActivity().invalidateOptionsMenu();
					updateLnbSettings();
					updateDiseqcPicker();
					updateLOFsSpinners();
				}
			}

			@Override
			public void onNothingSelected (AdapterView<?> parent) {
			}
		});

		// Selects the row of the current type. The listener then returns early because the type
		// has not changed.
		spinner.setSelection(lnbTypesValues.indexOf(getLnbSettings().getLnbType()));
		ArrayAdapter<CharSequence> diseqcCmdAdapter =
				ArrayAdapter.createFromResource(getContext(), R.array.diseqc_pos_array, R.layout.simple_sat_list_item);
		diseqcCmdAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		CheckBox toneVoltChk = (CheckBox) mView.findViewById(R.id.settings_tone_volt_check);
		// Tone and voltage are always set and stored together.
		toneVoltChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {

				getLnbSettings().setTone(isChecked);
				getLnbSettings().setVoltage(isChecked);
				mSettingsDb.set("SelectedTone", isChecked ? 1 : 0);
				mSettingsDb.set("SelectedVoltage", isChecked ? 1 : 0);
			}
		});

		// The box is checked after its listener is attached, so a true value goes through the
		// listener and is stored again.
		toneVoltChk.setChecked(getLnbSettings().getTone() && getLnbSettings().getVoltage());
		// Needs mView, so it can only run after the layout is inflated.
		updateDiseqcPicker();

		ArrayAdapter<CharSequence> diseqcTypesAdapter =
				ArrayAdapter.createFromResource(getContext(), R.array.diseqc_type_array,
						R.layout.simple_sat_list_item);
		diseqcTypesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		mDiseqcSpinner = (Spinner) mView.findViewById(R.id.settings_diseqc_type);
		mDiseqcSpinner.setAdapter(diseqcTypesAdapter);
		// Spinner rows follow the SwitchType values: none, DiSEqC 1.0, DiSEqC 1.1, mini DiSEqC.
		mDiseqcSpinner.setSelection(getLnbSettings().getSwitchType().getValue());
		mDiseqcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

				// Each case reconfigures the picker before restoring the stored position. Mini
				// DiSEqC leaves the picker visibility as it was. Unknown rows return without
				// persisting.
				switch (position) {

					case 0:
						mDiseqcPicker.setVisibility(View.INVISIBLE);
						getLnbSettings().setSwitchType(LnbSettings.SwitchType.SWITCH_NONE);
						break;
					case 1:
						mDiseqcPicker.setVisibility(View.VISIBLE);
						// DiSEqC 1.0 uses position labels from 0. DiSEqC 1.1 uses 16 numeric
						// labels from 1.
						setPickerValues(mDiseqcPicker, 0, diseqc10Inputs);
						getLnbSettings().setSwitchType(LnbSettings.SwitchType.SWITCH_DISEQC_10);
						mDiseqcPicker.setValue(getLnbSettings().getSatPosition().getValue());
						break;
					case 2:
						mDiseqcPicker.setVisibility(View.VISIBLE);
						setPickerValues(mDiseqcPicker, 1, diseqc11Inputs);
						getLnbSettings().setSwitchType(LnbSettings.SwitchType.SWITCH_DISEQC_11);
						mDiseqcPicker.setValue(getLnbSettings().getDiseqcPosition());
						break;
					case 3:
						getLnbSettings().setSwitchType(LnbSettings.SwitchType.SWITCH_MINI_DISEQC);
						break;
					default:
						return;
				}
				mSettingsDb.set("SwitchType", getLnbSettings().getSwitchType().getValue());
			}

			@Override
			public void onNothingSelected ( AdapterView<?> parent ) {
			}
		} );

		mFreqEdit = (EditText) mView.findViewById(R.id.settings_freq);

		final NumberPicker npProt = (NumberPicker) mView.findViewById(R.id.settings_protocol);
		// A picker value means different things depending on the range protrefresh set. With max
		// 2: 0 is UC1, 1 is UC2, 2 is Sky Q. With max 1: 0 is UC2, 1 is Sky Q. Leaving Sky Q also
		// swaps the provider to match the UC mode, as a new local provider or a device provider
		// from the wrapper.
		npProt.setOnValueChangedListener(new NumberPicker.OnValueChangeListener () {

			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal) {

				if (newVal == 0 && picker.getMaxValue() == 2) {

					mSkyQSelected = false;
					getLnbSettings().setUbMode(UserBand.Mode.UC1);
					// A local provider is replaced by a new local one; for a custom satellite, its
					// frequency database tag is used. A device provider is replaced only if the
					// wrapper can give one for this mode.
					if (mCfgProvider instanceof ConfigurationProvider.LocalConfigurationProvider)
						mCfgProvider = mCustomSat != null
								? new ConfigurationProvider.LocalConfigurationProviderCustomUc1(mSettingsDb, mCustomSat.getFreqsDbTag())
								: new ConfigurationProvider.LocalConfigurationProviderUc1(mSettingsDb);
					else {
						ConfigurationProvider.DeviceConfigurationProvider uc1Provider =
								mDeviceCfgWrap.getDeviceConfigurationInstanceForUcMode(
										getLnbSettings().getUbMode()
								);

						if (uc1Provider != null)
							mCfgProvider = uc1Provider;
					}
				}
				else if ((newVal == 1 && picker.getMaxValue() == 1) || (newVal == 2)) {

					mSkyQSelected = true;
					getLnbSettings().setUbMode(UserBand.Mode.SCRSKYQ);
				}
				else {

					mSkyQSelected = false;
					getLnbSettings().setUbMode(UserBand.Mode.UC2);
					if (mCfgProvider instanceof ConfigurationProvider.LocalConfigurationProvider)
						mCfgProvider = mCustomSat != null
								? new ConfigurationProvider.LocalConfigurationProviderCustom(mSettingsDb, mCustomSat.getFreqsDbTag())
								: new ConfigurationProvider.LocalConfigurationProvider(mSettingsDb);
					else {
						ConfigurationProvider.DeviceConfigurationProvider uc2Provider =
								mDeviceCfgWrap.getDeviceConfigurationInstanceForUcMode(
										getLnbSettings().getUbMode()
								);

						if (uc2Provider != null)
							mCfgProvider = uc2Provider;
					}
				}

				mSettingsDb.set("LastUbProtIndex", getLnbSettings().getUbMode().getValue());
			}
		});

		// DISABLED is shown and treated as UC2.
		if (getLnbSettings().getUbMode().equals(UserBand.Mode.DISABLED))
			getLnbSettings().setUbMode(UserBand.Mode.UC2);

		// The initial picker value uses the same mapping as the listener. The user band index
		// decides whether the three-entry or the two-entry range applies.
		if (getLnbSettings().getUbMode().equals(UserBand.Mode.UC1))
			npProt.setValue(0);
		else if (getLnbSettings().getUbMode().equals(UserBand.Mode.SCRSKYQ)) {

			mSkyQSelected = true;
			npProt.setValue(getLnbSettings().getUbIndex() > 7 ? 1 : 2);
		}
		else
			npProt.setValue(getLnbSettings().getUbIndex() > 7 ? 0 : 1);

		// Stores the mode so that protRefreshRunnable and the settings observer compare against
		// the current protocol.
		mSettingsDb.set("LastUbProtIndex", getLnbSettings().getUbMode().getValue());
		// Rebuilds the protocol labels and range from the user band index. Indexes above 7 offer
		// only UC2 and Sky Q, and a stored UC1 is forced to UC2 with a matching provider. For
		// example, with index 9 and stored UC1, the picker shows two labels and the mode becomes
		// UC2. It returns if the fragment is detached by the time it runs.
		final Runnable protRefreshRunnable = () -> {

			Activity activity = getActivity();
			if (activity == null)
				return;

			String[] protLabels = getResources().getStringArray(R.array.protocol_ucIucII_array);
			int lastSelected = mSettingsDb.getInt("LastUbProtIndex", 0);

			if (getLnbSettings().getUbIndex() > 7) {

				String[] nLabels = new String[] { protLabels[1], protLabels[2] };
				// The range shrinks before the shorter label array is set. In the other branch the
				// longer labels are set before the range grows. Either way there are always at
				// least as many labels as picker values.
				npProt.setMaxValue(1);
				npProt.setDisplayedValues(nLabels);

				if (lastSelected == UserBand.Mode.UC1.getValue()) {

					if (!getLnbSettings().getUbMode().equals(UserBand.Mode.UC2)) {

						getLnbSettings().setUbMode(UserBand.Mode.UC2);
						if (mCfgProvider instanceof ConfigurationProvider.LocalConfigurationProvider)
							mCfgProvider = mCustomSat != null
									? new ConfigurationProvider.LocalConfigurationProviderCustom(mSettingsDb, mCustomSat.getFreqsDbTag())
									: new ConfigurationProvider.LocalConfigurationProvider(mSettingsDb);
						else {
							ConfigurationProvider.DeviceConfigurationProvider uc2Provider =
									mDeviceCfgWrap.getDeviceConfigurationInstanceForUcMode(
											getLnbSettings().getUbMode()
									);

							if (uc2Provider != null)
								mCfgProvider = uc2Provider;
						}
					}
				}
				else if (lastSelected == UserBand.Mode.SCRSKYQ.getValue())
					npProt.setValue(1);
				else
					npProt.setValue(0);
			} else {

				// Index 7 or below: all three protocol labels and the full 0..2 range.
				CharSequence[] labels = getResources().getTextArray(R.array.protocol_ucIucII_array);
				String[] sLabels = new String[labels.length];

				int cnt = 0;
				for (CharSequence s : labels)
					sLabels[cnt++] = s.toString();

				npProt.setDisplayedValues(sLabels);
				npProt.setMaxValue(2);

				if (lastSelected == UserBand.Mode.UC1.getValue()) {

					if (!getLnbSettings().getUbMode().equals(UserBand.Mode.UC1)) {

						getLnbSettings().setUbMode(UserBand.Mode.UC1);
						if (mCfgProvider instanceof ConfigurationProvider.LocalConfigurationProvider)
							mCfgProvider = mCustomSat != null
									? new ConfigurationProvider.LocalConfigurationProviderCustomUc1(mSettingsDb, mCustomSat.getFreqsDbTag())
									: new ConfigurationProvider.LocalConfigurationProviderUc1(mSettingsDb);
						else {

							ConfigurationProvider.DeviceConfigurationProvider uc1Provider =
									mDeviceCfgWrap.getDeviceConfigurationInstanceForUcMode(
											getLnbSettings().getUbMode()
									);
							if (uc1Provider != null)
								mCfgProvider = uc1Provider;
						}
					}
					npProt.setValue(0);
				}
				else if (lastSelected == UserBand.Mode.SCRSKYQ.getValue())
					npProt.setValue(2);
				else
					npProt.setValue(1);
			}
		};

		// Converts the picker value to the stored index using the current numbering scheme, then
		// persists it.
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener () {

			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal) {

				getLnbSettings().setUbIndex(mUbNumberStartFrom0 ? newVal : newVal - 1);
				mSettingsDb.set("LastUserBandIndex", getLnbSettings().getUbIndex());
			}
		});

		// Dynamic types always show a user band, so a missing index becomes 0 before the picker is
		// set.
		if (getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC) ||
				getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV)) {

			if (getLnbSettings().getUbIndex() < 0)
				getLnbSettings().setUbIndex(0);

			np.setValue(mUbNumberStartFrom0 ?
					getLnbSettings().getUbIndex() : getLnbSettings().getUbIndex() + 1);
		}

		// A static DCSS setting with DUAL mode is switched to UNIVERSAL.
		if (getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) &&
				getLnbSettings().getLnbLOF().getMode() == LnbSettings.LnbLOF.LofMode.DUAL)
			getLnbSettings().getLnbLOF().setMode(LnbSettings.LnbLOF.LofMode.UNIVERSAL);

		// Persisted so the observer's first comparison matches the current index.
		mSettingsDb.set("LastUserBandIndex", getLnbSettings().getUbIndex());

		// A custom satellite is used only when the settings are the installation settings and the
		// satellite has a custom tag. Its frequency database tag then selects the custom local
		// providers.
		if (getLnbSettings() instanceof InstallationSettings) {
			SatParameters activeSat = ((InstallationSettings) getLnbSettings()).getSatellite();
			if (activeSat.getCustomTag() != SatParameters.CustomSatTag.CUSTOM_SAT_TAG_UNSET)
				mCustomSat = activeSat;
		}

		// The first provider is always local. A device provider replaces it only after a fetch
		// from the options menu.
		if (getLnbSettings().getUbMode().equals(UserBand.Mode.UC1))
			mCfgProvider = mCustomSat != null
					? new ConfigurationProvider.LocalConfigurationProviderCustomUc1(mSettingsDb, mCustomSat.getFreqsDbTag())
					: new ConfigurationProvider.LocalConfigurationProviderUc1(mSettingsDb);
		else
			mCfgProvider = mCustomSat != null
					? new ConfigurationProvider.LocalConfigurationProviderCustom(mSettingsDb, mCustomSat.getFreqsDbTag())
					: new ConfigurationProvider.LocalConfigurationProvider(mSettingsDb);

		// The frequency is computed and shown before the watcher is attached, so filling the field
		// does not write back into the provider list.
		updateUbFreq();
		mFreqEdit.setText(String.valueOf(getLnbSettings().getUbFreq()));
		mFreqEdit.addTextChangedListener(mFreqEditTextWatcher);

		// Posted so the label and range rebuild runs on the UI thread after this setup finishes.
		npProt.post(protRefreshRunnable);

		ListView staticUbList = (ListView) mView.findViewById(R.id.settings_ub_list);
		// With no transponder list, rows use the plain layout. Otherwise they use the expandable
		// layout with transponder and bandwidth editing.
		boolean nonExpandable = mStaticTpList == null;

		staticUbList.setAdapter(mStaticUbAdapter =
				new StaticDcssAdapter(
						getContext(),
						nonExpandable ? R.layout.static_ub_item : R.layout.static_ub_expandable_item,
						R.id.static_ub_freq,
						new ArrayList<>(Arrays.asList(ubStaticFreqs)),
						!nonExpandable,
						this,
						mStaticTpModel
				)
		);

		mUniversalLnbConfig = (LinearLayout) mView.findViewById(R.id.settings_lnb_universal);
		mUniversalLnbConfigGenericOnly = (LinearLayout) mView.findViewById(R.id.settings_lnb_universal_generic_only);
		mDcssDynamic = (LinearLayout) mView.findViewById(R.id.settings_dcss_dynamic);
		mDcssStatic = (LinearLayout) mView.findViewById(R.id.settings_dcss_static);
		mDcssDynamicOnly = (LinearLayout) mView.findViewById(R.id.settings_dcss_dynamic_only);
		updateLnbSettings();
		updateLOFsSpinners();

		// When the settings report a change, it compares them with the last index and protocol
		// stored in SettingsDb. A new index (other than -1), or a different protocol, reposts both
		// refreshes. For example, stored index 3 with settings at 9 refreshes the frequency and
		// collapses the protocol labels.
		mObserver = new ObservableLnbSettings.ISettingsObserver() {

			@Override
			public void onSettingsChanged (BaseLnbSettings settings) {

				int index = mSettingsDb.getInt("LastUserBandIndex", -1);
				int protocol = mSettingsDb.getInt("LastUbProtIndex", 0);

				if ((settings.getUbIndex() != -1 && index != settings.getUbIndex()) ||
						protocol != settings.getUbMode().getValue()) {

					mFreqEdit.post(freqRefreshRunnable);
					npProt.post(protRefreshRunnable);
				}
			}
		};

		// Only observable settings can report changes, and other settings types get no automatic
		// refresh.
		if (getLnbSettings() instanceof ObservableLnbSettings)
			((ObservableLnbSettings) getLnbSettings()).setObserver(mObserver);

		createPolarizationTypeSpinner(mView);

		getActivity().setTitle(R.string.installation_signal_lnb_config);
		new StaticDcssAdapter.SetListViewHeightTask(staticUbList, 0, null).run();

		BootstrapSelectionGroup selVoltage = (BootstrapSelectionGroup) mView.findViewById(R.id.settings_static_voltage);
		selectStaticVoltage(selVoltage);

		// Maps the selected button to a static voltage. An unknown id keeps the old voltage but
		// still persists it.
		selVoltage.setCallback(new BootstrapSelectionGroup.IGroupButtonCallback() {
			@Override
			public void onGroupButtonSelected (int idSelected) {

				switch (idSelected) {
					case R.id.settings_static_voltage_0v:
						getLnbSettings().setStaticVoltage(LnbSettings.StaticVoltage.VOLTAGE_0V);
						break;
					case R.id.settings_static_voltage_13v:
						getLnbSettings().setStaticVoltage(LnbSettings.StaticVoltage.VOLTAGE_13V);
						break;
					case R.id.settings_static_voltage_18v:
						getLnbSettings().setStaticVoltage(LnbSettings.StaticVoltage.VOLTAGE_18V);
						break;
				}

				mSettingsDb.set("LastStaticVoltage", getLnbSettings().getStaticVoltage().getValue());
			}
		});

		Button btnSave = (Button) mView.findViewById(R.id.settings_save);
		// Saves directly unless measurements are locked, the settings are global, and the type
		// changed to or from static. For example, UNIVERSAL to DCSS_STATIC asks first, while
		// UNIVERSAL to DCSS_DYNAMIC does not. Answering yes saves and then asks the host to clear
		// measurements; answering no saves nothing.
		btnSave.setOnClickListener((view) -> {

			boolean hasExternalLnbSettings = getArguments() != null && getArguments()
					.getParcelable(ARG_LNB_CONFIG) != null;

			boolean lnbTypeChanged = (mReferenceLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) ||
						getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) &&
					!mReferenceLnbSettings.getLnbType().equals(getLnbSettings().getLnbType());

			if (!hasExternalLnbSettings && mMeasuresLock && lnbTypeChanged) {

				boolean finalHasExternalLnbSettings = hasExternalLnbSettings;
				AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
						.setMessage(R.string.warn_measures_clear)
						.setPositiveButton(R.string.response_yes, (di, which) -> {
						    handleSaveBtnPress(finalHasExternalLnbSettings);
							mListener.onClearMeasurementsClicked();
						})
						.setNegativeButton(R.string.response_no, null)
						.create();

				dialog.getWindow().setGravity(Gravity.TOP);
				dialog.show();
			}
			else
				handleSaveBtnPress(hasExternalLnbSettings);
        });

		return mView;
	}

	/**
	 * The device-fetch item is shown only for the three DCSS types.
	 */
	@Override
	public void onPrepareOptionsMenu (Menu menu) {

		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.lnb_get_ub_cfg);
		item.setVisible(getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) ||
							getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC) ||
							getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.lnb_settings, menu);
	}

	/**
	 * After confirmation, creates a device provider for the current mode: the UC1 variant for UC1,
	 * the general one otherwise. It wraps the provider, registers its receiver, starts it and
	 * shows a progress dialog. Dismissing that dialog, including from the completion callback,
	 * calls term on the provider.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		switch(item.getItemId()) {

			case R.id.lnb_get_ub_cfg:

				AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
						.setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.odu_load_config_message)
					.setPositiveButton(R.string.response_continue, new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which) {

							ConfigurationProvider.DeviceConfigurationProvider cfgProvider;
							if (getLnbSettings().getUbMode().equals(UserBand.Mode.UC1))
								cfgProvider = new ConfigurationProvider.DeviceConfigurationProviderUc1(mSettingsDb, getLnbSettings());
							else
								cfgProvider = new ConfigurationProvider.DeviceConfigurationProvider(mSettingsDb, getLnbSettings());

							mDeviceCfgWrap = new DeviceConfigurationProviderWrap(cfgProvider);
							cfgProvider.registerReceiver(getContext());
							cfgProvider.run();

							mProgress = new ProgressDialog(getContext());
							mProgress.setMessage(getContext().getString(R.string.odu_loading_config_message));
							mProgress.setIndeterminate(true);
							mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss (DialogInterface dialog) {
									cfgProvider.term();
								}
							});

							mProgress.show();
							// Runs when the fetch ends. It dismisses the progress dialog (which
							// terminates the provider) and unregisters the receiver, then reports
							// the outcome.
							mFetchCompletedCallback = () -> {

								mProgress.dismiss();
								cfgProvider.unregisterReceiver(getContext());

								AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);

								if (cfgProvider.getUbConfiguration() != null) {

									// A configuration of mode 1 is accepted only with the static
									// type, and mode 2 only with the dynamic types. Any other mode
									// is accepted whatever the type.
									if (cfgProvider.getUbConfiguration().getMode() == 1 && !getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {

										AlertDialog adialog = builder.setIconAttribute(android.R.attr.alertDialogIcon)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(R.string.odu_not_dynamic_message)
												.setPositiveButton("OK", null)
												.create();
										adialog.getWindow().setGravity(Gravity.TOP);
										adialog.show();

										return;
									}
									else if (cfgProvider.getUbConfiguration().getMode() == 2 && !getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC)
										&& !getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV)
										) {

										AlertDialog adialog = builder.setIconAttribute(android.R.attr.alertDialogIcon)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(R.string.odu_not_static_message)
												.setPositiveButton("OK", null)
												.create();
										adialog.getWindow().setGravity(Gravity.TOP);
										adialog.show();

										return;
									}

									Toast.makeText(getContext().getApplicationContext(), R.string.odu_load_success_message, Toast.LENGTH_SHORT).show();
									updateUbs();
									updateLofs();
								}
								else if (cfgProvider.getLastResult() != 0) {

									AlertDialog adialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
											.setIconAttribute(android.R.attr.alertDialogIcon)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setMessage(R.string.odu_not_connected_message)
											.setPositiveButton("OK", null)
											.create();

									adialog.getWindow().setGravity(Gravity.TOP);
									adialog.show();
								}
								else {

									AlertDialog adialog = builder.setIconAttribute(android.R.attr.alertDialogIcon)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setMessage(R.string.odu_read_failed_message)
											.setPositiveButton("OK", null)
											.create();
									adialog.getWindow().setGravity(Gravity.TOP);
									adialog.show();
								}
							};

							// The callback's updateUbs and updateLofs read mCfgProvider, which
							// refers to this provider only from the next line on.
							cfgProvider.get(mFetchCompletedCallback);
							mCfgProvider = cfgProvider;
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();

				dialog.getWindow().setGravity(Gravity.TOP);
				dialog.show();
				return true;
		}
		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops a running device provider when leaving the screen. Dismissing an open progress
		// dialog also calls term through its listener.
		if (mCfgProvider instanceof ConfigurationProvider.DeviceConfigurationProvider)
			((ConfigurationProvider.DeviceConfigurationProvider) mCfgProvider).term();

		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
	}

	/**
	 * Static type: replaces the adapter rows, ubStaticFreqs and the row frequencies with the
	 * provider list. A device provider also rebuilds a 32-slot transponder list and bandwidths
	 * from its connected outputs; slots past the outputs stay null. Dynamic types: each UC mode's
	 * device list is written back through its setter so it persists, then the frequency field
	 * refreshes.
	 */
	private void updateUbs() {
		if (getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {

			Integer[] lst = mCfgProvider.getUbFreqList();
			mStaticUbAdapter.clear();
			mStaticUbAdapter.addAll(lst);
			// Replacing the array makes the dirty check report a change unless the fetched values
			// match the reference copy.
			ubStaticFreqs = lst;

			for (int i = 0; i < ubStaticFreqs.length; i++) {
				if (i < mStaticTpModel.length) {
					mStaticTpModel[i].ubFreq = ubStaticFreqs[i];
				}
			}

			if (mCfgProvider instanceof ConfigurationProvider.DeviceConfigurationProvider) {

				ArrayList<UserBand> userBands = ((ConfigurationProvider.DeviceConfigurationProvider) mCfgProvider)
						.getUbConnectedOutputList(ConfigurationProvider.SatInputFilter.FILTER_NONE);

				mStaticTpList = new StaticTp[STATIC_UB_LIST_SIZE];
				for (int i = 0; i < userBands.size(); i++) {

					updateStaticTpForPos(i, userBands.get(i).getStaticTp());
					updateStaticTpModelForPos(i);
					updateBwForPos(i, userBands.get(i).getBandwidth());
					updateBwModelForPos(i);
				}
			}

			mStaticUbAdapter.notifyDataSetChanged();
		} else if (getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC) ||
					getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV)) {

			ConfigurationProvider.DeviceConfigurationProvider uc1Dynamic =
					mDeviceCfgWrap.getDeviceConfigurationInstanceForUcMode(UserBand.Mode.UC1);

			if (uc1Dynamic != null)
				uc1Dynamic.setUbFreqList(uc1Dynamic.getUbFreqList(), mSettingsDb);

			ConfigurationProvider.DeviceConfigurationProvider uc2Dynamic =
					mDeviceCfgWrap.getDeviceConfigurationInstanceForUcMode(UserBand.Mode.UC2);

			if (uc2Dynamic != null)
				uc2Dynamic.setUbFreqList(uc2Dynamic.getUbFreqList(), mSettingsDb);

			ConfigurationProvider.DeviceConfigurationProvider skyQDynamic =
					mDeviceCfgWrap.getDeviceConfigurationInstanceForUcMode(UserBand.Mode.SCRSKYQ);

			if (skyQDynamic != null)
				skyQDynamic.setSkyQUbList(skyQDynamic.getSkyQUbList(), mSettingsDb);

			mFreqEdit.post(freqRefreshRunnable);
		}
	}

	/**
	 * Copies the device's STB low and high LOFs into the two spinners when a device provider
	 * exists and both spinners are bound. The secondary spinner is offset by one for its "-" row;
	 * for example, a high LOF found at array index 1 selects row 2.
	 */
	private void updateLofs() {

		ConfigurationProvider.DeviceConfigurationProvider deviceProvider =
				mCfgProvider instanceof ConfigurationProvider.DeviceConfigurationProvider ?
				(ConfigurationProvider.DeviceConfigurationProvider) mCfgProvider : null;

		if (deviceProvider != null && mPrimaryLo != null && mSecondaryLof != null) {

			UserBandConfiguration config = deviceProvider.getUbConfiguration();
			if (config != null) {

				int[] intArr = getResources().getIntArray(R.array.lnb_lof_array);

				for (int i = 0; i < intArr.length; i++) {

					if (intArr[i] == config.getStbLof().getLowFreq())
						mPrimaryLo.setSelection(i);

					if (intArr[i] == config.getStbLof().getHighFreq())
						mSecondaryLof.setSelection(i + 1);
				}
			}
		}
	}

	/**
	 * Rows are linear, circular and inverse circular, in that order. Each selection is stored.
	 * LINEAR needs no initial selection because it is row 0.
	 */
	protected void createPolarizationTypeSpinner(View view) {

		List<String> polarizationTypes = new ArrayList<>();
		polarizationTypes.add(getString(R.string.linear));
		polarizationTypes.add(getString(R.string.circular));
		polarizationTypes.add(getString(R.string.inv_circular));

		ArrayAdapter<String> polarAdapter =
				new ArrayAdapter<>(getContext(), R.layout.simple_sat_list_item, polarizationTypes);
		polarAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		Spinner polarSpinner = (Spinner) view.findViewById(R.id.settings_polarization_type);
		if (polarSpinner != null) {
			polarSpinner.setAdapter(polarAdapter);
			polarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

					if (position == 0)
						getLnbSettings().setPolarizationType(LnbSettings.PolarizationType.LINEAR);
					else if (position == 1)
						getLnbSettings().setPolarizationType(LnbSettings.PolarizationType.CIRCULAR);
					else if (position == 2)
						getLnbSettings().setPolarizationType(LnbSettings.PolarizationType.REV_CIRCULAR);

					mSettingsDb.set("SelectedPolarizationType", getLnbSettings().getPolarizationType().getValue());
				}

				@Override
				public void onNothingSelected (AdapterView<?> parent) {
				}
			});

			if (getLnbSettings().getPolarizationType() == LnbSettings.PolarizationType.CIRCULAR)
				polarSpinner.setSelection(1);
			else if (getLnbSettings().getPolarizationType() == LnbSettings.PolarizationType.REV_CIRCULAR)
				polarSpinner.setSelection(2);
		}
	}

	/**
	 * Linear search of the LOF resource array. Returns -1 when the value is absent, and callers
	 * then fall back to row 0.
	 */
	int getLofIndex(int val) {

		int index = 0;
		for (int lof : getResources().getIntArray(R.array.lnb_lof_array)) {
			if (val == lof)
				return index;

			index++;
		}

		return -1;
	}

	/**
	 * Chooses the picker view for the type: none for the wideband and DSTV universal types. It
	 * fills the picker for the current switch type and rebinds its listener on every call.
	 */
	protected void updateDiseqcPicker() {

		switch (getLnbSettings().getLnbType()) {
			case LNB_TYPE_DCSS_DYNAMIC:
			case LNB_TYPE_DCSS_DYNAMIC_DSTV:
				mDiseqcPicker = (CustomNumberPicker) mView.findViewById(R.id.settings_diseqc_picker_dynamic);
				break;
			case LNB_TYPE_UNIVERSAL:
			case LNB_TYPE_UNIVERSAL_ASTRA:
				mDiseqcPicker = (CustomNumberPicker) mView.findViewById(R.id.settings_diseqc_picker_universal);
				break;
			case LNB_TYPE_DCSS_STATIC:
				mDiseqcPicker = (CustomNumberPicker) mView.findViewById(R.id.settings_satellite_picker_static);
				break;
			default:
				mDiseqcPicker = null;
		}

		if (mDiseqcPicker != null) {

			if (getLnbSettings().getSwitchType() == LnbSettings.SwitchType.SWITCH_DISEQC_11) {
				setPickerValues(mDiseqcPicker, 1, diseqc11Inputs);
				mDiseqcPicker.setValue(getLnbSettings().getDiseqcPosition());
			}
			else {
				setPickerValues(mDiseqcPicker, 0, diseqc10Inputs);
				mDiseqcPicker.setValue(getLnbSettings().getSatPosition().getValue());
			}

			mDiseqcPicker.setWrapSelectorWheel(false);
			mDiseqcPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener () {

				@Override
				public void onValueChange (NumberPicker picker, int oldVal, int newVal) {

					// Only DiSEqC 1.0 and 1.1 store a position. A value matching no SatPosition
					// keeps the old one but still persists it.
					if (getLnbSettings().getSwitchType() == LnbSettings.SwitchType.SWITCH_DISEQC_10) {

						if (newVal == LnbSettings.SatPosition.A.getValue())
							getLnbSettings().setSatPosition(LnbSettings.SatPosition.A);
						else if (newVal == LnbSettings.SatPosition.B.getValue())
							getLnbSettings().setSatPosition(LnbSettings.SatPosition.B);
						else if (newVal == LnbSettings.SatPosition.C.getValue())
							getLnbSettings().setSatPosition(LnbSettings.SatPosition.C);
						else if (newVal == LnbSettings.SatPosition.D.getValue())
							getLnbSettings().setSatPosition(LnbSettings.SatPosition.D);

						mSettingsDb.set("SatPosition", getLnbSettings().getSatPosition().getValue());
					}
					else if (getLnbSettings().getSwitchType() == LnbSettings.SwitchType.SWITCH_DISEQC_11) {
						getLnbSettings().setDiseqcPosition(newVal);
						mSettingsDb.set("DiseqcPosition", getLnbSettings().getDiseqcPosition());
					}
				}
			});
		}
	}

	/**
	 * Detaches old LO selection listeners, then binds the controls for the current type. Dynamic
	 * DCSS gets spinners and a transition field. Static and the default types get a
	 * LoSelectionLayout. DSTV dynamic, Astra and wideband bind nothing new. Fields are cleared
	 * first so that the code below rebinds adapters and listeners to the freshly found views.
	 */
	protected void updateLOFsSpinners() {

		if (mLoSelection != null)
			mLoSelection.unregisterLoSelectionListener();

		if (mStaticLoSelection != null)
			mStaticLoSelection.unregisterLoSelectionListener();

		TextWatcher transitionWatcher = null;
		Spinner primaryLo = null;
		Spinner secondaryLof = null;
		EditText transitionLo = null;
		switch(getLnbSettings().getLnbType()) {

			case LNB_TYPE_DCSS_DYNAMIC_DSTV:
			case LNB_TYPE_UNIVERSAL_ASTRA:
			case LNB_TYPE_WIDEBAND_10400:
			case LNB_TYPE_WIDEBAND_10410:
				break;
			case LNB_TYPE_DCSS_DYNAMIC:

				primaryLo = (Spinner) mView.findViewById(R.id.settings_primary_lof_dynamic);
				secondaryLof = (Spinner) mView.findViewById(R.id.settings_secondary_lof_dynamic);
				transitionLo = (EditText) mView.findViewById(R.id.settings_transition_dynamic);
				mPrimaryLo = null;
				mSecondaryLof = null;
				mTransitionLo = null;
				break;
			case LNB_TYPE_DCSS_STATIC:

				mStaticLoSelection = (LoSelectionLayout) mView.findViewById(R.id.settings_lo_static);
				mStaticLoSelection.initWithLnbLof(getLnbSettings().getLnbLOF());
				mStaticLoSelection.registerLoSelectionListener(lofMode -> {
					getLnbSettings().setLnbLOF(new LnbSettings.LnbLOF(lofMode));
					mSettingsDb.set("LastSelectedMode", lofMode.getMode().getValue());
				});
				mPrimaryLo = null;
				mSecondaryLof = null;
				break;
			default:
				mLoSelection = (LoSelectionLayout) mView.findViewById(R.id.settings_lo_universal);
				mLoSelection.initWithLnbLof(getLnbSettings().getLnbLOF());
				mLoSelection.registerLoSelectionListener(lofMode -> {
					getLnbSettings().setLnbLOF(new LnbSettings.LnbLOF(lofMode));
					mSettingsDb.set("LastSelectedMode", lofMode.getMode().getValue());
				});
				mPrimaryLo = null;
				mSecondaryLof = null;
		}

		// The universal and static panels write "LastSelectedMode" themselves. For the other
		// types, the stored mode is read back into mLastLofMode, and an unknown stored value keeps
		// the previous one.
		if (!getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_UNIVERSAL) &&
				!getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {

			int mode = mSettingsDb.getInt("LastSelectedMode", LnbSettings.LnbLOF.LofMode.UNIVERSAL.getValue());
			if (mode == LnbSettings.LnbLOF.LofMode.UNIVERSAL.getValue())
				mLastLofMode = LnbSettings.LnbLOF.LofMode.UNIVERSAL;
			else if (mode == LnbSettings.LnbLOF.LofMode.SINGLE.getValue())
				mLastLofMode = LnbSettings.LnbLOF.LofMode.SINGLE;
			else if (mode == LnbSettings.LnbLOF.LofMode.CASS.getValue())
				mLastLofMode = LnbSettings.LnbLOF.LofMode.CASS;
			else if (mode == LnbSettings.LnbLOF.LofMode.THREE_LO.getValue())
				mLastLofMode = LnbSettings.LnbLOF.LofMode.THREE_LO;
			else if (mode == LnbSettings.LnbLOF.LofMode.PROGRAMMABLE.getValue())
				mLastLofMode = LnbSettings.LnbLOF.LofMode.PROGRAMMABLE;
		}

		// One string per LOF value, shared by both spinners, so a spinner position maps straight
		// to lofField.
		final int[] lofField = getResources().getIntArray(R.array.lnb_lof_array);
		final List<CharSequence> lnbLofList = new ArrayList<>();

		for (int lof : lofField)
			lnbLofList.add(String.valueOf(lof));

		if (mPrimaryLo == null && primaryLo != null) {

			mPrimaryLo = primaryLo;
			ArrayAdapter<CharSequence> lofAdapter =
					new ArrayAdapter<>(getContext(), R.layout.simple_sat_list_item, lnbLofList);
			lofAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			mPrimaryLo.setAdapter(lofAdapter);
			mPrimaryLo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

					LnbSettings.LnbLOF lof =
							new LnbSettings.LnbLOF(getLnbSettings().getLnbLOF());

					lof.getDualLof().setLof1(lofField[position]);
					getLnbSettings().setLnbLOF(lof);
				}

				@Override
				public void onNothingSelected (AdapterView<?> parent) {
				}
			});
		}

		if (mPrimaryLo != null) {

			// An LOF missing from the array selects row 0.
			int indx = getLofIndex(getLnbSettings().getLnbLOF().getDualLof().getLof1());
			mPrimaryLo.setSelection(indx < 0 ? 0 : indx);
		}

		if (mSecondaryLof == null && secondaryLof != null) {
			mSecondaryLof = secondaryLof;
			ArrayAdapter<CharSequence> lofAdapter =
					new ArrayAdapter<CharSequence>(getContext(), R.layout.simple_sat_list_item, lnbLofList) {
						@Override
						public int getCount () {
							return lnbLofList.size() + 1;
						}

						@Override
						public CharSequence getItem (int position) {

							if (position == 0)
								return "-";

							return lnbLofList.get(position - 1);
						}
					};

			lofAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			mSecondaryLof.setAdapter(lofAdapter);
			mSecondaryLof.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

					LnbSettings.LnbLOF lof =
							new LnbSettings.LnbLOF(getLnbSettings().getLnbLOF());

					if (position == 0)
						lof.getDualLof().setLof2(-1);
					else
						lof.getDualLof().setLof2(lofField[position - 1]);

					getLnbSettings().setLnbLOF(lof);
				}

				@Override
				public void onNothingSelected (AdapterView<?> parent) {
				}
			});
		}

		if (mSecondaryLof != null) {
			int indx = getLofIndex(getLnbSettings().getLnbLOF().getDualLof().getLof2());
			mSecondaryLof.setSelection(indx < 0 ? 0 : indx + 1);
		}

		if (mTransitionLo == null && transitionLo != null) {

			mTransitionLo = transitionLo;
			// Empty text sets a transition frequency of 0. Non-numeric text is ignored. The
			// watcher is added only when the field is newly bound, so it is never attached twice.
			transitionWatcher = new TextWatcher() {

				public void beforeTextChanged (CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged (CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged (Editable s) {
					LnbSettings.LnbLOF lof =
							new LnbSettings.LnbLOF(getLnbSettings().getLnbLOF());
					String txt = s.toString();
					try {
						int freq = !txt.isEmpty() ? Integer.parseInt(txt) : 0;
						lof.getDualLof().setTransFreq(freq);
						getLnbSettings().setLnbLOF(lof);
					} catch (NumberFormatException e) {
						// ignore
					}
				}
			};

			mTransitionLo.addTextChangedListener(transitionWatcher);
		}

		// Setting the text runs the watcher, which writes the same value back.
		if (mTransitionLo != null)
			mTransitionLo.setText(String.valueOf(getLnbSettings().getLnbLOF().getDualLof().getTransFreq()));

		// Runs last so that device-fetched LOFs override the stored ones.
		updateLofs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the observer reference, stops any device provider and detaches LO listeners before
		// the fragment goes away.
		mObserver = null;
		if (mCfgProvider != null && mCfgProvider instanceof
				ConfigurationProvider.DeviceConfigurationProvider)
			((ConfigurationProvider.DeviceConfigurationProvider) mCfgProvider).term();

		if (mLoSelection != null)
			mLoSelection.unregisterLoSelectionListener();

		if (mStaticLoSelection != null)
			mStaticLoSelection.unregisterLoSelectionListener();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener, or attaching throws.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Handles user bands delivered by a device provider for the given filter. If no output
	 * matches, it shows an error. Otherwise it takes the same success path as the menu fetch. It
	 * does nothing unless mCfgProvider is a device provider.
	 */
	public void onUserBandsFetched(ConfigurationProvider.SatInputFilter filter) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
		if (mCfgProvider != null && mCfgProvider instanceof ConfigurationProvider.DeviceConfigurationProvider) {

			ConfigurationProvider.DeviceConfigurationProvider cfgProvider =
					(ConfigurationProvider.DeviceConfigurationProvider) mCfgProvider;

			if (cfgProvider.getUbConnectedOutputList(filter).isEmpty()) {

				AlertDialog dialog = builder.setIconAttribute(android.R.attr.alertDialogIcon)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.transposing_error_output_not_static)
						.setPositiveButton("OK", null)
						.create();
				dialog.getWindow().setGravity(Gravity.TOP);
				dialog.show();
				return;
			}

			Toast.makeText(getContext().getApplicationContext(), R.string.odu_load_success_message, Toast.LENGTH_SHORT).show();
			updateUbs();
			updateLofs();
		}
	}

	public boolean validateModificationsOnExit(boolean supressDialog) {

		boolean hasExternalLnbSettings = false;
		boolean dirty = false;

		if (getArguments() != null) {

			LnbSettings.LnbConfiguration lnbConfig = getArguments()
					.getParcelable(ARG_LNB_CONFIG);

			hasExternalLnbSettings = lnbConfig != null;
			if (hasExternalLnbSettings) {

				LnbSettings tmp = new LnbSettings(lnbConfig);

				// External settings are compared against the configuration passed in the
				// arguments, not against the global baseline.
				dirty = !tmp.equals(getLnbSettings());
			}
		}

		if (!hasExternalLnbSettings)
			dirty = !mReferenceLnbSettings.equals(getLnbSettings());

		// Static edits count too. Arrays.equals compares element by element, so changing one
		// static frequency makes the result dirty.
		dirty |= !Arrays.equals(mReferenceStTpList, mStaticTpList); 	//Both arrays might be null at the same time
		dirty |= !Arrays.equals(mReferenceUbStaticFreqs, ubStaticFreqs);

		// Returns the dirty state whether or not the discard dialog is shown.
		if (dirty && !supressDialog)
			DiscardChangesDialogFragment.newInstance(true).show(getChildFragmentManager(), null);

		return dirty;
	}

	/**
	 * Shows the panels for the current type. Some cases leave mUniversalLnbConfigGenericOnly or
	 * mDcssDynamicOnly unchanged.
	 */
	private void updateLnbSettings() {

		switch (getLnbSettings().getLnbType()) {
			case LNB_TYPE_DCSS_DYNAMIC_DSTV:
				mDcssDynamicOnly.setVisibility(View.GONE);
				mDcssDynamic.setVisibility(View.VISIBLE);
				mUniversalLnbConfig.setVisibility(View.GONE);
				mDcssStatic.setVisibility(View.GONE);

				break;

			case LNB_TYPE_DCSS_DYNAMIC:
				mDcssDynamicOnly.setVisibility(View.VISIBLE);
				mDcssDynamic.setVisibility(View.VISIBLE);
				mUniversalLnbConfig.setVisibility(View.GONE);
				mDcssStatic.setVisibility(View.GONE);

				break;

			case LNB_TYPE_UNIVERSAL:

				mDcssDynamic.setVisibility(View.GONE);
				mUniversalLnbConfig.setVisibility(View.VISIBLE);
				mDcssStatic.setVisibility(View.GONE);
				mUniversalLnbConfigGenericOnly.setVisibility(View.VISIBLE);
				break;

			case LNB_TYPE_UNIVERSAL_ASTRA:

				mDcssDynamic.setVisibility(View.GONE);
				mUniversalLnbConfig.setVisibility(View.VISIBLE);
				mDcssStatic.setVisibility(View.GONE);
				mUniversalLnbConfigGenericOnly.setVisibility(View.GONE);
				break;

			case LNB_TYPE_DCSS_STATIC:

				mDcssDynamic.setVisibility(View.GONE);
				mUniversalLnbConfig.setVisibility(View.GONE);
				mDcssStatic.setVisibility(View.VISIBLE);
				break;

			case LNB_TYPE_WIDEBAND_10400:
			case LNB_TYPE_WIDEBAND_10410:
			case LNB_TYPE_DSTV_UNIVERSAL:

				mDcssDynamic.setVisibility(View.GONE);
				mUniversalLnbConfig.setVisibility(View.GONE);
				mDcssStatic.setVisibility(View.GONE);
				mUniversalLnbConfigGenericOnly.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Sets the labels before growing the range and after shrinking it, so the picker never has
	 * more values than labels. Example: going from 4 labels from 0 to 16 labels from 1 takes the
	 * first branch, giving range 1..16; going back takes the second. Null input or a negative min
	 * does nothing.
	 */
	private void setPickerValues(NumberPicker picker, int min, String[] arr) {

		if (picker != null && arr != null && min >= 0) {

			picker.setWrapSelectorWheel(false);

			int pickerSize = picker.getMaxValue() - min + 1;

			if (arr.length > pickerSize) {

				picker.setDisplayedValues(arr);
				picker.setMinValue(min);
				picker.setMaxValue(min + arr.length - 1);
			} else {

				picker.setMaxValue(arr.length + min - 1);
				picker.setMinValue(min);
				picker.setDisplayedValues(arr);
			}
		}
	}

	/**
	 * Checks the button for the stored static voltage. Any other value leaves the group unchecked.
	 */
	private void selectStaticVoltage(BootstrapSelectionGroup group) {

		switch (getLnbSettings().getStaticVoltage()) {

			case VOLTAGE_0V:
				group.setItemChecked(R.id.settings_static_voltage_0v);
				break;
			case VOLTAGE_13V:
				group.setItemChecked(R.id.settings_static_voltage_13v);
				break;
			case VOLTAGE_18V:
				group.setItemChecked(R.id.settings_static_voltage_18v);
				break;
		}
	}

	/**
	 * Holds the fetched device provider and at most one copy made for another UC mode.
	 */
	private static class DeviceConfigurationProviderWrap {

		private ConfigurationProvider.DeviceConfigurationProvider mSourceDeviceCfg;
		private ConfigurationProvider.DeviceConfigurationProvider mCopyDeviceCfg;

		public DeviceConfigurationProviderWrap(ConfigurationProvider.DeviceConfigurationProvider cfgProv) {
			mSourceDeviceCfg = cfgProv;
		}

		/**
		 * Returns the source provider when its mode matches. Otherwise it builds a copy once, of
		 * the UC1 or UC2 kind, and returns the copy it holds. It returns null when no copy exists,
		 * for example on a first SCRSKYQ request, so callers check for null.
		 */
		ConfigurationProvider.DeviceConfigurationProvider getDeviceConfigurationInstanceForUcMode(UserBand.Mode ucMode) {

			if (ucMode.equals(mSourceDeviceCfg.getUcMode()))
				return mSourceDeviceCfg;

			if (mCopyDeviceCfg == null) {

				if (ucMode.equals(UserBand.Mode.UC1))
					mCopyDeviceCfg = new ConfigurationProvider.DeviceConfigurationProviderUc1(mSourceDeviceCfg);
				else if (ucMode.equals(UserBand.Mode.UC2))
					mCopyDeviceCfg = new ConfigurationProvider.DeviceConfigurationProvider(mSourceDeviceCfg);
			}
			return mCopyDeviceCfg;
		}
	}

    /**
     * Looks up the frequency for the current index in the provider list for the protocol and
     * stores it. With no provider or an index of -1, the old frequency stays. An index outside the
     * normal list gives 0; for example, index 40 on a 32-entry list gives 0.
     */
    private void updateUbFreq() {

        if (mCfgProvider == null)
            return;

        int index = getLnbSettings().getUbIndex();
        if (index == -1)
            return;

        int freq;
        if (mSkyQSelected)
            freq = mCfgProvider.getSkyQUbList()[index];
        else  {

            Integer[] ubFreqList = mCfgProvider.getUbFreqList();
            freq = index >= 0 && index < ubFreqList.length  ?
                    ubFreqList[index] : 0;
        }

        getLnbSettings().setUbFreq(freq);
    }

    /*
        Refresh runnable is responsible for updating LNB IF Freq UI according to the change of UB type or selected UB index
     */
    final Runnable freqRefreshRunnable = () -> {

        // Posted runnables can outlive the view, so the refresh stops once the fragment is
        // detached.
        Activity activity = getActivity();
        if (activity == null)
            return;

        // The watcher is removed so the programmatic setText below does not write into the
        // provider list.
        mFreqEdit.removeTextChangedListener(mFreqEditTextWatcher);

        updateUbFreq();

        mFreqEdit.setText(String.valueOf(getLnbSettings().getUbFreq()));
        // Puts the cursor at the end of the new text.
        mFreqEdit.setSelection(mFreqEdit.getText().length());

        mFreqEdit.addTextChangedListener(mFreqEditTextWatcher);
    };

    /**
     * Writes global settings only when no external configuration was given. Then it notifies the
     * host and, with transposing on, saves the transponder list and bandwidths. Static frequencies
     * are always saved.
     */
    private void handleSaveBtnPress(boolean hasExternalLnbSettings) {

        if (!hasExternalLnbSettings) {
            InstallationSettings.getInstance().setLnbConfig(getLnbSettings().getLnbConfig());
            InstallationSettings.getInstance().saveSettings();
        }

        if (mListener != null)
            mListener.onSignalSettingsChanged(getLnbSettings());

        if (mTransposingEnabled) {

            saveStaticTpModel();
            mSettingsDb.set("StaticBandwidthFreqs", Arrays.asList(mStaticBwFreqs));
        }

        mSettingsDb.set("DefStaticUserBandFreqs", Arrays.asList(ubStaticFreqs));
    }
}
