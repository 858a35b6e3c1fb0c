/*
 * Holds a device's user-band configuration. It stores the selected input, output and mode codes
 * with their capability masks. It also keeps a one-byte output mask, database and version flags,
 * the connected output, and three LOF objects, each holding a low and a high frequency. The nested
 * Input and Output classes define bit-flag codes, while Mode defines plain numbered codes.
 * setInput is the only setter with a side effect: it compares the old input with the new one and
 * may reset all three LOF pairs. Copies and parcels rebuild the LOFs, and JSON export carries only
 * the mode.
 */
package tv.lanvalix.unicableclient.device.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBandConfiguration implements Parcelable {

    /**
     * Single-bit flags: quattro A to D are 1, 2, 4 and 8, and wideband AB and CD are 16 and 32.
     * INPUT_QUATTRO_ABCD is 15, the four quattro bits together.
     */
    public static class Input {

        public static final int INPUT_UNKNOWN = 0;
        public static final int INPUT_QUATTRO_A = 1 << 0;
        public static final int INPUT_QUATTRO_B = 1 << 1;
        public static final int INPUT_QUATTRO_C = 1 << 2;
        public static final int INPUT_QUATTRO_D = 1 << 3;
        public static final int INPUT_WIDEBAND_AB= 1 << 4;
        public static final int INPUT_WIDEBAND_CD= 1 << 5;
        public static final int INPUT_QUATTRO_ABCD =
                INPUT_QUATTRO_A | INPUT_QUATTRO_B | INPUT_QUATTRO_C | INPUT_QUATTRO_D;
        public static final int INPUT_WIDEBAND_ABCD = 240;

    }

    /**
     * Output kinds are the single bits 1, 2, 4 and 8, with 0 for unknown.
     */
    public static class Output {

        public static final int OUTPUT_UNKNOWN = 0;
        public static final int OUTPUT_SINGLE = 1 << 0;
        public static final int OUTPUT_DUAL_INDEPENDENT = 1 << 1;
        public static final int OUTPUT_DUAL_SHARED = 1 << 2;
        public static final int OUTPUT_UC_LEGACY = 1 << 3;

    }









    /**
     * Mode codes 0 to 3 are consecutive values, not bits.
     */
    public static class Mode {

        public static final int MODE_ALIGN = 0;
        public static final int MODE_STATIC = 1;
        public static final int MODE_DYNAMIC = 2;
        public static final int MODE_UNKNOWN = 3;

    }

    private int input;

    /**
     * The capability masks are final, are set only at construction, and are ignored by equals.
     */
    private final int inputCapsMask;

    private int output;

    private final int outputCapsMask;

    private int mode;

    private final int modeCapsMask;

    /**
     * Stored as one byte, so the parcel code uses writeByte and readByte for it.
     */
    private final byte outputMask;

    private boolean readOnlyDb;

    private int configVersion;

    private int connectedOutput;

    /**
     * The getters hand out these same LOF instances, so changes made through them alter this
     * configuration and its equals result.
     */
    private LOF stbLof;

    private LOF satA;

    private LOF satB;

    private boolean legacyOnStartup;

    private boolean latestKnownVersion;

    /**
     * Creates three fresh LOF objects and fills each one from its low and high argument pair.
     * userBandOutputMask is stored as outputMask.
     */
    public UserBandConfiguration(int input, int inputCapsMask, int output, int outputCapsMask,
                                 int mode, int modeCapsMask, byte userBandOutputMask,
                                 boolean readOnlyDb, int configVersion, int connectedOutput,
                                 int stbLofLowFreq, int stbLofHighFreq,
                                 int satALofLowFreq, int satALofHighFreq,
                                 int satBLofLowFreq, int satBLofHighFreq,
                                 boolean legacyOnStartup, boolean latestKnownVersion) {
        this.stbLof = new LOF();
        this.satA = new LOF();
        this.satB = new LOF();

        this.input = input;
        this.output = output;
        this.mode = mode;
        this.inputCapsMask = inputCapsMask;
        this.outputCapsMask = outputCapsMask;
        this.modeCapsMask = modeCapsMask;
        this.outputMask = userBandOutputMask;
        this.readOnlyDb = readOnlyDb;
        this.configVersion = configVersion;
        this.connectedOutput = connectedOutput;
        this.stbLof.setLowFreq(stbLofLowFreq);
        this.stbLof.setHighFreq(stbLofHighFreq);
        this.satA.setLowFreq(satALofLowFreq);
        this.satA.setHighFreq(satALofHighFreq);
        this.satB.setLowFreq(satBLofLowFreq);
        this.satB.setHighFreq(satBLofHighFreq);
        this.legacyOnStartup = legacyOnStartup;
        this.latestKnownVersion = latestKnownVersion;
    }

    /**
     * Copies the LOF frequencies into new LOF objects, so the copy shares no LOF with the source.
     */
    public UserBandConfiguration(UserBandConfiguration userBandConfiguration) {
        this.stbLof = new LOF();
        this.satA = new LOF();
        this.satB = new LOF();

        this.input = userBandConfiguration.input;
        this.output = userBandConfiguration.output;
        this.mode = userBandConfiguration.mode;
        this.inputCapsMask = userBandConfiguration.inputCapsMask;
        this.outputCapsMask = userBandConfiguration.outputCapsMask;
        this.modeCapsMask = userBandConfiguration.modeCapsMask;
        this.outputMask = userBandConfiguration.outputMask;
        this.readOnlyDb = userBandConfiguration.readOnlyDb;
        this.configVersion = userBandConfiguration.configVersion;
        this.connectedOutput = userBandConfiguration.connectedOutput;
        this.stbLof.setLowFreq(userBandConfiguration.stbLof.lowFreq);
        this.stbLof.setHighFreq(userBandConfiguration.stbLof.highFreq);
        this.satA.setLowFreq(userBandConfiguration.satA.lowFreq);
        this.satA.setHighFreq(userBandConfiguration.satA.highFreq);
        this.satB.setLowFreq(userBandConfiguration.satB.lowFreq);
        this.satB.setHighFreq(userBandConfiguration.satB.highFreq);
        this.legacyOnStartup = userBandConfiguration.legacyOnStartup;
        this.latestKnownVersion = userBandConfiguration.latestKnownVersion;
    }

    /**
     * Reads in writeToParcel's order. The three LOFs created at the top are replaced by the ones
     * read from the parcel.
     */
    UserBandConfiguration(Parcel in) {
        this.stbLof = new LOF();
        this.satA = new LOF();
        this.satB = new LOF();

        this.input = in.readInt();
        this.inputCapsMask = in.readInt();
        this.output = in.readInt();
        this.outputCapsMask = in.readInt();
        this.mode = in.readInt();
        this.modeCapsMask = in.readInt();
        this.outputMask = in.readByte();
        this.readOnlyDb = in.readInt() == 1;
        this.configVersion = in.readInt();
        this.connectedOutput = in.readInt();
        this.stbLof = in.readParcelable(LOF.class.getClassLoader());
        this.satA = in.readParcelable(LOF.class.getClassLoader());
        this.satB = in.readParcelable(LOF.class.getClassLoader());
        this.legacyOnStartup = in.readInt() == 1;
        this.latestKnownVersion = in.readInt() == 1;
    }

    public int getInput() { return this.input; }

    /**
     * Matches exact codes only: one quattro bit or all four together (15). A partial mix such as A
     * with B (3) is not treated as quattro.
     */
    private boolean isQuattro(int input){
        return input==UserBandConfiguration.Input.INPUT_QUATTRO_A ||
                input==UserBandConfiguration.Input.INPUT_QUATTRO_B ||
                input==UserBandConfiguration.Input.INPUT_QUATTRO_C ||
                input==UserBandConfiguration.Input.INPUT_QUATTRO_D ||
                input==UserBandConfiguration.Input.INPUT_QUATTRO_ABCD;
    }

    /**
     * Also an exact match: 16, 32 or INPUT_WIDEBAND_ABCD. For example, 48, the AB and CD bits
     * together, does not match.
     */
    private boolean isWideband(int input){
        return input== UserBandConfiguration.Input.INPUT_WIDEBAND_AB
                ||input== UserBandConfiguration.Input.INPUT_WIDEBAND_CD
                ||input== UserBandConfiguration.Input.INPUT_WIDEBAND_ABCD;
    }

    // Resets LOF defaults when switching between wideband and quattro inputs
    private void checkLOFsOnInputSet(int newInput){
        // Switching from wideband to quattro resets all three LOFs to 9750 low and 10600 high.
        if(isWideband(this.input)){
            if(isQuattro(newInput)){
                this.stbLof.setValues(9750, 10600);
                this.satA.setValues(9750, 10600);
                this.satB.setValues(9750, 10600);
            }
        }else{
            // Switching from quattro to wideband sets the STB LOF to 9750/10600 and both satA and
            // satB to 10400/10400. Any other change leaves the LOFs untouched. That includes
            // quattro to quattro, wideband to wideband, and any change to or from INPUT_UNKNOWN or
            // a partial mix.
            if(isWideband(newInput) && isQuattro(this.input)){
                this.stbLof.setValues(9750, 10600);
                this.satA.setValues(10400, 10400);
                this.satB.setValues(10400, 10400);
            }
        }

    }

    /**
     * The check must run before this.input is replaced, because it compares the old input with the
     * new one. For example, moving from 1 (quattro A) to 16 (wideband AB) sets satA and satB to
     * 10400/10400.
     */
    public void setInput(int input) {
        this.checkLOFsOnInputSet(input);
        this.input = input;
    }

    public int getOutput() { return this.output; }
    public void setOutput(int output) { this.output =output; }

    public int getMode() { return this.mode; }
    public void setMode(int mode) { this.mode = mode; }

    public int getInputCapsMask() { return this.inputCapsMask; }

    public int getOutputCapsMask() { return this.outputCapsMask; }

    public int getModeCapsMask() { return this.modeCapsMask; }

    public int getConnectedOutput() { return this.connectedOutput; }

    public boolean getLegacyOnStartup() { return this.legacyOnStartup; }
    public void setLegacyOnStartup(boolean legacyOnStartup) {
        this.legacyOnStartup = legacyOnStartup;
    }

    public LOF getStbLof() { return this.stbLof; }
    public LOF getSatALof() { return this.satA; }
    public LOF getSatBLof() { return this.satB; }

    public boolean isLatestKnownVersion() { return this.latestKnownVersion; }

    /**
     * Returns a one-element array holding only the mode: mode 2 gives [{"Mode":2}]. If the put
     * throws, the array comes back empty.
     */
    public JSONArray toJsonArray() {
        JSONArray jArray = new JSONArray();

        JSONObject jUserBandConfigurationObj = new JSONObject();
        try {
            jUserBandConfigurationObj.put("Mode", mode);
            jArray.put(jUserBandConfigurationObj);
        } catch (JSONException e1) {
            return jArray;
        }

        return jArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly. Booleans travel as 1 or 0, and
        // each LOF is nested as a Parcelable.
        dest.writeInt(this.input);
        dest.writeInt(this.inputCapsMask);
        dest.writeInt(this.output);
        dest.writeInt(this.outputCapsMask);
        dest.writeInt(this.mode);
        dest.writeInt(this.modeCapsMask);
        dest.writeByte(this.outputMask);
        dest.writeInt(this.readOnlyDb ? 1 : 0);
        dest.writeInt(this.configVersion);
        dest.writeInt(this.connectedOutput);
        dest.writeParcelable(this.stbLof, flags);
        dest.writeParcelable(this.satA, flags);
        dest.writeParcelable(this.satB, flags);
        dest.writeInt(this.legacyOnStartup ? 1 : 0);
        dest.writeInt(this.latestKnownVersion ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UserBandConfiguration)) {
            return false;
        }

        // Compares the selected codes, the readOnlyDb and legacy flags, configVersion,
        // connectedOutput, and all three LOFs through their equals. The capability masks,
        // outputMask and latestKnownVersion are not compared.
        UserBandConfiguration uc = (UserBandConfiguration) obj;
        return this.input == uc.input
                && this.output == uc.output
                && this.mode == uc.mode
                && this.readOnlyDb == uc.readOnlyDb
                && this.configVersion == uc.configVersion
                && this.connectedOutput == uc.connectedOutput
                && this.stbLof.equals(uc.stbLof)
                && this.satA.equals(uc.satA)
                && this.satB.equals(uc.satB)
                && this.legacyOnStartup == uc.legacyOnStartup;
    }

    /**
     * Android rebuilds configurations from a parcel through this creator, which calls the
     * package-private Parcel constructor.
     */
    public static final Parcelable.Creator<UserBandConfiguration> CREATOR
            = new Parcelable.Creator<UserBandConfiguration>() {
        @Override
        public UserBandConfiguration createFromParcel(Parcel parcel) {
            return new UserBandConfiguration(parcel);
        }

        @Override
        public UserBandConfiguration[] newArray(int i) {
            return new UserBandConfiguration[i];
        }
    };
}
