/*
 * Draws a received RF spectrum on a LineChart and keeps it in step with the SpectrumContener
 * singleton through its callbacks. The start callback resets the Capture and the 0..1000 progress
 * bar, each data callback appends samples and redraws, and the finish callback forces progress to
 * 1000 and redraws. A broadcast receiver keeps the latest user-band configuration and user-band
 * list, which the marker view uses to label a tapped frequency. Read and display settings are
 * edited in separate activities and come back through onActivityResult, and display settings
 * persist in SharedPreferences. The Capture survives rotation through the saved-instance bundle.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.helper.ToggleFullscreenEventListener;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings.LnbType;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumConfiguration.Band;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumConfiguration.Polarization;

/**
 * Receives chart gestures, chart value selections and acquisition callbacks itself, so it must be
 * registered with SpectrumContener to see any data.
 */
public class SpectrumFragment extends Fragment implements OnChartGestureListener, OnChartValueSelectedListener, SpectrumContener.SpectrumContenerCallBack {

	/**
	 * Request codes that tell onActivityResult which settings activity returned.
	 */
	private static final int REQUEST_DISPLAY_SETTINGS = 0;
	private static final int REQUEST_READ_SETTINGS = 1;

	/**
	 * Marker drawn above a highlighted point, showing its frequency and, inside a user band, the
	 * translated frequency and bandwidth.
	 */
	private class SpectrumMarkerView extends MarkerView {
		private TextView mvContent = null;
		/**
		 * Screen width in pixels, read once at construction and used by getXOffset to keep the
		 * marker on screen.
		 */
		private int uiScreenWidth = -1;

		public SpectrumMarkerView(Context context, int layoutResource) {
			super(context, layoutResource);
			mvContent = (TextView) this.findViewById(R.id.marker_mvContent);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			uiScreenWidth = metrics.widthPixels;
		}

		/**
		 * Mirrors the display setting for the marker view; while false, refreshContent only clears
		 * the text.
		 */
		public boolean mShowing = false;

		@Override
		public void refreshContent(Entry entry, Highlight highlight) {
			float v = entry.getVal();
			int xIndex = highlight.getXIndex();
			int dataSetIndex = highlight.getDataSetIndex();

			if (mvContent != null) {
				if (mShowing) {
					mvContent.setText("");
					// Every stored highlight within 10 sample indices of the tapped entry writes
					// the label, so the last match in the list wins.
					for (Highlight h : mCapture.mHighlight) {
						if (entry.getXIndex() >= h.getXIndex() - 10 && entry.getXIndex() <= h.getXIndex() + 10) {

							// The *1000 and /1000.0 cancel, so this is startkHz + index * stepkHz,
							// turned into MHz and rounded to one decimal; e.g. start 950000 kHz,
							// step 500 kHz, index 100 gives 1000000 kHz, so 1000.0 MHz.
							double freq = (double) Math.round((mReadSettings.spectrumConfiguration.range.startkHz + (h.getXIndex() * 1000 * mReadSettings.spectrumConfiguration.range.stepkHz / 1000.0)) / 1000.0f * 10.0) / 10.0;
							UserBand ubf = null;
							for (UserBand ub : mUbFreqs) {
								// A user band matches when freq lies strictly inside half its
								// bandwidth on either side of its centre; e.g. centre 1210,
								// bandwidth 40 matches 1190 < freq < 1230.
								if (freq > ub.getFreq() - ub.getBandwidth() / 2 && freq < ub.getFreq() + ub.getBandwidth() / 2) {
									ubf = ub;
									break;
								}
							}
							if (ubf != null) {
								int FreqLo = 0;

								// In wideband mode the band setting is ignored: the satellite's
								// high LO is used when positive, else its low LO.
								if (mReadSettings.spectrumConfiguration.isWideband){
									if (mReadSettings.Satellite == 0) {
										if (mUbConfiguration.getSatALof().getHighFreq() > 0)
											FreqLo = mUbConfiguration.getSatALof().getHighFreq();
										else
											FreqLo = mUbConfiguration.getSatALof().getLowFreq();
									} else {
										if (mUbConfiguration.getSatBLof().getHighFreq() > 0)
											FreqLo = mUbConfiguration.getSatBLof().getHighFreq();
										else
											FreqLo = mUbConfiguration.getSatBLof().getLowFreq();
									}
								} else {
									// In narrow mode the LO follows the selected band; a Satellite
									// value other than 0 or 1 leaves FreqLo at 0.
									if (mReadSettings.Satellite == 0) {
										FreqLo = mReadSettings.spectrumConfiguration.band == Band.HIGH ? mUbConfiguration.getSatALof().getHighFreq() : mUbConfiguration.getSatALof().getLowFreq();
									} else if (mReadSettings.Satellite == 1) {
										FreqLo = mReadSettings.spectrumConfiguration.band == Band.HIGH ? mUbConfiguration.getSatBLof().getHighFreq() : mUbConfiguration.getSatBLof().getLowFreq();
									}
								}
								// Shows "IF=>IF+LO-bandwidthMHz"; e.g. freq 1210.0, LO 9750,
								// bandwidth 40 gives "1210.0=>10960.0-40MHz".
								mvContent.setText(freq + "=>" + ((int) FreqLo + freq) + "-" + ubf.getBandwidth() + "MHz");
							} else {
								// Outside every user band only the frequency and polarization
								// letter are shown, V for polarization 0 and H otherwise.
								mvContent.setText(freq + " MHz " + (mReadSettings.spectrumConfiguration.GetPolarization() == 0 ? "V" : "H"));
							}
							mvContent.setTextColor(Color.BLACK);
							mvContent.setBackgroundColor(Color.WHITE);
						}
					}
				} else {
					mvContent.setText("");
				}
			}
		}

