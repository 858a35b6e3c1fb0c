/*
 * Holds one piece of installed equipment (description, model, serial number, QR code) and moves it
 * between screens as a Parcelable and into or out of a JSON array. The JSON layout depends on the
 * OEM build. MultiChoice builds write [description, model, serial, qrCode]. Other builds write
 * [id, description, model, serial] and drop the QR code. toJsonArray and parse must keep the same
 * slot order, and so must writeToParcel and the Parcel constructor.
 */
package tv.lanvalix.unicableclient.ui.installation.equipment;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.oem.OemDefs;

public class EquipmentItem implements Parcelable {

    private String mSerialNumber;

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    private String mModel;

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    private String mDescription;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    private String mQRCode;

    public String getQRCode() {
        return mQRCode;
    }

    public void setQRCode(String qrCode) {
        mQRCode = qrCode;
    }

    public EquipmentItem() {
    }

    /**
     * QR code starts as an empty string here, while the no-argument constructor leaves every field
     * null.
     */
    public EquipmentItem(String model, String serialNumber, String description) {
        this.mSerialNumber = serialNumber;
        this.mModel = model;
        this.mDescription = description;
        this.mQRCode = "";
    }

    public EquipmentItem(String model, String serialNumber, String description, String qrCode) {
        this.mSerialNumber = serialNumber;
        this.mModel = model;
        this.mDescription = description;
        this.mQRCode = qrCode;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every value into the wrong field.
     */
    EquipmentItem(Parcel parcel) {
        mSerialNumber = parcel.readString();
        mModel = parcel.readString();
        mDescription = parcel.readString();
        mQRCode = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mSerialNumber);
        parcel.writeString(mModel);
        parcel.writeString(mDescription);
        parcel.writeString(mQRCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For a non-MultiChoice build with id 3, the result is [3, description, model, serial]. For a
     * MultiChoice build the id is ignored and the QR code is appended as a fifth-position value
     * after serial.
     */
    public JSONArray toJsonArray(int id) {

        JSONArray itemArr = new JSONArray();
        if (BuildConfig.OEM_BUILD != OemDefs.OEM_MULTICHOICE) {
            itemArr.put(id);
        }
        itemArr.put(mDescription);
        itemArr.put(mModel);
        itemArr.put(mSerialNumber);
        if (BuildConfig.OEM_BUILD == OemDefs.OEM_MULTICHOICE) {
            itemArr.put(mQRCode);
        }
        return itemArr;
    }

    /**
     * Mirrors toJsonArray by skipping slot 0, the id, on non-MultiChoice builds; the id is never
     * read back. If a slot is missing or not convertible, the JSONException is swallowed and the
     * item is returned with only the fields read before the failure; the rest stay null.
     */
    public static EquipmentItem parse(JSONArray itemArr) {
        EquipmentItem item = new EquipmentItem();
        try {
            int index = 0;
            if (BuildConfig.OEM_BUILD != OemDefs.OEM_MULTICHOICE) {
                index++;
            }
            item.mDescription = itemArr.getString(index++);
            item.mModel = itemArr.getString(index++);
            item.mSerialNumber = itemArr.getString(index++);
            if (BuildConfig.OEM_BUILD == OemDefs.OEM_MULTICHOICE) {
                item.mQRCode = itemArr.getString(index++);
            }
        } catch (JSONException e) {

        }
        return item;
    }

    public static final Parcelable.Creator<EquipmentItem> CREATOR = new Parcelable.Creator<EquipmentItem>() {
        @Override
        public EquipmentItem createFromParcel(Parcel parcel) {
            return new EquipmentItem(parcel);
        }

        @Override
        public EquipmentItem[] newArray(int i) {
            return new EquipmentItem[i];
        }
    };
}
