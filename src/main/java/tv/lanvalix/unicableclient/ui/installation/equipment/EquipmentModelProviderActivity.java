/*
 * Screen where the user types a product item number and gets matching equipment details. Every
 * edit of the number field is parsed and looked up in ProductDb. A match fills the description and
 * model fields; a miss clears them and shows a not-found message. Both fields stay editable, and
 * the submit button returns their current text to the caller as result EQUIPMENT_FOUND. The chosen
 * language is applied in onCreate and checked again in onResume, and the activity is rebuilt if it
 * changed. The last parsed item number survives recreation through the saved state.
 */
package tv.lanvalix.unicableclient.ui.installation.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.ProductDb;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.ui.BTActivity;

public class EquipmentModelProviderActivity extends BTActivity {

    private static final String TAG = "EquipmentModelProviderActivity";

    /**
     * Intent extra keys under which the submit button returns the edited model and description.
     */
    public static final String EQUIPMENT_MODEL = "tv.lanvalix.unicableclient.ui.installation.equipment.EQUIPMENT_MODEL";
    public static final String EQUIPMENT_DESCRIPTION = "tv.lanvalix.unicableclient.ui.installation.equipment.EQUIPMENT_DESCRIPTION";

    /**
     * Result code set on submit; leaving through back or home sets no result, so the caller sees a
     * cancelled result instead.
     */
    public static final int EQUIPMENT_FOUND = 1;

    private int mItemNo = 0;
    private EditText mItemNoEdit, mDescEdit, mModelEdit;
    private TextView mNotFoundText;

    /**
     * Language in effect when the views were built, compared in onResume to detect a change made
     * elsewhere.
     */
    private String mLocaleStr;

    private Toolbar mToolbar;

    /**
     * Mirrors the title onto the support action bar as well as the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);
        setContentView(R.layout.activity_equipment_model_provider);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState != null) {
            // Restores the last parsed number; the lookup is not rerun here, only on the next text
            // change.
            mItemNo = savedInstanceState.getInt("item_no");
        }

        mItemNoEdit = findViewById(R.id.item_no);
        mItemNoEdit.clearFocus();
        mItemNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text such as "12a" throws here. mItemNo keeps its
                    // previous value and no lookup runs, so the fields keep showing the last
                    // result.
                    mItemNo = Integer.parseInt(s.toString());
                    tryGetItem();
                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }

            }
        });
        mDescEdit = findViewById(R.id.equip_desc);
        mDescEdit.clearFocus();
        mModelEdit = findViewById(R.id.equip_model);
        mModelEdit.clearFocus();

        mNotFoundText = findViewById(R.id.equip_not_found_text);
        mNotFoundText.setText(R.string.equip_item_not_found);

        Button button = findViewById(R.id.equip_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(EQUIPMENT_DESCRIPTION, mDescEdit.getText().toString());
                intent.putExtra(EQUIPMENT_MODEL, mModelEdit.getText().toString());
                setResult(EQUIPMENT_FOUND, intent);
                finish();
            }
        });
        setTitle(getString(R.string.odu_device_model));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mLocaleStr is set in onCreate, so a mismatch means the language changed while this
        // screen was in the background.
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            Handler handler = new Handler();
            // recreate is posted instead of called directly so it runs after onResume has
            // returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("item_no", mItemNo);
    }

    /**
     * ProductDb returns null when the number is unknown. setText(null) then empties both fields so
     * stale details from an earlier match cannot be submitted by mistake.
     */
    private void tryGetItem() {

        ProductDb db = ProductDb.getInstance();

        ProductDb.ProductItem item = db.tryGetItem(mItemNo);
        if (item != null) {
            mDescEdit.setText(item.itemDescription);
            mModelEdit.setText(item.modelReference);
            mNotFoundText.setVisibility(View.GONE);
        } else {
            mDescEdit.setText(null);
            mModelEdit.setText(null);
            mNotFoundText.setVisibility(View.VISIBLE);
        }
    }

}