		@Override
		public int getXOffset(float xpos) {
			int w = getWidth();
			int wc = w / 2;
			if (xpos > wc) {
				if (uiScreenWidth - xpos - wc < 2) {
					w += 2;
					return -(int) (xpos + w - uiScreenWidth);
				}
				return -wc;
			}
			return (int) -xpos;
		}

		@Override
		public int getYOffset(float ypos) {
			// Places the marker wholly above the touched point.
			return -getHeight();
		}
	}

	private LineChart mChart;
	private SpectrumMarkerView mMarkerView = null;

	private UserBandConfiguration mUbConfiguration;
	/**
	 * Set from the host activity in registerToggleFullscreenCallback; toggleFullscreen does
	 * nothing while it is null.
	 */
	ToggleFullscreenEventListener mCallback = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Turns a Capture into chart data and tracks the min and max that updateDisplay uses for the Y
	 * axis.
	 */
	private final Line mLine = new Line();

	/**
	 * Progress on a 0..1000 scale; 0 or 1000 and above hide the determinate bar in
	 * setProgressVisibility.
	 */
	private float mProgress;
	private Capture mCapture = null;

	/**
	 * Tracks toggles so onPause can take the host out of fullscreen.
	 */
	private boolean fullScreen = false;

	boolean mRedrawPending = false;

	/**
	 * Set by fling, scale and translate and cleared at gesture end, when the timestamp (in
	 * seconds) is recorded; the long-click popup is held back during a gesture and in the second
	 * it ended.
	 */
	private boolean mGestureInProgress = false;
	private Long mGestureInProgressTimeStamp = 0L;

