/*
 * Runs a satellite-meter screen. The user picks a satellite from a spinner, and signal readings
 * for each selected transponder arrive as broadcasts and fill a list, or a mosaic grid. The
 * transponder arrays and the signal requests belong to a fragment tagged "SignalLevelDelegate";
 * this fragment writes each result into those arrays, asks for the next transponder and redraws
 * the affected rows. In report mode, a Start/Stop button runs measurement rounds that are stored
 * in the InstallationReport singleton; otherwise acquisition cycles for as long as the fragment is
 * resumed. Lifecycle order matters: onAttach binds the host, onCreate finds the delegate,
 * onCreateView builds the adapters, onStart registers the receiver, and onResume/onPause start and
 * stop acquisition. Static DCSS LNBs lead to a transposition flow that reads the device band
 * configuration through ConfigurationProvider.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.configuration.ConfigurationProvider;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.ISatMeterConfig;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.Report;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.dialogs.SatInputDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListAdapter;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListMosaicAdapter;
import tv.lanvalix.unicableclient.ui.installation.view.MeasureButton;
import tv.lanvalix.unicableclient.ui.interfaces.IEnergySavingMonitor;
import tv.lanvalix.unicableclient.ui.interfaces.ISignalLevelDelegate;

/**
 * A fragment for the wizard SatMeter screen.
 */
public class Installation_page_signal extends Fragment implements TpListMosaicAdapter.TransponderActionListener {
	private static final String TAG = "Installation_page_signal";
	
	public static final int FRAGMENT_ID = 1;
    public static final String ARG_PAGE = "page";
    /**
     * Bundle key for the report-mode flag read into mInstAndRepInstance in onCreate, next to
     * ARG_PAGE, whose value goes to mPageNumber.
     */
    public static final String ARG_IRI = "InstAndRepInstance";

    /**
     * Create a new instance of this fragment.
     * @param page - zero-based page number
     * @param instAndRepInstance - whether the fragment is used for installation report measurements
     * @return Installation_page_signal instance
     */
    public static Installation_page_signal newInstance(int page, boolean instAndRepInstance) {
    	// The arguments are set before the fragment is attached so onCreate can read them; when
    	// arguments are absent, onCreate leaves mPageNumber at 0 and report mode off.
    	Installation_page_signal f = new Installation_page_signal();

        // Supply page and mode as arguments.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putBoolean(ARG_IRI, instAndRepInstance);
        f.setArguments(args);

        return f;
    }
    
    public int mPageNumber;
    
    /**
     * Callers in this class store results into the returned array by index and read them back
     * later; with no config fragment an empty array is returned, so getItemsCount is 0.
     */
    public TransponderData[] getTpSignalValues() {
    	if (mSatMeterConfig == null)
    		return new TransponderData[0];
    	return mSatMeterConfig.getTpSignalValues();
    }
    
    /**
     * Falls back to a new empty list when no config fragment was found; TransponderData
     * transponder ids are indexes into this list.
     */
    public ArrayList<TpParameters> getSelectedTpList() {
    	if (mSatMeterConfig == null)
    		return new ArrayList<TpParameters>();
    	return mSatMeterConfig.getSelectedTpList();
    }
    
    /**
     * Falls back to SettingsDb.defaultSelectedUbsArray when there is no config;
     * onTransponderUbChanged writes into whatever array this returns before handing it to
     * setSelectedStaticUbs.
     */
    public Integer[] getSelectedStaticUbs() {
    	if (mSatMeterConfig == null)
    		return SettingsDb.defaultSelectedUbsArray;
    	return mSatMeterConfig.getSelectedStaticUbs();
    }
    
    /**
     * Ignored when no config fragment exists.
     */
    public void setSelectedStaticUbs(Integer[] ubs) {
    	if (mSatMeterConfig != null)
    		mSatMeterConfig.setSelectedStaticUbs(ubs);
    }
    
    /**
     * Has a side effect: mMesureCounter is refreshed from the report's measurement count before
     * the answer, so the counter used for the next round matches the stored rounds.
     */
    public boolean isMakingMeasurements() {
    	mMesureCounter = InstallationReport.getInstance().getMeasurementsCount();
    	return mMesureCounter > 0;
    }
    
    /**
     * Wraps the list from SatelliteTransponderConfig.getSatList(), so the code uses adapter
     * positions and getSatList().indexOf interchangeably for the spinner.
     */
    private ArrayAdapter<SatParameters> mSatelliteListAdapter = null;
    private Spinner mSatelliteSpinner;
    
    /**
     * Current satellite; selectSatellite and onCreate always rebuild mLnbSettings from its LNB
     * config when it changes.
     */
    protected SatParameters mSatellite;
    protected LnbSettings mLnbSettings;
    /**
     * Extra time read from the "ExtraTimeout" key of the "ReportSettings" preferences (0 when
     * unset), stamped onto every received TransponderData.
     */
    protected int mMeasurementTime = 0;

	private TextView mSummaryText;


	protected RecyclerView mTpListRecycler;
    private TpListAdapter mTpListAdapter;

    protected Button mTransposedBtn;
    private ImageView mMosaicBtn;
    private boolean mAnimateTransponderSelection = false;

    private Button mClearBtn;

    /**
     * Count of completed report rounds; passed to completeSignalAcquisition and then incremented,
     * and resynchronised from InstallationReport in onCreate and isMakingMeasurements.
     */
    protected int mMesureCounter = 0;
    /**
     * True while a report-mode round is running; saved in the instance state so that a recreated
     * fragment resumes acquisition in onResume.
     */
    protected boolean mCollectingStarted = false;
    /**
     * Set when the user touches or drags the list during acquisition; while true, the receiver
     * stops auto-scrolling to the next transponder. Cleared in onResume and on Start.
     */
    protected boolean mListTouchCaptured = false;
    /**
     * Row the user re-selected while locking was under way (not in report mode, locking index
     * above 0); the next signal result moves the locking index there and resets this to -1.
     */
    protected int mRequestedPosition = -1;

    private MeasureButton mStartBtn;
    private LinearLayout mMeasureLayout;

    protected boolean mInstAndRepInstance; //true - used for installation report measurements

    private OnFragmentInteractionListener mListener;
    protected ISatMeterConfig mSatMeterConfig;
    protected PrefsManager mPrefsManager;
    /**
     * Holds the last result of requestTpSignal or requestNextTpSignal; the receiver drops signal
     * broadcasts while this is false, and report-mode controls ignore taps while it is true.
     */
    protected boolean mRoundRobinStarted;
    private boolean mUbTransposingEnabled = false;
    protected ISignalLevelDelegate mSignalDelegate;
    /**
     * Spinner position restored when the user declines to discard measurements; it survives
     * recreation through the saved state.
     */
    private int mLastSelectedSatPosition;
	private IEnergySavingMonitor mMonitor;
	/**
	 * Shown while the device band configuration is fetched; dismissing it terminates the fetch.
	 */
	private ProgressDialog mProgress;
	private ConfigurationProvider.DeviceConfigurationProvider.FetchCompletedCallback mFetchCompletedCallback;
    
