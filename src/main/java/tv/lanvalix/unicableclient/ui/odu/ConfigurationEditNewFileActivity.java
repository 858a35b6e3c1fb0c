/*
 * Collects a new configuration file name and, optionally, a device chosen from
 * OduCom.GetRawConfigNames, and returns both as result extras. onCreate sets RESULT_CANCELED
 * first, so leaving by back or up reports cancellation; only the Save button sets RESULT_OK with
 * the name and device. The selected device index survives recreation through the saved instance
 * state. When ARG_WITH_DEVICE is false, the device title and list are hidden and the layout below
 * is re-laid out. onResume recreates the activity if the app language changed since onCreate.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.ui.BTActivity;

/**
 * Activity for entering the name and device of a new configuration file.
 */
public class ConfigurationEditNewFileActivity extends BTActivity {
    private static final String TAG = "CENFA";
    public static final String ARG_SETTINGS = "LocalFile";
    public static final String ARG_RESULT_FILENAME = "FileName";
    public static final String ARG_RESULT_DEVICE = "DEVICE";
    public static final String ARG_WITH_DEVICE = "WITH_DEVICE";

    private boolean withDevice = true;
    private int mode = 0;

    private ListView mDeviceListView;
    /**
     * Index into mDeviceList; it starts at 0, so Save returns the first device if none was tapped,
     * and it still puts that entry in the result when the device list is hidden.
     */
    private int mSelectedDeviceItem = 0;
    private EditText mFileName = null;

    private Toolbar mToolbar;
    private String mLocaleStr;

    private ResourceHelper mResourceHelper;

    private ArrayAdapter<String> mDeviceListAdapter;
    /**
     * Read once, when the instance is constructed, and used both for the list rows and for the
     * Save result.
     */
    private final String[] mDeviceList = OduCom.GetRawConfigNames();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled like back, so the result stays RESULT_CANCELED.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mLocaleStr is the language recorded in onCreate; a mismatch means the language was
        // changed while another screen was in front.
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            // Re-create activity to apply the changed language.
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            // Posted to the main-thread handler so recreate runs after onResume has returned
            // instead of inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so inflated strings use it, and is recorded
        // for the comparison in onResume.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);
        Intent intent = getIntent();
        mode = intent.getIntExtra(ARG_SETTINGS, 0);
        withDevice = intent.getBooleanExtra(ARG_WITH_DEVICE, true);

        // Default result, replaced only by the Save button.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.configuration_edit_new_file);
        mDeviceListView = (ListView) findViewById(R.id.conf_edit_device_list);

        // The replacement layout parameters copy only the start and end margins from the original
        // ones, so any alignment rules those had are dropped.
        if (!withDevice) {
            findViewById(R.id.odu_device_title).setVisibility(View.GONE);
            mDeviceListView.setVisibility(View.GONE);
            View o = findViewById(R.id.odu_sub_tr1);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams origParams = (RelativeLayout.LayoutParams) o.getLayoutParams();
            layoutParams.setMarginStart(origParams.getMarginStart());
            layoutParams.setMarginEnd(origParams.getMarginEnd());
            o.setLayoutParams(layoutParams);
        }

        if (savedInstanceState != null) {
            // Restores the device chosen before recreation, under the key written in
            // onSaveInstanceState.
            mSelectedDeviceItem = savedInstanceState.getInt("selected_device_item");
        }

        mToolbar = (Toolbar)findViewById(R.id.app_toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.ce_new_file_label));

        mFileName = (EditText) findViewById(R.id.file_Name_Text);

        Button saveButton = (Button) findViewById(R.id.SaveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(ARG_RESULT_FILENAME, mFileName.getText().toString());
                // The name is returned exactly as typed, including an empty string.
                data.putExtra(ARG_RESULT_DEVICE, mDeviceList[mSelectedDeviceItem]);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "device item clicked");
                mSelectedDeviceItem = position;
                // Redraws the rows; the adapter is a plain ArrayAdapter, so any marking of the
                // selected row comes from the list view itself.
                mDeviceListAdapter.notifyDataSetChanged();
            }
        });
        mDeviceListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent from intercepting the gesture so the list can scroll inside a
                // scrolling parent; returning false lets the list still handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mResourceHelper = new ResourceHelper(this);

        mDeviceListAdapter = new ArrayAdapter<>(this, R.layout.transponder_list_item, R.id.tp_item, mDeviceList);
        mDeviceListView.setAdapter(mDeviceListAdapter);
        // Scrolls the list to the restored selection, position 0 on a fresh start.
        mDeviceListView.setSelection(mSelectedDeviceItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the chosen index for onCreate to read back after recreation.
        outState.putInt("selected_device_item", mSelectedDeviceItem);
    }
}