	/**
	 * Empty until the user-bands broadcast arrives, so until then the marker always shows the
	 * plain frequency label.
	 */
	private UserBand[] mUbFreqs = {};
	private final BroadcastReceiver mSpectrumBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A result of 0 counts as success; any other result keeps the previous configuration.
			if ("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF".equals(action)) {
				int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
				if (result == 0) {
					mUbConfiguration = intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
				}
			} else if ("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF".equals(action)) {
				int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
				if (result == 0) {
					// Replaces the whole user-band list with a typed copy of the parcelable array.
					Parcelable ub[] = intent.getParcelableArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
					mUbFreqs = new UserBand[ub.length];
					for (int i = 0; i < ub.length; i++) {
						UserBand u = (UserBand) ub[i];
						mUbFreqs[i] = u;
					}
				}
			}
		}
	};

	/**
	 * Both notifications go to the same receiver, which is registered in onResume and unregistered
	 * in onPause.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF");
		intentFilter.addAction("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF");
		return intentFilter;
	}

	private static final int REQUEST_READ_PERMISSIONS = 2;
	public static final int FRAGMENT_ID = 4;

	/**
	 * Display fields are overwritten from SharedPreferences in onCreateView; read settings get
	 * their spectrumConfiguration from the container in getConfig.
	 */
	private SpectrumDisplaySettings mDisplaySettings = new SpectrumDisplaySettings();
	private SpectrumReadSettings mReadSettings = new SpectrumReadSettings();

	private ProgressBar mProgressInf;

	private boolean m_PermissionGranted = false;
	private Transponder mTransponder;

	@Override
	public void progressReceivedCallBack() {
		mProgress = SpectrumContener.getInstance().getProgress();
		mProgressBar.setProgress((int) mProgress);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressVisibility();
			}
		});
	}

	@Override
	public void startedReceivedCallBack(final int result) {
		// Result 0 means acquisition started: reload the configuration, empty the capture, redraw,
		// and reset progress to 0 of 1000. Any other code shows a toast with that code and runs
		// the finish path so the progress bars end in their finished state.
		if (result == 0)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getConfig();
					if (mCapture != null)
						mCapture.clean();
					updateDisplay(mChart, mCapture, false, formatedLabel());
					mChart.fitScreen();

					mProgressBar.setMax(1000);
					mProgressBar.setProgress(0);
					setProgressVisibility();
				}
			});
		else {
			Toast.makeText(getActivity().getApplicationContext(), String.format(getString(R.string.sf_data_read_error), result), 1).show();
			finishedReceivedCallBack();
		}
	}

	@Override
	public void dataReceivedCallBack() {
		// Refills the capture with every sample the container holds so far before redrawing;
		// getConfig has already created mCapture for the current range.
		mCapture.clean();
		mCapture.append(SpectrumContener.getInstance().getData());
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressInf.setVisibility(View.GONE);
				updateDisplay(mChart, mCapture, false, formatedLabel());
			}
		});
	}

	@Override
	public void finishedReceivedCallBack() {
		// Forcing 1000 makes setProgressVisibility hide the determinate bar.
		mProgress = 1000;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setProgress((int) mProgress);
				mProgressInf.setVisibility(View.GONE);
				setProgressVisibility();
				updateDisplay(mChart, mCapture, false, formatedLabel());
			}
		});
	}

	@Override
	public void configReceivedCallBack() {
		// Called once the default configuration is read (requested from onCreateView); it then
		// starts acquisition, with LNB validity set only for a universal LNB.
		getConfig();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mReadSettings.lnbType == LnbType.LNB_TYPE_UNIVERSAL) {
					mReadSettings.spectrumConfiguration.setLnbValid(true);
				} else {
					mReadSettings.spectrumConfiguration.setLnbValid(false);
				}
				SpectrumContener.getInstance().startSpectrumAcquisition(mReadSettings.spectrumConfiguration, true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for callbacks again each time the fragment returns to the foreground.
		SpectrumContener.getInstance().register(this);
		getContext().registerReceiver(mSpectrumBroadcastReceiver, SpectrumFragment.makeIntentFilter());

		// Replies come as broadcasts, so the receiver is registered first to avoid missing them.
		DeviceCommunicationManager.getInstance().getDeviceConfiguration(false, false);
		DeviceCommunicationManager.getInstance().getUserBands(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaves fullscreen before pausing so the host is not left in that mode.
		if (fullScreen)
			toggleFullscreen();
		SpectrumContener.getInstance().unregister(this);
		getContext().unregisterReceiver(mSpectrumBroadcastReceiver);
	}

	public SpectrumFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps these fields across configuration changes; the bundle path
		// covers a recreated fragment.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Restores the capture after recreation; on a fresh creation it registers with the
		// container instead.
		if (savedInstanceState != null) {
			mCapture = savedInstanceState.getParcelable("Capture");
		} else {
			SpectrumContener.getInstance().register(this);
		}
	}

	@Override
	public void onDestroy() {
		// Stops any running acquisition before dropping the callback registration.
		SpectrumContener.getInstance().cancel();
		SpectrumContener.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SpectrumContener.getInstance().unregister(this);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Capture" and read back in both onCreate and onCreateView.
		savedInstanceState.putParcelable("Capture", mCapture);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.fragment_spectrum, container, false);
		mChart = (LineChart) contentView.findViewById(R.id.fs_chart);
		if (mChart != null) {
			mChart.setExtraOffsets(10.f, 10.f, 10.f, 10.f);
			mChart.setNoDataText(getString(R.string.sf_empty_chart));
			YAxis rightAxis = mChart.getAxisRight();
			rightAxis.setEnabled(false);

			// Tap highlights a point while drag stays free for panning.
			mChart.setHighlightPerTapEnabled(true);
			mChart.setHighlightPerDragEnabled(false);
			mChart.setOnChartValueSelectedListener(this);
			mChart.setOnChartGestureListener(this);
			mChart.setDescription("");
			// Its mShowing flag is set only after loadSettings below has run.
			mMarkerView = new SpectrumMarkerView(getActivity(), R.layout.marker);
			mChart.setMarkerView(mMarkerView);
			mChart.getMarkerView().setEnabled(true);
			mChart.setDoubleTapToZoomEnabled(false);
			mChart.setLongClickable(true);
			mChart.setBackgroundColor(0xFF262626);
			mChart.setBorderColor(Color.WHITE);
			mChart.setGridBackgroundColor(0xFF262626);
			mChart.setDescriptionColor(Color.WHITE);
			mChart.getXAxis().setTextColor(Color.WHITE);
			mChart.getAxisLeft().setTextColor(Color.WHITE);
			mChart.getAxisRight().setTextColor(Color.WHITE);
			mChart.getLegend().setTextColor(Color.WHITE);
			mChart.getPaint(7).setColor(Color.WHITE);

			setGridLines();

			mChart.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					// Whole seconds: the popup opens only when no gesture is running and at least
					// one second boundary has passed since the last gesture ended.
					Long millis = System.currentTimeMillis() / 1000;

					if (!mGestureInProgress && millis - mGestureInProgressTimeStamp > 0) {
						// Anchors the popup to the marker view when there is one, otherwise to the
						// chart.
						PopupMenu popup = new PopupMenu(getActivity(), mMarkerView == null ? mChart : mMarkerView);
						popup.getMenuInflater().inflate(R.menu.chart_menu, popup.getMenu());
						setForceShowIcon(popup);
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
								case R.id.cm_button_center:
									mChart.fitScreen();
									// Resets zoom, then applies the same 4x minimum horizontal
									// scale that updateDisplay uses.
									mChart.setScaleMinima(4.0f, 1f);
									break;

								case R.id.cm_button_fullscreen:
									toggleFullscreen();
									break;

								case R.id.cm_button_save_jpeg:
									// Returns whether permission is already held; if a request
									// dialog appears, onRequestPermissionsResult performs the save
									// later.
									m_PermissionGranted = PermissionsManager.requestPermissions(getActivity(), REQUEST_READ_PERMISSIONS);
									if (m_PermissionGranted)
										saveJpeg();
									break;
								}

								return true;
							}
						});
						popup.show();

					}
					// Returning false leaves the long click unconsumed.
					return false;
				}
			});
			mChart.setDrawGridBackground(false);

			mChart.setTouchEnabled(true);
			mChart.setDragEnabled(true);
			mChart.setScaleEnabled(true);
		}
		// Settings are loaded before the marker flag is read from them.
		loadSettings();
		registerToggleFullscreenCallback(getActivity());
		if (mMarkerView != null) {
			mMarkerView.mShowing = mDisplaySettings.showMarkerView();
		}

		mProgressBar = (ProgressBar) contentView.findViewById(R.id.spectrum_progres_bar);
		mProgressBar.setVisibility(View.GONE);
		mProgressInf = (ProgressBar) contentView.findViewById(R.id.fltl_inf_progress);

		// After rotation the saved capture is redrawn with its data reset, and no new read is
		// started.
		if (savedInstanceState != null) {
			// load values on orientation change
			mProgressInf.setVisibility(View.GONE);
			mCapture = savedInstanceState.getParcelable("Capture");
			updateDisplay(mChart, mCapture, true, formatedLabel());

		} else {
			// An acquisition is already running: only the range is taken here, and callbacks fill
			// the capture.
			if (SpectrumContener.getInstance().inProgress) {
				// fragment becomes visile during data aquisition
				getConfig();
			} else if (SpectrumContener.getInstance().hasData) {
				// A finished acquisition exists: rebuild the capture, then replay the data and
				// finish callbacks to show it at full progress.
				getConfig();
				dataReceivedCallBack();
				finishedReceivedCallBack();
			} else {
				// read default config
				mProgressInf.setVisibility(View.VISIBLE);
				// No data yet: show the spinner and ask for the default configuration;
				// configReceivedCallBack then starts acquisition.
				SpectrumContener.getInstance().getConf();
			}
		}

		getActivity().setTitle(R.string.odu_diagnostic_spectrum);

		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.chart_ctrl_spectrum, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.cc_button_read:
			intent = new Intent(getActivity(), SpectrumReadActivity.class);
			intent.putExtra("SpectrumReadSettings", mReadSettings);
			startActivityForResult(intent, REQUEST_READ_SETTINGS);
			return true;
		case R.id.cc_button_display:
			intent = new Intent(getActivity(), SpectrumDisplayActivity.class);
			intent.putExtra("SpectrumDisplaySettings", mDisplaySettings);
			startActivityForResult(intent, REQUEST_DISPLAY_SETTINGS);
			return true;
		// Refresh cancels the running read, empties the chart, shows the spinner and restarts with
		// the current read settings.
		case R.id.cc_button_refresh:
			SpectrumContener.getInstance().cancel();
			if (mCapture != null)
				mCapture.clean();
			mProgressInf.setVisibility(View.VISIBLE);
			updateDisplay(mChart, mCapture, false, formatedLabel());
			mChart.fitScreen();
			if (mReadSettings.lnbType == LnbType.LNB_TYPE_UNIVERSAL) {
				mReadSettings.spectrumConfiguration.setLnbValid(true);
			} else {
				mReadSettings.spectrumConfiguration.setLnbValid(false);
			}
			SpectrumContener.getInstance().startSpectrumAcquisition(mReadSettings.spectrumConfiguration, false);
			break;
		}

		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		Log.e("CALLED","OnActivity Result");
		// A cancelled settings screen changes nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_DISPLAY_SETTINGS:
			// New display settings are saved, then marker visibility, series style and grid lines
			// are applied again.
			mDisplaySettings = (SpectrumDisplaySettings) data.getExtras().getSerializable("SpectrumDisplaySettings");
			saveSettings();
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();
			if (mMarkerView != null) {
				mMarkerView.mShowing = mDisplaySettings.showMarkerView();
			}
			updateDisplay(mChart, mCapture, false, formatedLabel());
			setGridLines();
			break;
		case REQUEST_READ_SETTINGS:
			// New read settings empty the chart and cancel the current read before a new one
			// starts; a universal LNB starts with false as the second argument, any other type
			// with true.
			mReadSettings = (SpectrumReadSettings) data.getExtras().getSerializable("SpectrumReadSettings");
			if (mCapture != null)
				mCapture.clean();
			mProgressInf.setVisibility(View.VISIBLE);
			updateDisplay(mChart, mCapture, false, formatedLabel());
			mChart.fitScreen();
			SpectrumContener.getInstance().cancel();

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mReadSettings.lnbType == LnbType.LNB_TYPE_UNIVERSAL) {
						mReadSettings.spectrumConfiguration.setLnbValid(true);
						SpectrumContener.getInstance().startSpectrumAcquisition(mReadSettings.spectrumConfiguration, false);
					} else {
						mReadSettings.spectrumConfiguration.setLnbValid(false);
						SpectrumContener.getInstance().startSpectrumAcquisition(mReadSettings.spectrumConfiguration, true);
					}
				}
			});

			break;
		}
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		if (e == null)
			return;
		Log.i("VAL SELECTED", "Value: " + e.getVal() + ", xIndex: " + e.getXIndex() + ", DataSet index: " + h.getDataSetIndex());
	}

	@Override
	public void onNothingSelected() {
		Log.i("mChart", "nothing selected");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case REQUEST_READ_PERMISSIONS: {
			// Only the first grant result is checked; a denial leaves the chart unsaved.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				m_PermissionGranted = true;
				saveJpeg();
			}
		}
		}
	}

	@Override
	public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
		Log.i("mChart", "onChartGestureStart");
	}

	@Override
	public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
		Log.i("mChart", "onChartGestureEnd");
		if (mGestureInProgress) {
			// Stores the end second that the long-click check compares against.
			mGestureInProgressTimeStamp = System.currentTimeMillis() / 1000;
			mGestureInProgress = false;
		}
	}

	@Override
	public void onChartLongPressed(MotionEvent me) {
		Log.i("mChart", "onChartLongPressed");
	}

	@Override
	public void onChartDoubleTapped(MotionEvent me) {
		Log.i("mChart", "onChartDoubleTapped");
	}

	@Override
	public void onChartSingleTapped(MotionEvent me) {
		Log.i("mChart", "onChartSingleTapped");
	}

	@Override
	public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
		Log.i("mChart", "onChartFling");
		mGestureInProgress = true;
	}

	@Override
	public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
		Log.i("mChart", "onChartScale");
		mGestureInProgress = true;
	}

	@Override
	public void onChartTranslate(MotionEvent me, float dX, float dY) {
		Log.i("mChart", "onChartTranslate");
		mGestureInProgress = true;
	}

	private String formatedLabel() {
		// Builds "power (polarization/band)": H when horizontal else V, then wide when wideband,
		// else low or high from the band value.
		return String.format("%s (%s/%s)", getString(R.string.power), mReadSettings.spectrumConfiguration.GetPolarization() == Polarization.HORIZONTAL.getValue() ? getString(R.string.polarity_H) : getString(R.string.polarity_V), mReadSettings.spectrumConfiguration.isWideBand() ? getString(R.string.band_wide) : mReadSettings.spectrumConfiguration.GetBand() == Band.LOW.getValue() ? getString(R.string.ass_low) : getString(R.string.ass_high));
	}

	/**
	 * Uses reflection to reach PopupMenu's "mPopup" helper and call setForceShowIcon(true) so menu
	 * icons show; any failure is printed and the menu shows without icons.
	 */
	private static void setForceShowIcon(PopupMenu popupMenu) {
		try {
			Field[] fields = popupMenu.getClass().getDeclaredFields();

			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popupMenu);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					return;
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the container's configuration into the read settings and keeps the capture only if
	 * start, sample count and step all match.
	 */
	private void getConfig() {

		SpectrumConfiguration configutration = SpectrumContener.getInstance().getConfigutration();
		mReadSettings.spectrumConfiguration = configutration;

		Log.i("On SC", configutration.toString());

		// Step is (stop - start) / samples; e.g. start 950000, stop 2150000, 1200 samples gives
		// 1000, and any change in these values starts a new empty Capture.
		if (mCapture == null || mCapture.StartFrequency != configutration.GetRangeStart() || mCapture.Samples.length != configutration.GetSamples() || mCapture.Step != (configutration.GetRangeStop() - configutration.GetRangeStart()) / configutration.GetSamples()) {
			mCapture = new Capture(configutration.GetRangeStart(), (configutration.GetRangeStop() - configutration.GetRangeStart()) / configutration.GetSamples(), configutration.GetSamples());
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateDisplay(mChart, mCapture, false, formatedLabel());
			}
		});
	}

	public static SpectrumFragment newInstance() {
		return new SpectrumFragment();
	}

	/**
	 * Does nothing until both chart and capture exist. New chart data is set only when mLine
	 * returns it, then display options, label and Y range follow.
	 */
	private void updateDisplay(LineChart chart, Capture capture, boolean resetData, String label) {
		if (chart == null || capture == null) {
			return;
		}

		LineData lineData = mLine.getData(capture, resetData, false);
		if (lineData != null)
			mChart.setData(lineData);

		mDisplaySettings.setOptions(mLine.getLineDataSet(), false);
		mLine.updateValue(capture, label, false);

		YAxis leftAxis = chart.getAxisLeft();
		// Pads the Y axis by 2 above and below the data; e.g. min -60 and max -20 give -62..-18.
		leftAxis.setAxisMinValue(mLine.getMin() - 2f);
		leftAxis.setAxisMaxValue(mLine.getMax() + 2f);

		// Transponder lines are rebuilt on every redraw: all of them when ShowAllTransponders is
		// set, otherwise only the entry that is the same object as mTransponder.
		chart.getXAxis().removeAllLimitLines();
		for (Transponder entry : capture.Transponders) {
			if (mDisplaySettings.ShowAllTransponders || entry == mTransponder)
				displayTransponder(capture, entry);
		}

		// Each redraw resets zoom and pan, keeping a minimum 4x horizontal scale.
		chart.fitScreen();
		chart.setScaleMinima(4.0f, 1f);
		chart.notifyDataSetChanged();
		chart.invalidate();
	}

	public void registerToggleFullscreenCallback(Activity activity) {
		// The host activity must implement ToggleFullscreenEventListener, or the cast throws
		// ClassCastException.
		mCallback = (ToggleFullscreenEventListener) activity;
	}

	private void toggleFullscreen() {
		if (mCallback != null) {
			mCallback.toggleFullscreen();
			// The flag flips only when the host was actually told to toggle.
			fullScreen = !fullScreen;
		}
	}

	/**
	 * All transponder lines share white colour, 15f filled label text at the top right, and the
	 * given width.
	 */
	private static void addLimitLine(AxisBase to, float lineWidth, LimitLine ll) {
		ll.setLineWidth(lineWidth);
		ll.setLineColor(Color.WHITE);
		ll.setTextSize(15f);
		ll.setTextStyle(Paint.Style.FILL);
		ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
		ll.setTextColor(Color.WHITE);
		to.addLimitLine(ll);
	}

	private void displayTransponder(Capture capture, Transponder entry) {
		XAxis to = mChart.getXAxis();
		// Converts frequency to a sample index; e.g. 1200000 with start 950000 and step 1000 gives
		// 250, labelled "1200.0" when frequencies are shown.
		int idx = (int) ((entry.frequency - capture.StartFrequency) / capture.Step);
		if (mDisplaySettings.ShowTranspondersFrequencies)
			addLimitLine(to, 3, new LimitLine(idx, String.format("%.1f", (double) entry.frequency / 1000)));
		else
			addLimitLine(to, 3, new LimitLine(idx, ""));
	}

	private void saveJpeg() {
		// Saves a JPEG at quality 100, named with the current milliseconds, and reports the
		// outcome in a toast.
		boolean result = mChart.saveToGallery("chart_" + System.currentTimeMillis(), "", null, Bitmap.CompressFormat.JPEG, 100);
		if (result) {
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
		}
	}

	private void setProgressVisibility() {
		// Checks one second later: at 0 or 1000 and above it hides the determinate bar, otherwise
		// it swaps the spinner for the determinate bar.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mProgress == 0 || mProgress >= 1000) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressInf.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}, 1000);
	}

	private void saveSettings() {
		// Keys must match loadSettings exactly, including "ShowTranspondersFrequencie"; commit
		// writes synchronously.
		SharedPreferences preferences = getActivity().getSharedPreferences("DisplaySettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("scdrawFilled", mDisplaySettings.drawFilled);
		editor.putBoolean("scdrawCircles", mDisplaySettings.drawCircles);
		editor.putBoolean("scdrawValues", mDisplaySettings.drawValues);
		editor.putBoolean("scdrawMarkerView", mDisplaySettings.drawMarkerView);
		editor.putBoolean("ShowAllTransponders", mDisplaySettings.ShowAllTransponders);
		editor.putBoolean("ShowTranspondersFrequencie", mDisplaySettings.ShowTranspondersFrequencies);

		editor.putFloat("sclineWidth", mDisplaySettings.lineWidth);
		editor.commit();
	}

	/**
	 * Missing keys fall back to these defaults; a stored value of another type throws
	 * ClassCastException, and fields read before it keep their new values.
	 */
	private void loadSettings() {
		try {
			SharedPreferences preferences = getActivity().getSharedPreferences("DisplaySettings", Context.MODE_PRIVATE);
			mDisplaySettings.drawFilled = preferences.getBoolean("scdrawFilled", true);
			mDisplaySettings.drawCircles = preferences.getBoolean("scdrawCircles", false);
			mDisplaySettings.drawValues = preferences.getBoolean("scdrawValues", false);
			mDisplaySettings.drawMarkerView = preferences.getBoolean("scdrawMarkerView", true);
			mDisplaySettings.ShowAllTransponders = preferences.getBoolean("ShowAllTransponders", false);
			mDisplaySettings.ShowTranspondersFrequencies = preferences.getBoolean("ShowTranspondersFrequencie", false);

			mDisplaySettings.lineWidth = preferences.getFloat("sclineWidth", 2f);
		} catch (ClassCastException e) {
			System.err.println(e.toString());
		}

	}

	/**
	 * Applies the grid setting to all three axes, including the disabled right axis.
	 */
	void setGridLines() {
		if (!mDisplaySettings.showGridLines()) {
			mChart.getXAxis().setDrawGridLines(false);
			mChart.getAxisLeft().setDrawGridLines(false);
			mChart.getAxisRight().setDrawGridLines(false);
		} else {
			mChart.getXAxis().setDrawGridLines(true);
			mChart.getAxisLeft().setDrawGridLines(true);
			mChart.getAxisRight().setDrawGridLines(true);
		}
	}
}