    /**
     * Handles the two actions registered in registerReceiver: a signal result for one transponder,
     * and a GATT service set-up notice used to restart acquisition.
     */
    private final BroadcastReceiver mDeviceReceiver =  new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			int result;
			if ("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_NOTIF".equals(action)) {
                // Results that arrive after acquisition stopped are dropped, so a late broadcast
                // neither overwrites data nor requests another transponder.
                if(!mRoundRobinStarted) {
				    return;
                }
				// Only result 0 stores data; any other result, including the default -1 when the
				// extra is missing, skips storing but still advances the round below.
				result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1);
				if (result == 0) {
					TransponderData data = intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
					int tp = data.getId();
					// The id indexes the signal array; an id outside it is ignored rather than
					// indexed.
					if (tp >= 0 && tp < getItemsCount()) {
						// Data is stored only when it equals the entry already in that slot, as
						// judged by TransponderData.equals, so a result for a transponder that was
						// replaced meanwhile is not written over the new choice.
						if (getTpSignalValues()[tp].equals(data)) {

                            // Stamps the reading with the current date and time; when the UI
                            // language is "ar" the format uses Locale.ENGLISH, otherwise the
                            // default locale.
                            String locale = getResources().getConfiguration().locale.getLanguage();

						    String mTimestamp = null;
                            if (locale.equals("ar")){
                                mTimestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm",
                                        Locale.ENGLISH).format(new Date());

                            }
                            else {
                                mTimestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm",
                                        Locale.getDefault()).format(new Date());

                            }
                            data.setTimestamp(mTimestamp);
							data.setMeasurementTime(mMeasurementTime);
							getTpSignalValues()[tp] = data;
							// The per-position request is recorded only while the delegate still
							// has a current request; it pairs a copy of the data with that
							// request's parameters, config and the satellite name.
							SignalRequestData lastSentTpData = mSignalDelegate.getCurrentSignalRequest();
							if (lastSentTpData != null) {
								mSignalDelegate.setSignalRequestForPosition(tp, new SignalRequestData(new TransponderData(data), lastSentTpData.getParams(), lastSentTpData.getConfig(), mSatellite.getName(), 0));
								mTpListAdapter.updateSignalData(tp, getTpSignalValues()[tp]);
								mSignalDelegate.notifyTpSignalReceived();
							}
						}
					}
				    // Auto-scroll target is the row after the locking index, wrapping to 0 when
				    // the index equals the item count: with 4 items, index 2 scrolls to row 3 and
				    // index 4 scrolls to row 0.
				    int index = mSignalDelegate.getTpLockingIndex();
				    if (!mListTouchCaptured) { //scroll list to the next item that will be locked only if user doesn't interact
                        mTpListRecycler.smoothScrollToPosition(index == getItemsCount() ? 0 : index + 1);
                    }
				    // Redraws rows whose lock highlight changed; index 0 redraws nothing here. A
				    // pending user selection moves the locking index to it, otherwise rows index-1
				    // and index are refreshed, or, when index reached the count, the last row and
				    // row 0.
				    if (index > 0) {
                        if (mRequestedPosition != -1) { //if transponder selection in list was done just prior to the locking process
                            mSignalDelegate.setTpLockingIndex(mRequestedPosition);
                            mTpListAdapter.notifyItemChanged(index-1);
                            mTpListAdapter.notifyItemChanged(mRequestedPosition);
                            mRequestedPosition = -1;
                        }
                        else if (index < getItemsCount()) {
                            mTpListAdapter.notifyItemRangeChanged(index-1, 2);
                        }
                        else { //the last item was locked, refresh it and the first one
                            mTpListAdapter.notifyItemChanged(index-1);
                            mTpListAdapter.notifyItemChanged(0);
                        }
				    }
				}

				// In report mode a round ends when requestNextTpSignal returns false while the
				// Bluetooth link is up: the round is completed under the current counter, the
				// measure type is saved to preferences, collecting stops and the highlight is
				// cleared.
				if (mInstAndRepInstance) {
					updateButtonsState(-1);
					if (!mSignalDelegate.requestNextTpSignal() && BluetoothConnectionManager.getInstance().isLinkUp()) {
						mSignalDelegate.completeSignalAcquisition(mMesureCounter++);
						mPrefsManager.setMeasurementType(getMeasureType().name());
						onCancelSignalRequest();
						mRoundRobinStarted = false;
						notifyLockPositionChanged(-1);
					}
				}
				else {
					// Outside report mode the cycle restarts with requestTpSignal(false) after the
					// last transponder, so measuring loops until the fragment pauses.
					if (!mSignalDelegate.requestNextTpSignal()) {
						mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
					}
				}
				// Runs for every signal broadcast after the branches above, setting the adapter
				// highlight to the delegate's current locking index.
				notifyLockPositionChanged(mSignalDelegate.getTpLockingIndex());

            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP".equals(action)) {
            	// Restarts only while resumed; in report mode only when a round was collecting,
            	// continuing with the next transponder instead of restarting the round.
            	if (isResumed()) {
            		if (!mInstAndRepInstance) {
                        mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
                    } else if (mCollectingStarted) {
                        mRoundRobinStarted = mSignalDelegate.requestNextTpSignal();
                    }
                }
            }
		}
		
	};

	public String getLabel() {
        return getString(R.string.installation_signal_lnb_config);
	}

    /**
     * Returns 0 when no config fragment was found.
     */
    protected int getItemsCount() {
		return getTpSignalValues().length;
	}

	/**
	 * Applies a spinner choice. It adopts the satellite's LNB settings, re-prepares the report
	 * lists, and stores the satellite in InstallationSettings. Then it either hands over to the
	 * transposition or sat-meter screen, or rebuilds mosaic mode, the list and acquisition here. A
	 * null item changes nothing.
	 */
	private void selectSatellite(int position) {
		SatParameters satParameters = mSatelliteListAdapter.getItem(position);
		if (satParameters == null)
			return;
		mSatellite = satParameters;
		mLastSelectedSatPosition = position;
		mLnbSettings = new LnbSettings(mSatellite.getLnbConfig());
		clearMeasurements();
		updateButtonsState(-1);

		InstallationSettings.getInstance().setSatellite(satParameters);
		// Static DCSS LNBs without the version-1 transposing preference are sent to the
		// transposition screen, so nothing is measured here.
		boolean a = !mPrefsManager.getUbTransposingVersion1() && InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC);
		if (a) {
			// static bands are handled on the transposition screen
			mListener.onTranspositionFromStaticRequest();
		}
		else if (isTransposed())
			mListener.onSatMeterRequest();
		else {
			updateMosaicMode();
			initSignalData();
			// Acquisition restarts only outside report mode; invalidateOptionsMenu refreshes the
			// unclone item for the new satellite.
			updateSatellite(!mInstAndRepInstance);
			getActivity().invalidateOptionsMenu();
		}
	}
	/**
	 * Both this and resetSignalData do nothing without a config fragment.
	 */
	protected void initSignalData() {
		if (mSatMeterConfig != null)
			mSatMeterConfig.initTpsList();
	}

	private void resetSignalData() {
		if (mSatMeterConfig != null)
			mSatMeterConfig.resetTpsList();
	}

	private void initSatAdapter() {
		mSatelliteListAdapter = new ArrayAdapter<SatParameters>(getContext(), R.layout.simple_sat_list_item_dark, SatelliteTransponderConfig.getSatList());
		mSatelliteListAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_dark);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPageNumber = getArguments().getInt(ARG_PAGE, 0);
            mInstAndRepInstance = getArguments().getBoolean(ARG_IRI, false);
        }

		if (!mInstAndRepInstance)
			setHasOptionsMenu(true); //hide options menu on the 'measure' activation
		
		// Restores the flags written by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			mAnimateTransponderSelection = savedInstanceState.getBoolean("animate_selection");
			mCollectingStarted = savedInstanceState.getBoolean("collecting_started");
			mLastSelectedSatPosition = savedInstanceState.getInt("last_selected_pos");
		}
		
		// One fragment fills both roles when it implements both interfaces; if it is not an
		// ISatMeterConfig, mSatMeterConfig stays null and the accessors above return their empty
		// defaults.
		final Fragment configFragment = getFragmentManager().findFragmentByTag("SignalLevelDelegate");
		if (configFragment instanceof ISignalLevelDelegate) {
			mSignalDelegate = (ISignalLevelDelegate)configFragment;
		}
		if (configFragment instanceof ISatMeterConfig) {
			mSatMeterConfig = (ISatMeterConfig)configFragment;
		}

		mMonitor.invalidateMonitorState();
		// Continues counting from rounds already stored in the report singleton, for example after
		// recreation.
		if (InstallationReport.getInstance().getMeasurementsCount() > 0) {
            mMesureCounter = InstallationReport.getInstance().getMeasurementsCount();
        }

        // Comes from the shared InstallationSettings, so the screen opens on the satellite last
        // stored there.
        mSatellite = InstallationSettings.getInstance().getSatellite();
		mLnbSettings = new LnbSettings(mSatellite.getLnbConfig());
		mPrefsManager = new PrefsManager(getContext());
	}

	protected void notifyFragmentLoaded() {
		mListener.onSatMeterLoaded();
	}
	
	public int getViewId() {
		return R.layout.installation_page_signal;
	}
	
	/**
	 * Always false here; it steers the redirects in selectSatellite and onViewCreated, and
	 * getViewId supplies the plain list layout.
	 */
	public boolean isTransposed() {
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Spinner, list and buttons are wired first; initSignalData has to run before
		// initTpsAdapter because the adapter is built over the current signal array and selected
		// list.
		View rootView = inflater.inflate(getViewId(), container, false);

		mSatelliteSpinner = (Spinner) rootView.findViewById(R.id.installation_satellite);
		initSatAdapter();
		initSatelliteListView();

		mTpListRecycler = (RecyclerView) rootView.findViewById(R.id.installation_tp_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mTpListRecycler.setLayoutManager(layoutManager);
		DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
		mTpListRecycler.addItemDecoration(itemDecorator);
		// Cache size equals the item count so that every row stays bound; updateSatellite and
		// handleMosaicModeChange reset it when the count changes.
		mTpListRecycler.setItemViewCacheSize(getItemsCount());
		// Without an animator, rows redrawn after each signal result update in place with no
		// change animation.
		mTpListRecycler.setItemAnimator(null);
		// A touch-down or drag marks the list as captured, in report mode only while collecting;
		// returning false lets the list still scroll normally.
		mTpListRecycler.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				mListTouchCaptured = !mInstAndRepInstance || mCollectingStarted;
			}
			return false;
		});
		mTpListRecycler.setFocusable(false);

		mSummaryText = (TextView)rootView.findViewById(R.id.installation_summary);

		LinearLayout lnbSettings = (LinearLayout) rootView.findViewById(R.id.installation_lnb_config);
		lnbSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In report mode these controls ignore taps while a round is acquiring.
				if (!mInstAndRepInstance || !mRoundRobinStarted) {
					mListener.onLnbSettingsClicked();
				}
			}
		});

		mClearBtn = (Button) rootView.findViewById(R.id.installation_clear_measurements);
		mStartBtn = (MeasureButton) rootView.findViewById(R.id.advanced_tp_start);

		mListener.onSignalSetTitle(R.string.odu_home_sat_meter_title);

		Button switchBack = (Button) rootView.findViewById(R.id.installation_adv_to_list);
		switchBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mInstAndRepInstance || !mRoundRobinStarted) {
					switchToAdvanced();
				}
			}
		});

		mSummaryText.setText(mLnbSettings.toString());

		mTransposedBtn = (Button)rootView.findViewById(R.id.installation_to_transposed_list);
		mTransposedBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToTransposed();
			}
		});
		// The transposed button appears only for static DCSS LNBs when the version-1 transposing
		// preference is on.
		mUbTransposingEnabled = mPrefsManager.getUbTransposingVersion1();
		mTransposedBtn.setVisibility(mUbTransposingEnabled &&
				  mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) ? View.VISIBLE : View.GONE);

		mMosaicBtn = (ImageView) rootView.findViewById(R.id.advanced_mosaic_btn);
		mMosaicBtn.setOnClickListener(v -> {
			if (!mInstAndRepInstance || !mRoundRobinStarted) {
				boolean mosaic = !mSignalDelegate.isMosaicMode();
				handleMosaicModeChange(mosaic);
				mPrefsManager.setLastMosaicViewEnabled(mosaic);
			}
		});

		// Restores the last mosaic preference except for static DCSS LNBs, where the mosaic toggle
		// is hidden.
		if (!isTransposed() && mPrefsManager.getLastMosaicViewEnabled() && !mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
			switchMosaicMode(true);
			mMosaicBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_layout));
		}

		mMosaicBtn.setVisibility(mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) ? View.GONE : View.VISIBLE);

		initSignalData();

		updateTpRecycler();
		initTpsAdapter();
		setupAdapter();

		mMeasureLayout = rootView.findViewById(R.id.installation_measure_layout);

		// The measure controls are shown and wired only in report mode.
		if (mInstAndRepInstance) {

            mMeasureLayout.setVisibility(View.VISIBLE);

            mClearBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing removes only the newest round and only after Yes; the same callback
					// also receives No, which is ignored because only BUTTON_POSITIVE acts.
					if (InstallationReport.getInstance().getMeasurementsCount() > 0) {

						DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									clearLastMeasurement();
									updateLastMeasurement();
									invalidateDisplayedData();
								}
							}
						};
                        AlertDialog builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                                .setTitle(R.string.clear_last_measurement)
                                .setMessage(R.string.sure_continue)
                                .setPositiveButton(getString(R.string.response_yes), confirmCallback)
                                .setNegativeButton(getString(R.string.response_no), confirmCallback)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                }).create();
                        builder.getWindow().setGravity(Gravity.TOP);
                        builder.show();
					}
				}
			});
            updateButtonsState(-1);
            mStartBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onStartClicked();
                }
            });
        }

		// Read once per view creation, so a changed report setting applies the next time the view
		// is built.
		mMeasurementTime = getMeasurementTime();
		
		// The host is told the meter is loaded only after the adapter and buttons exist.
		notifyFragmentLoaded();

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Repeats the redirect check once the view exists: static DCSS without the version-1
		// preference goes to transposition unless already transposed; a transposed screen whose
		// setup is not that case returns to the sat meter; otherwise the list is filled, in report
		// mode from the last stored round when not collecting.
		boolean a = !mPrefsManager.getUbTransposingVersion1() && InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC);
		if (a && !isTransposed()) {
			// static bands are handled on the transposition screen
			mListener.onTranspositionFromStaticRequest();
		}
		else if (isTransposed() && !a)
			mListener.onSatMeterRequest();
		else {
			if (mInstAndRepInstance && !mCollectingStarted) {
				updateLastMeasurement();
			}
			
			invalidateDisplayedData();
		}
	}
	
	@Override
	public void onDestroyView() {
        super.onDestroyView();
        
        if (mTpListAdapter != null) {
        	// Passes the list that is being torn down to the adapter's releaseViewHolder.
        	mTpListAdapter.releaseViewHolder(mTpListRecycler);
        }
    }
 
    @Override
	public void onDestroy() {
    	super.onDestroy();
		// Frees whatever device configuration ConfigurationProvider holds, such as one allocated
		// by transposeStaticBands.
		ConfigurationProvider.getInstance().freeDeviceConfig();
    }

	@Override
    public void onStart() {
        super.onStart();
        
        // The receiver is registered only between onStart and onStop, so broadcasts sent while
        // stopped are missed.
        registerReceiver();
        if (mTpListAdapter != null) {
            mTpListAdapter.updateSignalConfiguration();
        }
	}
        
    @Override
    public void onStop() {
        super.onStop();
        
        unregisterReceiver();
    }
 
    @Override
	public void onResume() {
        super.onResume();

		// Acquisition runs while resumed: always outside report mode, and in report mode only if a
		// round was collecting; touch capture is cleared so auto-scroll resumes.
		if (!mInstAndRepInstance || mCollectingStarted)
			startSignalAcquisition(false);

		notifyDataSetChanged();
        mListTouchCaptured = false;
        mListener.setActionBarHiding(true);
    }
    
    @Override
	public void onPause() {
        super.onPause();

		// Pausing uses keepList true, which skips onCancelSignalRequest, so mCollectingStarted
		// survives and onResume continues the round.
		if (!mInstAndRepInstance || mCollectingStarted)
			stopSignalAcquisition(true);

        mRoundRobinStarted = false;
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the listener, otherwise attaching throws a RuntimeException; the
		// energy-saving monitor is optional.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tp_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The unclone item is visible only for a cloned satellite.
		menu.findItem(R.id.tp_unclone_transponder_list).setVisible(mSatellite.isCloned());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.tp_edit_transponder_list:
				mListener.onEditTransponderClicked(mSatellite.getId());
				break;

			case R.id.tp_clone_transponder_list:
				// When the report already holds measurements the user confirms with the
				// measurements warning first; No does nothing because its listener is null.
				if (isMakingMeasurements()) {
					DialogInterface.OnClickListener callback = (dialog, which) -> {
						cloneSat();
					};
					getMeasurementsAlertDialog(callback, null).show();
				} else {
					cloneSat();
				}
				break;

			case R.id.tp_unclone_transponder_list:
				// Up to two confirmations: the delete warning naming the clone, then the
				// measurements warning if any exist.
				if (mSatellite.isCloned()) {
					String message = getString(R.string.tp_list_delete_warning) + " " + mSatellite.getClonedName();
					AlertDialog builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
							  .setMessage(message)
							  .setPositiveButton(R.string.response_yes, new DialogInterface.OnClickListener() {

								  @Override
								  public void onClick(DialogInterface dialog, int which) {
									  if (isMakingMeasurements()) {
										  DialogInterface.OnClickListener callback = (confirmDialog, which1) -> {
											  uncloneSat();
										  };
										  getMeasurementsAlertDialog(callback, null).show();
									  } else {
										  uncloneSat();
									  }
								  }
							  })
							  .setNegativeButton(R.string.response_no, null)
							  .create();
					builder.getWindow().setGravity(Gravity.TOP);
					builder.show();
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void uncloneSat() {
		int position;

		// The target position is computed before the clone is removed: the entry before it, or 0
		// when it was first or not found. A clone at position 5 leads to position 4.
		position = mSatelliteListAdapter.getPosition(mSatellite);
		if (position > 0) {
			--position;
		} else {
			position = 0;
		}

		SatelliteTransponderConfig.getInstance().uncloneSat(getContext(), mSatellite);
		if (mSatMeterConfig != null) {
			// Selected transponders are cleared before the previous satellite is selected.
			mSatMeterConfig.setSelectedTps(null);
		}

		selectSatellite(position);

		mSatelliteListAdapter.notifyDataSetChanged();
		mSatelliteSpinner.setSelection(position);
	}

	private void cloneSat() {
		// Moving the spinner to the clone triggers onItemSelected, which performs the actual
		// selection; a null clone leaves the spinner unchanged.
		SatParameters cloned = SatelliteTransponderConfig.getInstance().cloneSat(getContext(), mSatellite);
		if (cloned != null) {
			mLastSelectedSatPosition = SatelliteTransponderConfig.getSatList().indexOf(mSatellite);
			mSatelliteSpinner.setSelection(SatelliteTransponderConfig.getSatList().indexOf(cloned));
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Keys must match those read back in onCreate.
    	outState.putBoolean("animate_selection", mAnimateTransponderSelection);
    	outState.putBoolean("collecting_started", mCollectingStarted);
    	outState.putInt("last_selected_pos", mLastSelectedSatPosition);
    }

	/**
	 * Callbacks into the host activity, which onAttach requires.
	 */
	public interface OnFragmentInteractionListener {

		void onSignalSetTitle(int signalParametersTitle);

		void onLnbSettingsClicked();
		void onTransponderClicked(TransponderData data, LnbSettings.LnbConfiguration config);

		void onEditCustomTransponderClicked();
		void onEditTransponderClicked(int satId);

		void onSatMeterBackClicked();
		void onSatMeterRequest();
		boolean onSatMeterTransposedClicked(ArrayList<UserBand> connectedUbs, LnbSettings.SatPosition refSatPos);
		void onTranspositionFromStaticRequest();

		void setActionBarHiding(boolean hide);

		void onSatMeterLoaded();

	}

	private int getMeasurementTime() {
		SharedPreferences params = getContext().getSharedPreferences("ReportSettings", Context.MODE_PRIVATE);
		// Returns 0 when the key is absent.
		return params.getInt("ExtraTimeout", 0);
	}

	@Override
	public void onTransponderSelected(int position, View anchor) {
		if (position < getTpSignalValues().length && position < getSelectedTpList().size()) {
			TransponderData data = getTpSignalValues()[position];
			String signal = String.format(Locale.getDefault(), "%s dB\u03BCV (%s dBm)", data.getStrengthDbuv(), data.getStrengthDbm());
			String quality = String.format(Locale.getDefault(), "\tMER: %.1f dB\n\tLKM: %.1f dB\n\tSNR: %.1f dB", data.getMerDb(), data.getLinkMargin(), data.getSnrDb());
			String popupText = String.format(Locale.getDefault(), "%s\n\n%s: %s\n%s:\n%s",
					  getSelectedTpList().get(position).toString(),
					  getString(R.string.tp_signal_title), signal,
					  getString(R.string.summary_signal),
					  quality);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			ConstraintLayout container = getView().findViewById(R.id.installation_container);

			PopupWindow window = new PopupWindow(getContext());

			TextView popup = new TextView(getContext());
			View tip = new View(getContext());
			popup.setBackgroundResource(R.drawable.pop_over_bg);
			popup.setPadding(12, 12, 12, 12);
			popup.setText(popupText);
			popup.setTextColor(getResources().getColor(R.color.primary_text_legacy_material_light));

			// measure TextView to align the tip and content
			popup.measure(
					  View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST),
					  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
			);

			// Height from the measurement above, where width is capped at the container width and
			// height is unbounded; it decides whether the popup fits below the anchor.
			int popupHeight = popup.getMeasuredHeight();
			window.setContentView(popup);
			window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setOutsideTouchable(true);
			window.setFocusable(true);

			Point tipOffset = calculateTipOffset(anchor, mTpListRecycler, container);
			ConstraintLayout.LayoutParams tipParams = getTipLayoutParams(tipOffset, anchor);

			// If the popup, anchor height and a 3dp gap pass the container bottom, the popup opens
			// above the anchor with a downward tip. Example: container 1000px, tip y 700, popup
			// 250, anchor 90, density 2 gives 700+250+90+6 = 1046 > 1000, so it opens above.
			if (tipOffset.y + popupHeight + anchor.getHeight() + 3 * (int)metrics.density > container.getHeight()) {
				tip.setBackgroundResource(R.drawable.tip_down);
				window.showAsDropDown(anchor, 0, -popupHeight - anchor.getHeight() - 3 * (int)metrics.density);
				// For the downward tip the top margin becomes the item's top, replacing the
				// item-bottom placement from getTipLayoutParams.
				tipParams.topMargin = tipOffset.y;
				// tipUpOrDown records which side the popup is on; it is a single field shared by
				// every popup this fragment opens.
				tipUpOrDown = false;
			} else {
				tip.setBackgroundResource(R.drawable.tip_up);
				window.showAsDropDown(anchor, 0, 0);
				tipUpOrDown = true;
			}
			container.addView(tip, tipParams);

			// The adapter position is captured so the listener can find the cell again after
			// recycling; once the cell scrolls off screen the popup closes.
			final int posInAdapter = mTpListRecycler.getChildLayoutPosition(anchor);
			final ViewTreeObserver.OnScrollChangedListener listener = () -> {
				View child = mTpListRecycler.getLayoutManager().findViewByPosition(posInAdapter);
				if (child == null) {
					window.dismiss();
					return;
				}
				Point newOffset = calculateTipOffset(child, mTpListRecycler, container);
				ConstraintLayout.LayoutParams newParams = getTipLayoutParams(newOffset, child);

				if (newOffset.y + popupHeight + child.getHeight() + 3 * (int)metrics.density > container.getHeight()) {
					tip.setBackgroundResource(R.drawable.tip_down);
					// The window is moved only when the side flips, while the tip is repositioned
					// on every scroll change.
					if (tipUpOrDown) {
						window.update(child, 0, -popupHeight - child.getHeight() - 3 * (int)metrics.density, -1, -1);
					}
					newParams.topMargin = newOffset.y;
					tipUpOrDown = false;
				} else {
					tip.setBackgroundResource(R.drawable.tip_up);
					if (!tipUpOrDown) {
						window.update(child, 0, 0, -1, -1);
					}
					tipUpOrDown = true;
				}
				tip.setLayoutParams(newParams);
			};
			mTpListRecycler.getViewTreeObserver().addOnScrollChangedListener(listener);
			// Dismissal removes the tip and detaches the scroll listener from the list's tree
			// observer.
			window.setOnDismissListener(() -> {
				container.removeView(tip);
				mTpListRecycler.getViewTreeObserver().removeOnScrollChangedListener(listener);
			});
		}
	}

	boolean tipUpOrDown = false;

	/**
	 * Pushes every slot of the signal array into the adapter, then redraws all rows.
	 */
	protected void invalidateDisplayedData() {
		for (int tp = 0; (tp < getItemsCount()); tp++) {
			mTpListAdapter.updateSignalData(tp, getTpSignalValues()[tp]);
		}
		notifyDataSetChanged();
	}
	
	private void updateLastMeasurement() {
		// Copies the newest stored reading for each position into the signal array, but only when
		// the report's type matches the current mode and its list count equals the item count. A
		// reading is copied only if its parameters equal the transponder now selected at that
		// slot, so a slot changed since keeps its current data; a null entry resets the slot.
		InstallationReport.MeasureType mt = InstallationReport.getInstance().getMeasureType();
		if (mt.equals(getMeasureType()) && InstallationReport.getInstance().getMeasurementsListsSize() == getItemsCount()) {
			Report report = InstallationReport.getInstance().getReport();
			if (InstallationReport.getInstance().getMeasurementsCount() > 0) {
				SignalRequestData tpData;
				for (int tp = 0; (tp < getItemsCount()); tp++) {
					if (tp < report.getSignalMeasurements().size()) {
						ArrayList<SignalRequestData> tpPosition = report.getSignalMeasurements().get(tp);
						if (tpPosition.size() > 0) {
							tpData = tpPosition.get(tpPosition.size() - 1);
							if (tpData != null) {
								int adapterPosition = getTpSignalValues()[tp].getTransponderId();
								if (adapterPosition != -1) {
									TpParameters tpParameters1 = getSelectedTpList().get(adapterPosition);
									TpParameters tpParameters2 = tpData.getParams();
									if (tpParameters1.equals(tpParameters2)) {
										getTpSignalValues()[tp] = new TransponderData(tpData.getTpSignal());
									}
								}
							}
							else {
								getTpSignalValues()[tp].reset();
							}
						}
					}
				}
			}
		}
	}

	private void initSatelliteListView() {
		mSatelliteSpinner.setAdapter(mSatelliteListAdapter);
		mSatelliteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) { //satellite position
				// Only a position other than the current satellite's acts, so the programmatic
				// setSelection below, and the restore done on No, cause no reselection.
				if (position != SatelliteTransponderConfig.getSatList().indexOf(mSatellite)) {
					if (isMakingMeasurements()) {
						DialogInterface.OnClickListener onPositiveClickListener = (dialog, which) -> {
							selectSatellite(position);
						};
						DialogInterface.OnClickListener onNegativeClickListener = (dialog, which) -> {
							mSatelliteSpinner.setSelection(mLastSelectedSatPosition);
						};
						// While measurements exist, Yes selects the new satellite and No moves the
						// spinner back to mLastSelectedSatPosition.
						getMeasurementsAlertDialog(onPositiveClickListener, onNegativeClickListener).show();
					} else {
						selectSatellite(position);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mLastSelectedSatPosition = SatelliteTransponderConfig.getSatList().indexOf(mSatellite);
		mSatelliteSpinner.setSelection(mLastSelectedSatPosition);
	}

	/**
	 * Shared warning that continuing clears measurements; either listener may be null, in which
	 * case that button only closes the dialog.
	 */
	private AlertDialog getMeasurementsAlertDialog(DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
		AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
				  .setMessage(R.string.warn_measures_clear)
				  .setPositiveButton(R.string.response_yes, onPositiveClickListener)
				  .setNegativeButton(R.string.response_no, onNegativeClickListener)
				  .create();
		dialog.getWindow().setGravity(Gravity.TOP);
		return dialog;
	}

	/**
	 * Drops the newest report round and writes the report out with dumpMeasurements; once none
	 * remain, the lists are re-prepared and the signal array reset so the rows show empty data.
	 */
	private void clearLastMeasurement() {
		if (mMesureCounter > 0) mMesureCounter--;
		InstallationReport.getInstance().clearLastMeasurement();
		InstallationReport.getInstance().dumpMeasurements(getContext());
		if (InstallationReport.getInstance().getMeasurementsCount() == 0) {
			clearMeasurements();
			resetSignalData();
		}

		updateButtonsState(-1);
	}

	/**
	 * Resets the report to lists sized to the current item count for the current measure type, and
	 * the round counter to 0.
	 */
	public void clearMeasurements() {
		InstallationReport.getInstance().prepareMeasurementsLists(getMeasureType(), getItemsCount());
		mMesureCounter = 0;
	}

	private void switchToAdvanced() {
		// Stopping the cycle first makes the receiver drop late broadcasts after leaving.
		mRoundRobinStarted = false;
		mSignalDelegate.cancelTpSignalRequest(false);
		notifyDataSetChanged();
		mListener.onSatMeterBackClicked();
	}

	private void switchToTransposed() {
		// Only static DCSS LNBs can be transposed; for other types nothing is stopped.
		if (!mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
			return;
		}
		mRoundRobinStarted = false;
		mSignalDelegate.cancelTpSignalRequest(false);
		notifyDataSetChanged();
		transposeStaticBands();
	}

	private void selectTransponder(int position, int transponderId) {
		if (mSatMeterConfig == null)
			return;
		// Writes into the array from getSelectedTps and sets it back; position must be within that
		// array.
		Integer[] tps = mSatMeterConfig.getSelectedTps();
		tps[position] = transponderId;
		mSatMeterConfig.setSelectedTps(tps);
	}

	private void updateSatellite(boolean updateSignalDisplayedData) {
		// Starts the cycle only when asked and not already running; the adapter is rebuilt over
		// the current arrays either way.
		if (updateSignalDisplayedData && !mRoundRobinStarted) {
			mRoundRobinStarted = mSignalDelegate.requestTpSignal(false);
		}
		mSummaryText.setText(mLnbSettings.toString());
		mTransposedBtn.setVisibility(mUbTransposingEnabled &&
				mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) ? View.VISIBLE : View.GONE);
        initTpsAdapter();
        setupAdapter();
		mTpListRecycler.setItemViewCacheSize(getItemsCount());
	}

	public void updateLnbSettings(LnbSettings lnbSettings) {
		// In mosaic mode a frequency band change makes the delegate rebuild and the signal data
		// reinitialise; the check runs before mLnbSettings is replaced so the old band is
		// compared. The null checks allow calls before the view exists.
		if (mSignalDelegate.isMosaicMode() && mLnbSettings.getFrequencyBand() != lnbSettings.getFrequencyBand()) {
			mSignalDelegate.onMosaicModeChanged(true);
			initSignalData();
		}
		mLnbSettings = lnbSettings;
		if (mSummaryText != null)
			mSummaryText.setText(mLnbSettings.toString());
		if (!isTransposed())
			updateMosaicMode();
		if (mTpListAdapter != null)
			mTpListAdapter.notifyTpParamsChanged();
	}
	
	protected void initTpsAdapter() {
		// Mosaic mode uses TpListMosaicAdapter with this fragment as its listener; list mode uses
		// TpListAdapter with the inline listener below. Both get the current locking index so that
		// the highlight is right from the first bind.
		if (mSignalDelegate.isMosaicMode()) {
			mTpListAdapter = new TpListMosaicAdapter(getContext(), getTpSignalValues(), getSelectedTpList(), this, mSignalDelegate.getTpLockingIndex());
		} else {
			mTpListAdapter = new TpListAdapter(getContext(), getTpSignalValues(), getSelectedTpList(), getSelectedStaticUbs(),
					mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC), new TpListAdapter.OnListInteractionListener() {
				@Override
				public void onTransponderClicked(int position) {
					if (!mInstAndRepInstance || !mRoundRobinStarted) {
						mListener.onTransponderClicked(getTpSignalValues()[position], mLnbSettings.getLnbConfig());
					}
				}

				@Override
				public void onTransponderSelected(int position, int transponderId) {
					// Re-selecting the transponder already in the slot is ignored.
					if (getTpSignalValues()[position].getTransponderId() == transponderId)
						return;

					// Outside report mode with locking under way, the receiver moves locking to
					// this row on its next result.
					if (!mInstAndRepInstance && mSignalDelegate.getTpLockingIndex() > 0) {
						mRequestedPosition = position;
					}
					// The row is blanked immediately; if the user then declines discarding
					// measurements, revertChangesCallback restores the stored data.
					mTpListAdapter.resetSignalData(position);
					mTpListAdapter.notifyItemChanged(position);

					if (isMakingMeasurements()) {
						DialogInterface.OnClickListener confirmCallback = (dialog, which) -> {
							handleTransponderChange(position, transponderId);
							clearMeasurements();
							if (mInstAndRepInstance) {
								resetSignalData();
								updateButtonsState(-1);
								invalidateDisplayedData();
							}
						};
						DialogInterface.OnClickListener revertChangesCallback = (dialog, which) -> {
							mTpListAdapter.updateSignalData(position, getTpSignalValues()[position]);
							notifyDataChanged(position);
						};
						getMeasurementsAlertDialog(confirmCallback, revertChangesCallback).show();
					} else {
						handleTransponderChange(position, transponderId);
					}

				}

				@Override
				public void onTransponderUnselected(int position) {
				}

				@Override
				public void onTransponderUbChanged(int position, int newUb) {
					// Stores the new UB for that position through setSelectedStaticUbs.
					Integer[] ubsNew = getSelectedStaticUbs();
					ubsNew[position] = newUb;
					setSelectedStaticUbs(ubsNew);
				}

				@Override
				public void onTransponderChanged(int position, int type) {
				}

			}, mSignalDelegate.getTpLockingIndex());
		}
		// Stable ids are set here, before setupAdapter attaches the adapter, as RecyclerView
		// requires.
		mTpListAdapter.setHasStableIds(true);
	}

	private void handleTransponderChange(int position, int transponderId) {
		// Replaces the slot with a new TransponderData for the chosen id, labelled from the
		// selected list at that id, then records the id in the config's selected tps.
		getTpSignalValues()[position] = new TransponderData(position, transponderId, getSelectedTpList().get(transponderId).toString());
		selectTransponder(position, getTpSignalValues()[position].getTransponderId());
		mTpListAdapter.notifyItemChanged(position);
	}

	public void notifyDataChanged(int pos) {
		// Tells the adapter which transponder id the slot holds now, then redraws the row.
		mTpListAdapter.updateTpPosition(pos, getTpSignalValues()[pos].getTransponderId());
		mTpListAdapter.notifyItemChanged(pos);
	}

	public void notifyTransponderEditingFinished() {
		// After list editing the satellite may sit at a new spinner position, so the spinner
		// follows it; the mosaic set, signal data and adapter are rebuilt without restarting
		// acquisition, and the satellite name is saved.
		int position = mSatelliteListAdapter.getPosition(mSatellite);
		if (position != mLastSelectedSatPosition) {
			mSatelliteSpinner.setSelection(position);
			mLastSelectedSatPosition = position;
		}

		mSatelliteListAdapter.notifyDataSetChanged();
		if (mSignalDelegate.isMosaicMode())
			mSignalDelegate.onMosaicModeChanged(true);
        initSignalData();
		updateSatellite(false);
		InstallationSettings.getInstance().getSettingsDb().saveSatName();
	}

	public void notifySatelliteListDeleted() {
		// When the current satellite was deleted, the entry before the last selected one is
		// chosen, or 0: last at 3 gives 2. The spinner callback then performs the selection.
		int position = mSatelliteListAdapter.getPosition(mSatellite);

		if (position == -1) { //current satellite is no longer in the list
			position = mLastSelectedSatPosition;
			if (position > 0) {
				--position;
			} else {
				position = 0;
			}

			mLastSelectedSatPosition = position;
		}

		mSatelliteSpinner.setSelection(position);
	}

	/**
	 * Column count is the width in dp divided by the 33dp cell, truncated: 1080px at density 3 is
	 * 360dp, giving 10 columns.
	 */
	private int calculateMosaicColumns(float viewWidth) {
		float densityDp = getResources().getDisplayMetrics().density;
		float cellWidthDp = 33; //mosaic cell width in dp
		return (int)(viewWidth / densityDp / cellWidthDp);
	}

	/**
	 * Grid spacing: every cell gets space above, and every cell except the first in a row gets
	 * space on its left; columns must be non-zero because it is the modulus.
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
			if (parent.getChildLayoutPosition(view) % columns == 0) {
				outRect.left = 0;
			} else {
				outRect.left = space;
			}
			outRect.top = space;
			outRect.right = 0;
			outRect.bottom = 0;

		}
	}

	/**
	 * Swaps the layout manager and decorations to match the current list or mosaic mode.
	 */
	private void updateTpRecycler() {
		if (mTpListRecycler == null) return;

		for (int i = 0; i < mTpListRecycler.getItemDecorationCount(); i++) {
			RecyclerView.ItemDecoration itemDecoration = mTpListRecycler.getItemDecorationAt(i);
			mTpListRecycler.removeItemDecoration(itemDecoration);
		}

		if (mSignalDelegate.isMosaicMode()) {
			int columns;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// In landscape the list takes half the screen width, so the width and frame margins
			// are halved.
			int divider = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
			float spaceForRules = getResources().getDimension(R.dimen.margin_frame) * 2 / divider;
			float listWidth = (float) metrics.widthPixels / divider - spaceForRules;

			columns = calculateMosaicColumns(listWidth);
			// Leftover width split in two. Example, portrait, density 2, 1080px wide, margin_frame
			// 8dp (16px): spaceForRules 32, listWidth 1048, columns 15, restPx (1048 - 494*2)/2 = 30.
			float restPx = (listWidth - (columns * 33 - 1) * metrics.density) / 2;
			SpacesItemDecoration itemDecoration = new SpacesItemDecoration((int)(metrics.density * 1), (int)restPx, columns);
			mTpListRecycler.setLayoutManager(new GridLayoutManager(getContext(), columns));
			mTpListRecycler.addItemDecoration(itemDecoration);
		} else {
			mTpListRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
			DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
			mTpListRecycler.addItemDecoration(itemDecoration);
		}
	}

	protected void setupAdapter() {
		mTpListRecycler.setAdapter(mTpListAdapter);
	}
	
	protected void notifyDataSetChanged() {
		mTpListAdapter.notifyDataSetChanged();
	}
	
	protected void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_NOTIF");
        filter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP");
        // Registers the receiver on the host context for both actions handled in mDeviceReceiver.
        getContext().registerReceiver(mDeviceReceiver, filter);
	}
        
    protected void unregisterReceiver() {
        getContext().unregisterReceiver(mDeviceReceiver);
	}
    
    public void notifyMeasurementsCleared() {
    	updateButtonsState(-1);
    }
    
    /**
     * An expected value of -1 means the delegate's locking index. While collecting, the button
     * shows progress as expected+1 of the item count, so index 2 of 8 shows 3 and 8; otherwise it
     * shows Start, with the round count when rounds exist, and only then is Clear enabled.
     */
    protected void updateButtonsState(int expected) {
    	if (expected == -1)
    		expected = mSignalDelegate.getTpLockingIndex();
		updateStartButtonColor();
		if (mCollectingStarted) {
			mStartBtn.setText(
					  getString(R.string.advanced_stop, expected + 1, getItemsCount()));
			mClearBtn.setEnabled(false);
		} else if (InstallationReport.getInstance().getMeasurementsCount() > 0) {
			mStartBtn.setText(getString(R.string.start) + " (" + Integer.toString(InstallationReport.getInstance().getMeasurementsCount()) + ")");
			mClearBtn.setEnabled(true);
		} else {
			mStartBtn.setText(getString(R.string.start));
			mClearBtn.setEnabled(false);
		}
	}

	private void updateStartButtonColor() {
    	// Replaces the button with a new MeasureButton whose second argument is 1 while collecting
    	// and 0 otherwise, re-adding the click handler; the new button is appended at the end of
    	// the measure layout.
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
    
    protected void onCancelSignalRequest() {
        // Only report mode tracks collecting.
        if (mInstAndRepInstance) {
            mCollectingStarted = false;
            updateButtonsState(-1);
        }
    }
    
    /**
     * Start discards report data from another mode, re-prepares lists if their count or type
     * differ, then starts from the first transponder with a blank display. Stop completes the
     * round under the current counter, increments it and stops acquisition, which clears
     * collecting.
     */
    private void onStartClicked() {
		if (!mCollectingStarted) {
			// Reads as (mosaic and type not mosaic) or (list and type not the list type), because
			// && binds tighter than ||.
			if (mSignalDelegate.isMosaicMode() && InstallationReport.getInstance().getMeasureType() != InstallationReport.MeasureType.MEASURE_TYPE_4TP_MOSAIC ||
					!mSignalDelegate.isMosaicMode() && InstallationReport.getInstance().getMeasureType() != getMeasureType()) {
				InstallationReport.getInstance().clearMeasurements();
			}
			if (InstallationReport.getInstance().getMeasurementsListsSize() != getItemsCount()
					|| !InstallationReport.getInstance().getMeasureType().equals(getMeasureType())) {
				clearMeasurements();
				mMesureCounter = InstallationReport.getInstance().getMeasurementsCount();
			}
			mCollectingStarted = true;
			startSignalAcquisition(true);
			// Passing 0 shows progress for the first transponder.
			updateButtonsState(0);
			
			// The display is blanked after the request goes out, and later results fill it.
			resetSignalData();
			invalidateDisplayedData();

            mListTouchCaptured = false; //start auto scroll
		} else {
			mSignalDelegate.completeSignalAcquisition(mMesureCounter++);
            stopSignalAcquisition(false);
            mRoundRobinStarted = false;
		}
		notifyDataSetChanged();
	}

    protected void notifyLockPositionChanged(int pos) {
	    mTpListAdapter.setLockingPos(pos);
    }

    private void startSignalAcquisition(boolean resetToFirst) {
    	// Brings the row before the locking index into view, or row 0 when the index is 0; index 5
    	// scrolls to row 4.
    	mRoundRobinStarted = mSignalDelegate.requestTpSignal(resetToFirst);
    	int n = mSignalDelegate.getTpLockingIndex();
    	mTpListRecycler.scrollToPosition(n > 0 ? n - 1 : 0);
    	notifyLockPositionChanged(mSignalDelegate.getTpLockingIndex());
    }

    private void stopSignalAcquisition(boolean keepList) {
        // keepList true only cancels the delegate request, as on pause; false also ends a
        // report-mode round.
        if (keepList) {
        	mSignalDelegate.cancelTpSignalRequest(true);
        }
        else {
        	mSignalDelegate.cancelTpSignalRequest(false);
        	onCancelSignalRequest();
        }
        notifyLockPositionChanged(-1);
    }

	protected InstallationReport.MeasureType getMeasureType() {
		return mSignalDelegate.isMosaicMode() ? InstallationReport.MeasureType.MEASURE_TYPE_4TP_MOSAIC :
				  InstallationReport.MeasureType.MEASURE_TYPE_4TP;
	}

	private void transposeStaticBands() { //reads the device band configuration through the Configuration Provider
		// Allocates and starts a device config reader and shows an indeterminate progress dialog
		// whose dismissal terminates it. The callback then checks the result: no configuration, or
		// a mode other than 1, shows an error; differing satellite assignments open
		// SatInputDialogFragment; otherwise transposition finishes with no input filter.
		ConfigurationProvider.getInstance().allocateNewDeviceConfig(null, mLnbSettings);
		final ConfigurationProvider.DeviceConfigurationProvider deviceBandsConfig = ConfigurationProvider.getInstance().getAllocatedConfig();
		deviceBandsConfig.registerReceiver(getContext());
		deviceBandsConfig.run();
		mProgress = new ProgressDialog(getContext());
		mProgress.setMessage(getString(R.string.dropbox_login_in_progress)+"...");
		mProgress.setIndeterminate(true);
		mProgress.setOnDismissListener(dialog -> {
			deviceBandsConfig.term();
		});
		mProgress.show();
		// The callback is kept in a field and also handed to get below.
		mFetchCompletedCallback = () -> {
			mProgress.dismiss();
			deviceBandsConfig.unregisterReceiver(getContext());
			AlertDialog.Builder tmpbuilder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
			AlertDialog tb;
			if (deviceBandsConfig.getUbConfiguration() == null) {
				tmpbuilder.setIconAttribute(android.R.attr.alertDialogIcon)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.configuration_read_failed)
						.setPositiveButton("OK", null);
				tb = tmpbuilder.create();
				tb.getWindow().setGravity(Gravity.TOP);
				tb.show();
				return;
			}
			int numUbs = deviceBandsConfig.getUbConfiguration().getMode();
			if (numUbs != 1) {
				tmpbuilder.setIconAttribute(android.R.attr.alertDialogIcon)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.transposing_error_not_static)
						.setPositiveButton("OK", null);
				tb = tmpbuilder.create();
				tb.getWindow().setGravity(Gravity.TOP);
				tb.show();
			} else if (deviceBandsConfig.checkForDifferentSatAssignment()) {
					SatInputDialogFragment fragment = SatInputDialogFragment.newInstance(deviceBandsConfig.getUbConfiguration().getInput() == 32);
					fragment.show(getFragmentManager(), null);
			} else {
				onTranspositionFinish(ConfigurationProvider.SatInputFilter.FILTER_NONE);
			}
		};
		deviceBandsConfig.get(mFetchCompletedCallback);
	}

	public void onTranspositionFinish(ConfigurationProvider.SatInputFilter direction) {
		// Needs the config that transposeStaticBands allocated and returns when there is none. An
		// empty list of connected bands shows an error. Otherwise the reference position follows
		// the filter and input value: primary maps 16 to A and 32 to C, secondary 16 to B and 32
		// to D, and anything else leaves it null. A false return from the host shows the
		// ub-not-found error.
		AlertDialog.Builder tmpbuilder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
		AlertDialog tb;
		final ConfigurationProvider.DeviceConfigurationProvider deviceBandsConfig = ConfigurationProvider.getInstance().getAllocatedConfig();
		if (deviceBandsConfig == null) {
			return;
		}
		ArrayList<UserBand> connectedUbs = deviceBandsConfig.getUbConnectedOutputList(direction);
		if (connectedUbs.isEmpty()) {
			tmpbuilder.setIconAttribute(android.R.attr.alertDialogIcon)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.transposing_error_output_not_static)
					.setPositiveButton("OK", null);
			tb = tmpbuilder.create();
			tb.getWindow().setGravity(Gravity.TOP);
			tb.show();
		} else {
			LnbSettings.SatPosition refPos = null;
			switch (direction) {
				case FILTER_PRIMARY:
					refPos = deviceBandsConfig.getUbConfiguration().getInput() == 16 ? LnbSettings.SatPosition.A : (
							deviceBandsConfig.getUbConfiguration().getInput() == 32 ? LnbSettings.SatPosition.C : refPos);
					break;

				case FILTER_SECONDARY:
					refPos = deviceBandsConfig.getUbConfiguration().getInput() == 16 ? LnbSettings.SatPosition.B : (
							deviceBandsConfig.getUbConfiguration().getInput() == 32 ? LnbSettings.SatPosition.D : refPos);
					break;

				default:
					break;
			}
			if (!mListener.onSatMeterTransposedClicked(connectedUbs, refPos)) {
				tmpbuilder.setIconAttribute(android.R.attr.alertDialogIcon)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.transposing_error_ub_not_found)
						.setPositiveButton("OK", null);
				tb = tmpbuilder.create();
				tb.getWindow().setGravity(Gravity.TOP);
				tb.show();
			}
		}
	}

	/**
	 * Item bounds are mapped to list coordinates, the list's offset in the container is added, and
	 * the margin_frame size subtracted: item top 120, list top 200, margin 16 gives y 304.
	 */
	private Point calculateTipOffset(View item, RecyclerView listView, ConstraintLayout popupParent) {
		Rect itemRect = new Rect();
		Rect listRect = new Rect();

		item.getDrawingRect(itemRect);
		listView.offsetDescendantRectToMyCoords(item, itemRect);
		popupParent.offsetDescendantRectToMyCoords(listView, listRect); // result in the coordinates of the containing view, not the list view
		int scrollY = (int)getResources().getDimension(R.dimen.margin_frame);
		int yOffset = itemRect.top + listRect.top - scrollY;
		int xOffset = itemRect.left + listRect.left - scrollY;
		return new Point(xOffset, yOffset);
	}

	private ConstraintLayout.LayoutParams getTipLayoutParams(Point offset, View anchor) {
		// A 50x25 px tip centred on the anchor, with its bottom on the anchor's bottom: offset x
		// 40 and anchor width 100 give left margin 65.
		ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(50, 25);
		params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID; //coordinates in parent container
		params.leftMargin = offset.x + (anchor.getWidth() - 50) / 2;
		params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
		params.topMargin = offset.y + anchor.getHeight() - 25;
		return params;
	}

	private void switchMosaicMode(boolean isMosaicMode) {
		// Only informs the delegate and swaps the icon; callers rebuild the list themselves.
		mSignalDelegate.onMosaicModeChanged(isMosaicMode);
		mMosaicBtn.setImageDrawable(isMosaicMode ? getResources().getDrawable(R.drawable.ic_list_layout) : getResources().getDrawable(R.drawable.ic_grid_layout));
	}

	private void updateMosaicMode() {
		// For other LNBs a saved mosaic preference turns mosaic on, or re-notifies the delegate
		// when it is already on, and a preference that is off leaves the mode unchanged; static
		// DCSS forces list mode and hides the toggle.
		if (!mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
			if (mPrefsManager.getLastMosaicViewEnabled()) {
				if (!mSignalDelegate.isMosaicMode()) {
					handleMosaicModeChange(true);
				} else {
					mSignalDelegate.onMosaicModeChanged(true);
				}
			}
			mMosaicBtn.setVisibility(View.VISIBLE);
		} else {
			if (mSignalDelegate.isMosaicMode()) {
				handleMosaicModeChange(false);
			}
			mMosaicBtn.setVisibility(View.GONE);
		}
	}

	private void handleMosaicModeChange(boolean isMosaicMode) {
		// Order matters: acquisition stops before the mode flips, then the signal data, adapter
		// and layout are rebuilt for the new mode before acquisition restarts outside report mode,
		// or the last report round is shown.
		stopSignalAcquisition(false);
		mRoundRobinStarted = false;

		switchMosaicMode(isMosaicMode);
		notifyFragmentLoaded();
		initSignalData();
		initTpsAdapter();
		setupAdapter();
		mTpListRecycler.setItemViewCacheSize(getItemsCount());
		updateTpRecycler();

        if(mInstAndRepInstance) {
            if (!mCollectingStarted) {
                updateLastMeasurement();
                invalidateDisplayedData();
            }
        } else {
        	startSignalAcquisition(false);
        }

	}
}
