/*
 * Screen where the user picks a function for the device's user button and sends it through
 * DeviceCommunicationManager. The starting choice comes from saved state or from the launching
 * intent, and the row whose index equals the chosen ButtonFunction value is drawn highlighted. The
 * result of sending is seen only through broadcasts: a confirmation shows a toast and closes the
 * screen, and a GATT disconnect closes it too. The receiver is registered in onStart and removed
 * in onStop, so broadcasts are handled only while the activity is started. A language change made
 * elsewhere recreates the screen when it resumes.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.programmer.ButtonFunction;
import tv.lanvalix.unicableclient.ui.BTActivity;

public class ProgrammerUserButtonActivity extends BTActivity {
    private static final String TAG = ProgrammerUserButtonActivity.class.getSimpleName();

    // keys for Bundle and Intent parameters
    public static final String BUTTON_FUNCTION_SELECTED = "tv.lanvalix.unicableclient.ui.programmer.BUTTON_FUNCTION_SELECTED";

    // resource helper resolves the row colors
    private ResourceHelper mResourceHelper;
    // list of button functions that is displayed and the adapter that shows the data
    private ListView mFunctionListView = null;
    private ArrayAdapter<String> mFunctionListAdapter = null;

    //This saves the function that the user has set, default is 'unset'
    private ButtonFunction mSelectedFunctionItem = ButtonFunction.UNSET;
    /**
     * Language in effect when onCreate ran, compared again in onResume.
     */
    private String mLocaleStr;

    @Override
    protected void onResume() {
        super.onResume();

        // recreate the activity when the language has changed meanwhile
        if( ( mLocaleStr != null ) && !mLocaleStr.equals( LocaleHelper.getLanguage( this ) ) ) {
            LocaleHelper.setLocale( this, LocaleHelper.getLanguage( this ) );
            // Posting runs recreate after onResume returns instead of inside the lifecycle
            // callback.
            new Handler().post( new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            } );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply the stored language and remember it to detect later changes
        LocaleHelper.setLocale( this, LocaleHelper.getLanguage( this ) );
        mLocaleStr = LocaleHelper.getLanguage( this );

        // get reference to init Intent
        if (savedInstanceState != null) {
            // resume app

            //get previously saved function item
            mSelectedFunctionItem = (ButtonFunction)savedInstanceState.getSerializable(BUTTON_FUNCTION_SELECTED);
        } else {
            Intent initialIntent = getIntent();
            if(initialIntent != null) {
                //get the saved function item
                mSelectedFunctionItem = (ButtonFunction)initialIntent.getSerializableExtra(BUTTON_FUNCTION_SELECTED);
            }
        }

        // set result code to 'no success'
        setResult(RESULT_CANCELED);

        // start with default view
        setContentView(R.layout.activity_programmer_user_button_function);

        // show the up button in the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.programmer_user_button_function));

        mFunctionListView = findViewById(R.id.button_function_list);
        mFunctionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int pos, long l) {
                Log.d(TAG, "function item clicked");

                // set the user button function
                setButtonFunction(pos);

                // refresh function list
                mFunctionListAdapter.notifyDataSetChanged();
            }
        });

        mFunctionListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same as in the transponder list: the parent may not intercept, and returning
                // false leaves normal list handling in place.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mResourceHelper = new ResourceHelper(this);
        // Index 0 gives the selected-row background and index 1 the window background; either
        // falls back to the primary color when the theme lacks it, and the TypedArray must be
        // recycled after reading.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.colorSelectedBackground, android.R.attr.windowBackground});
        final int bgSelectorResId = a.getResourceId(0, R.color.lanvalixUnicablePrimary);
        final int defResId = a.getResourceId(1, R.color.lanvalixUnicablePrimary);
        a.recycle();

        final String[] functions = getResources().getStringArray(R.array.user_button_function);

        // Every call inflates a new row and ignores convertView, so each row is rebuilt with the
        // current highlight.
        mFunctionListAdapter = new ArrayAdapter<String>(this, R.layout.user_button_item, functions){
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // inflate an updated view
                LayoutInflater inflater = (LayoutInflater)getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.user_button_item, parent, false);

                // update text
                TextView textView = (TextView) rowView.findViewById(R.id.textView_ubf_item);
                TextView textDesc = (TextView) rowView.findViewById(R.id.textView_ubf_desc);
                textView.setText(functions[position]);

                // Row order in the string array has to match ButtonFunction values for the
                // highlight and setButtonFunction to agree.
                if(position == mSelectedFunctionItem.getValue()) {
                    Log.d(TAG,"highlight device pos: " + position);
                    rowView.setBackgroundColor(mResourceHelper.getColorForResource(bgSelectorResId));
                } else {
                    rowView.setBackgroundColor(mResourceHelper.getColorForResource(defResId));
                }

                // Only the first two rows get a description; any others keep the layout's default
                // text.
                if(position == 0){
                    textDesc.setText(getResources().getString(R.string.ubf_sc_desc));
                } else if(position == 1) {
                    textDesc.setText(getResources().getString(R.string.tog_desc));
                }

                return rowView;
            }
        };

        // setup listener for save button
        Button bSaveButton = (Button) findViewById(R.id.SaveButton);
        bSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The screen stays open after sending until the confirmation or disconnect
                // broadcast arrives.
                DeviceCommunicationManager.getInstance().progSetButtonFunction(mSelectedFunctionItem);
            }
        });

        mFunctionListView.setAdapter(mFunctionListAdapter);
    }

    protected void onStart() {
        super.onStart();

        // register broadcast receiver
        final IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones tested in mGattReceiver.
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_SET_BUTTON_FUNCTION");
        registerReceiver(mGattReceiver, intentFilter);
    }

    protected void onStop() {
        super.onStop();

        // unregister object from Android context to prevent leaks
        unregisterReceiver(mGattReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button behaves like back.
            case android.R.id.home:
                // back to outer hierarchy
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // save current data to resume activity on orientation change
        outState.putSerializable(BUTTON_FUNCTION_SELECTED, mSelectedFunctionItem);
    }


    private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A lost connection closes the screen without a message.
            if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                // GATT disconnected!
                finish();
            } else if ("tv.lanvalix.unicableclient.device.PROG_SET_BUTTON_FUNCTION".equals(action)) {
                // display success msg
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ubf_success), Toast.LENGTH_SHORT).show();
                // The success toast uses the application context because the activity finishes
                // right after showing it.
                finish();
            }
        }
    };

    /**
     * Compares the list index with each enum's value; an index that matches neither leaves the
     * current selection unchanged.
     */
    private void setButtonFunction(int selectedFunction){
        if(selectedFunction == ButtonFunction.ON_THE_GO.getValue()){
            mSelectedFunctionItem = ButtonFunction.ON_THE_GO;
        } else if(selectedFunction == ButtonFunction.SCAN_SWITCH.getValue()){
            mSelectedFunctionItem = ButtonFunction.SCAN_SWITCH;
        }
    }
}
