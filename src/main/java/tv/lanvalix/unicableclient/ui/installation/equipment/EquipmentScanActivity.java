/*
 * Screen where the user enters one piece of installed equipment: model, serial number and
 * description. The model and description can be looked up by product item number through
 * EquipmentModelProviderActivity. Started for result by the installation wizard, it adds the item
 * to the report's equipment list, or edits the item whose index comes in EQUIP_ITEM_NO, and
 * returns RESULT_EQUIPMENT_CHANGED; the caller then saves and refreshes the list.
 */
package tv.lanvalix.unicableclient.ui.installation.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.ui.BTActivity;

public class EquipmentScanActivity extends BTActivity {

    /**
     * Optional index of the equipment item to edit; without it a new item is added.
     */
    public static final String EQUIP_ITEM_NO = "tv.lanvalix.unicableclient.ui.installation.equipment.EQUIP_ITEM_NO";

    public static final int RESULT_EQUIPMENT_CHANGED = 1;

    private static final int REQUEST_MODEL_LOOKUP = 1;

    private EditText mModelEdit, mSerialEdit, mDescEdit;
    private int mItemNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        setContentView(R.layout.activity_equipment_scan);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mModelEdit = findViewById(R.id.equip_model);
        mSerialEdit = findViewById(R.id.equip_serial);
        mDescEdit = findViewById(R.id.equip_desc);

        mItemNo = getIntent().getIntExtra(EQUIP_ITEM_NO, -1);
        // The fields are filled from the edited item only on a fresh start; after recreation they
        // keep what the user typed.
        if (mItemNo >= 0 && savedInstanceState == null) {
            EquipmentItem item = getEquipList().get(mItemNo);
            mModelEdit.setText(item.getModel());
            mSerialEdit.setText(item.getSerialNumber());
            mDescEdit.setText(item.getDescription());
        }

        findViewById(R.id.equip_lookup).setOnClickListener(view ->
                startActivityForResult(new Intent(this, EquipmentModelProviderActivity.class), REQUEST_MODEL_LOOKUP));
        findViewById(R.id.equip_submit).setOnClickListener(view -> storeItem());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MODEL_LOOKUP && resultCode == EquipmentModelProviderActivity.EQUIPMENT_FOUND && data != null) {
            mModelEdit.setText(data.getStringExtra(EquipmentModelProviderActivity.EQUIPMENT_MODEL));
            mDescEdit.setText(data.getStringExtra(EquipmentModelProviderActivity.EQUIPMENT_DESCRIPTION));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static List<EquipmentItem> getEquipList() {
        return InstallationReport.getInstance().getReport().getEquipList();
    }

    private void storeItem() {
        String model = mModelEdit.getText().toString();
        String serial = mSerialEdit.getText().toString();
        String description = mDescEdit.getText().toString();

        if (mItemNo >= 0) {
            EquipmentItem item = getEquipList().get(mItemNo);
            item.setModel(model);
            item.setSerialNumber(serial);
            item.setDescription(description);
        } else {
            InstallationReport.getInstance().getReport().addEquipmentItem(model, serial, description);
        }
        setResult(RESULT_EQUIPMENT_CHANGED);
        finish();
    }
}
