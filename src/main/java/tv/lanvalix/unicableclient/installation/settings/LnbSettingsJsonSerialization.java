/*
 * Converts LNB configurations between JSON and LnbSettings.LnbConfiguration objects.
 * parseLnbSettings first calls probe to classify the wrapped object into one of three layouts,
 * then hands it to the matching parse method. All three parse methods map string codes through the
 * static getJson* lookups and read oscillator data through getJsonCompatibilityLnbLof, which
 * accepts either flat lof1/lof2 keys or a nested "lo" object. dumpLnbConfigToJson goes the other
 * way and writes the internal layout, with dumpJsonLnbLof building the nested "lo" object. The
 * format field is set only by probe, so it holds a value only after parseLnbSettings has seen a
 * non-null object.
 */
package tv.lanvalix.unicableclient.installation.settings;

import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.device.configuration.UserBand;

/**
 * LnbSettingsJsonSerialization handles parsing and generation of lnb/lnb backup JSON's
 */

public class LnbSettingsJsonSerialization {
    private static final String TAG = LnbSettingsJsonSerialization.class.getSimpleName();

    JSONObject json;
    /**
     * Set only by probe; stays null until parseLnbSettings runs on a non-null object.
     */
    FormatTypes format;
    enum FormatTypes{
        INTERNAL, TP_LIST_LEGACY, EXTERNAL_TP_LIST;
    }

    public LnbSettingsJsonSerialization(JSONObject json) {
        this.json = json;
    }

    /**
     * Never returns null: a null object or a failed parse yields a default-constructed
     * configuration.
     */
    public LnbSettings.LnbConfiguration parseLnbSettings(){
        LnbSettings.LnbConfiguration settings = null;

        if (json != null){
            // probe must run before the switch, because format is null until then.
            probe();
            switch (format){
                case INTERNAL:
                    settings = parseLnbConfigFromJsonInternal(json);
                    break;
                case TP_LIST_LEGACY:
                    settings = parseLnbConfigFromJsonTpList(json);
                    break;
                case EXTERNAL_TP_LIST:
                    settings = parseLnbConfigFromJsonExternal(json);
                    break;

            }
        }
        // Also covers the null-json case, where no branch ran and format was never set.
        if (settings == null) settings = new LnbSettings.LnbConfiguration();
        return settings;
    }

    /**
     * Picks the layout from which keys are present. Example: {"diseqc_proto":"1.1"} gives a
     * non-empty string, so EXTERNAL_TP_LIST; {"diseqc_proto":1} is not a String, so the first
     * value is "" and the other two are missing, and since optInt returns 1 it becomes
     * TP_LIST_LEGACY; an object with none of the three keys becomes INTERNAL.
     */
    private void probe() {
        // The instanceof check keeps a numeric diseqc_proto from being read as text, so the legacy
        // integer form does not look like the external string form.
        String hasExtDiseqcProto = json.opt("diseqc_proto") instanceof String ? json.optString("diseqc_proto", "") : "";
        int hasExtDiseqcPort = json.optInt("diseqc11_port", -1);
        String isNotButlerBackup = json.optString("poltype", "");

        format = FormatTypes.EXTERNAL_TP_LIST;
        // Any one of a string protocol, a diseqc11_port or a poltype is enough to mark the object
        // as external.
        if (hasExtDiseqcProto.isEmpty() && hasExtDiseqcPort == -1 && isNotButlerBackup.isEmpty()){
            format = FormatTypes.TP_LIST_LEGACY;
            int hasIntDiseqcProto = json.optInt("diseqc_proto", -1);
            if (hasIntDiseqcProto == -1) format = FormatTypes.INTERNAL;
        }
    }

    /**
     * Parses a lnb config from the internal file structure
     * @param json - JSONObject
     * @return LnbConfiguration
     */
    private LnbSettings.LnbConfiguration parseLnbConfigFromJsonInternal(JSONObject json) {

        // Internal layout: ub_index is taken as already zero-based, protocol and switchtype are
        // stored as enum integer values, and tone and voltage are stored as 1 or 0, which is what
        // dumpLnbConfigToJson writes.
        return new LnbSettings.LnbConfiguration(
                getJsonLnbType(json.optString("type")).getValue(),
                getJsonSatPos(json.optString("satpos")).getValue(),
                json.optInt("ub_index"),
                json.optInt("ub_frequency"),
                json.optInt("protocol", UserBand.Mode.UC1.getValue()),
                json.optInt("switchtype", LnbSettings.SwitchType.SWITCH_DISEQC_10.getValue()),
                json.optInt("diseqcpos"),
                getJsonCompatibilityLnbLof(json),
                json.optInt("tone") == 1,
                json.optInt("voltage") == 1,
                json.optInt("polarization_type", LnbSettings.PolarizationType.LINEAR.getValue()),
                json.optInt("static_voltage", LnbSettings.StaticVoltage.VOLTAGE_13V.getValue())
        );
    }

    /**
     * Parses a tp list lnb config json file
     * @param json - JSONObject
     * @return LnbConfiguration
     */
    private LnbSettings.LnbConfiguration parseLnbConfigFromJsonTpList(JSONObject json) {

        // Legacy layout: ub_index is one-based and shifted by getJsonUbIndex, protocol is a string
        // code, the switch type comes from the integer diseqc_proto, and tone and voltage are JSON
        // booleans.
        return new LnbSettings.LnbConfiguration(
                getJsonLnbType(json.optString("type")).getValue(),
                getJsonSatPos(json.optString("satpos")).getValue(),
                getJsonUbIndex(json.optInt("ub_index")),
                json.optInt("ub_frequency"),
                getJsonUbMode(json.optString("protocol")).getValue(),
                json.optInt("diseqc_proto", LnbSettings.SwitchType.SWITCH_DISEQC_10.getValue()),
                json.optInt("diseqcpos"),
                getJsonCompatibilityLnbLof(json),
                json.optBoolean("tone"),
                json.optBoolean("voltage"),
                json.optInt("polarization_type", LnbSettings.PolarizationType.LINEAR.getValue()),
                json.optInt("static_voltage", LnbSettings.StaticVoltage.VOLTAGE_13V.getValue())
        );
    }

    /**
     * Parses an external lnb config json file
     * @param json - JSONObject
     * @return LnbConfiguration
     */
    private LnbSettings.LnbConfiguration parseLnbConfigFromJsonExternal(JSONObject json) {

        // External layout: the switch type is the string in diseqc_proto, the DiSEqC position
        // comes from diseqc11_port, and polarization is the poltype string rather than an integer.
        return new LnbSettings.LnbConfiguration(
                getJsonLnbType(json.optString("type")).getValue(),
                getJsonSatPos(json.optString("satpos")).getValue(),
                getJsonUbIndex(json.optInt("ub_index")),
                json.optInt("ub_frequency"),
                getJsonUbMode(json.optString("protocol")).getValue(),
                getJsonSwitchType(json.optString("diseqc_proto")).getValue(),
                json.optInt("diseqc11_port"),
                getJsonCompatibilityLnbLof(json),
                json.optBoolean("tone"),
                json.optBoolean("voltage"),
                getJsonPolType(json.optString("poltype")).getValue(),
                json.optInt("static_voltage", LnbSettings.StaticVoltage.VOLTAGE_13V.getValue())
        );
    }

    /**
     * Dumps config to internal file structure json object
     * @return JSONObject
     * @throws JSONException -
     */
    public static JSONObject dumpLnbConfigToJson(LnbSettings.LnbConfiguration settingsProvider) throws JSONException {
        // Writes the same keys and encodings that parseLnbConfigFromJsonInternal reads, so output
        // from here is later probed as INTERNAL as long as it carries no diseqc_proto,
        // diseqc11_port or poltype key.
        JSONObject configJson = new JSONObject();

        configJson.put("type", settingsProvider.getLnbType().toString());
        configJson.put("satpos", settingsProvider.getSatPosition().toString());
        configJson.put("ub_index", settingsProvider.getUbIndex());
        configJson.put("ub_frequency", settingsProvider.getUbFreq());
        configJson.put("protocol", settingsProvider.getUbMode().getValue());
        configJson.put("switchtype", settingsProvider.getSwitchType().getValue());
        configJson.put("diseqcpos", settingsProvider.getDiseqcPosition());
        configJson.put("lo", dumpJsonLnbLof(settingsProvider.getLnbLof()));
        configJson.put("tone", settingsProvider.getTone() ? 1 : 0);
        configJson.put("voltage", settingsProvider.getVoltage() ? 1 : 0);
        configJson.put("polarization_type", settingsProvider.getPolarizationType().getValue());
        configJson.put("static_voltage", settingsProvider.getStaticVoltage().getValue());
        return configJson;
    }

    /**
     * Callers pass optString results, which are "" rather than null for a missing key. Both
     * "dynamic" and "unicable" map to the dynamic type, and any unknown string falls back to
     * universal.
     */
    public static LnbSettings.LnbType getJsonLnbType(String type) {
        if(type.equals("universal"))
            return LnbSettings.LnbType.LNB_TYPE_UNIVERSAL;
        else if(type.equals("dynamic") ||  type.equals("unicable"))
            return LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC;
        else if(type.equals("static"))
             return LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC;
        else if(type.equals("wideband_10400"))
            return LnbSettings.LnbType.LNB_TYPE_WIDEBAND_10400;
        else if(type.equals("wideband_10410"))
            return LnbSettings.LnbType.LNB_TYPE_WIDEBAND_10410;
        else if(type.equals("dynamic_dstv"))
            return LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV;
        else if(type.equals("dstv_universal"))
            return LnbSettings.LnbType.LNB_TYPE_DSTV_UNIVERSAL;

        else return LnbSettings.LnbType.LNB_TYPE_UNIVERSAL;

    }

    /**
     * Unknown or empty positions fall back to A.
     */
    public static LnbSettings.SatPosition getJsonSatPos(String satPos) {
        switch(satPos) {
            case "A": return LnbSettings.SatPosition.A;
            case "B": return LnbSettings.SatPosition.B;
            case "C": return LnbSettings.SatPosition.C;
            case "D": return LnbSettings.SatPosition.D;
            default:  return LnbSettings.SatPosition.A;
        }
    }

    /**
     * Codes "1" to "3" select a mode; anything else, including a missing key read as "", gives
     * UC2, whereas the internal layout defaults a missing protocol to UC1.
     */
    public static UserBand.Mode getJsonUbMode(String mode) {
        switch(mode) {
            case "1": return UserBand.Mode.UC1;
            case "2": return UserBand.Mode.UC2;
            case "3": return UserBand.Mode.SCRSKYQ;
            default:  return UserBand.Mode.UC2;
        }
    }

    /**
     * Unknown or empty values fall back to linear.
     */
    public static LnbSettings.PolarizationType getJsonPolType(String polType) {
        switch(polType) {
            case "linear":           return LnbSettings.PolarizationType.LINEAR;
            case "circular":         return LnbSettings.PolarizationType.CIRCULAR;
            case "circular_inverted": return LnbSettings.PolarizationType.REV_CIRCULAR;
            default:                  return LnbSettings.PolarizationType.LINEAR;
        }
    }

    /**
     * A missing or unrecognised value gives DiSEqC 1.0, the same default the other layouts use for
     * the switch type.
     */
    public static LnbSettings.SwitchType getJsonSwitchType(String switchType) {
        switch(switchType) {
            case "off": return LnbSettings.SwitchType.SWITCH_NONE;
            case "1.0": return LnbSettings.SwitchType.SWITCH_DISEQC_10;
            case "1.1": return LnbSettings.SwitchType.SWITCH_DISEQC_11;
            default:    return LnbSettings.SwitchType.SWITCH_DISEQC_10;
        }
    }

    /**
     * Takes care of switching correctly between the newer JSON LOF structure and the old one
     * @param json - JSONObject
     * @return LNBLOF json values
     */
    public LnbSettings.LnbLOF getJsonCompatibilityLnbLof(JSONObject json) {
        // -1 marks a missing flat key; the nested "lo" form is used only when both are absent, so
        // a single flat key still takes the flat branch with -1 in the missing slot.
        int lof1 = json.optInt("lof1", -1); //In case of DualLo then such values are available
        int lof2 = json.optInt("lof2", -1);
        if(lof1 == -1 && lof2 == -1) { //old flat LOF values missing, use the "lo" object
            try {
                // getJSONObject throws when "lo" is absent or not an object, and that case is
                // turned into the default LOF here.
                return getJsonLnbLof(json);
            } catch (JSONException e) {
                // need to pass default value here
                return LnbSettings.LnbLOF.getDefaultLOF();
            }
        } else { //old flat LOF values present
            LnbSettings.LnbLOF lof = LnbSettings.LnbLOF.getDefaultLOF();
            // Example: lof1 9750 and lof2 10600 return the default object untouched, with no mode
            // change.
            if(lof1 == 9750 && lof2 == 10600) { //default LOF pair, keep the default
                return lof;
            }
            // Example: type "dynamic" with lof1 9750 and lof2 10750 gives DUAL mode holding those
            // two values; a universal type takes the programmable branch instead.
            if(!getJsonLnbType(json.optString("type")).equals(LnbSettings.LnbType.LNB_TYPE_UNIVERSAL)) { //if yes then DualLO here
                lof.setMode(LnbSettings.LnbLOF.LofMode.DUAL);
                lof.getDualLof().setLof1(lof1);
                lof.getDualLof().setLof2(lof2);
            } else { //Universal type: programmable LOF for both polarizations
                lof.setMode(LnbSettings.LnbLOF.LofMode.PROGRAMMABLE);
                lof.getLo().getH().setLof1(lof1);
                lof.getLo().getH().setLof2(lof2);
                // The flat form carries no transition frequency, so both polarizations get 11700
                // and the same lof1/lof2 pair.
                lof.getLo().getH().setTransFreq(11700);
                lof.getLo().getV().setLof1(lof1);
                lof.getLo().getV().setLof2(lof2);
                lof.getLo().getV().setTransFreq(11700);
            }
            return lof;
        }
    }


    /**
     * Parses lnb config lnb lof
     * @param json - JSONObject
     * @return LNBLOF json values
     * @throws JSONException -
     */
    public LnbSettings.LnbLOF getJsonLnbLof(JSONObject json) throws JSONException {
        // Starts from the default LOF, so any "lo" type not matched below, or an empty type,
        // returns the default unchanged.
        LnbSettings.LnbLOF lnbLof = LnbSettings.LnbLOF.getDefaultLOF();

        // Throws JSONException when "lo" is missing; getJsonCompatibilityLnbLof relies on this to
        // fall back.
        JSONObject loObject = json.getJSONObject("lo");
        String type = loObject.optString("type");
        if(type.equals("singlelo")) {
            lnbLof.setMode(LnbSettings.LnbLOF.LofMode.SINGLE);
            lnbLof.setSingleLof(loObject.optInt("lof"));
        } else if(type.equals("duallo")) {
                lnbLof.setMode(LnbSettings.LnbLOF.LofMode.DUAL);
                lnbLof.getDualLof().setLof1(loObject.optInt("lof1"));
                lnbLof.getDualLof().setLof2(loObject.optInt("lof2"));
        } else if((type.equals("cass"))) {
            // CASS and THREE_LO change only the mode; no frequencies are read for them.
            lnbLof.setMode(LnbSettings.LnbLOF.LofMode.CASS);
        } else if(type.equals("otimizado")) {
            lnbLof.setMode(LnbSettings.LnbLOF.LofMode.THREE_LO);
        } else if(type.equals("custom")) {
            lnbLof.setMode(LnbSettings.LnbLOF.LofMode.PROGRAMMABLE);
            // For "custom", both "vertical" and "horizontal" sub-objects are required, and a
            // missing one throws; inside them a missing lof1, lof2 or lot reads as 0.
            JSONObject vertObject = loObject.getJSONObject("vertical");
            lnbLof.getLo().getV().setLof1(vertObject.optInt("lof1"));
            lnbLof.getLo().getV().setLof2(vertObject.optInt("lof2"));
            lnbLof.getLo().getV().setTransFreq(vertObject.optInt("lot"));

            JSONObject horObject = loObject.getJSONObject("horizontal");
            lnbLof.getLo().getH().setLof1(horObject.optInt("lof1"));
            lnbLof.getLo().getH().setLof2(horObject.optInt("lof2"));
            lnbLof.getLo().getH().setTransFreq(horObject.optInt("lot"));
        }
        return lnbLof;
    }

    private static JSONObject dumpJsonLnbLof(LnbSettings.LnbLOF lof) throws JSONException {
        JSONObject loject = new JSONObject();
        // Writes only the fields each mode uses; the key names match those read by getJsonLnbLof,
        // with "lot" as the transition frequency.
        switch(lof.getMode()) {
            case SINGLE:
                loject.put("type", "singlelo");
                loject.put("lof", lof.getSingleLof());
                break;
            case DUAL:
                loject.put("type", "duallo");
                loject.put("lof1", lof.getDualLof().getLof1());
                loject.put("lof2", lof.getDualLof().getLof2());
                loject.put("lot", lof.getDualLof().getTransFreq());
                break;
            case THREE_LO:
                loject.put("type", "otimizado");
                break;
            case CASS:
                loject.put("type", "cass");
                break;
            case UNIVERSAL:
                loject.put("type", "universal");
                break;
            case PROGRAMMABLE:
                loject.put("type", "custom");

                JSONObject vObject = new JSONObject();
                vObject.put("lof1", lof.getLo().getV().getLof1());
                vObject.put("lof2", lof.getLo().getV().getLof2());
                vObject.put("lot", lof.getLo().getV().getTransFreq());

                loject.put("vertical", vObject);

                JSONObject hObject = new JSONObject();
                hObject.put("lof1", lof.getLo().getH().getLof1());
                hObject.put("lof2", lof.getLo().getH().getLof2());
                hObject.put("lot", lof.getLo().getH().getTransFreq());

                loject.put("horizontal", hObject);
                break;
        }
        return loject;
    }

    /**
     * Converts a one-based index to zero-based and clamps at 0: 3 gives 2, 1 gives 0, and 0 or a
     * negative value also gives 0.
     */
    public static int getJsonUbIndex(int ubIndex) { return ubIndex > 0 ? ubIndex - 1 : 0;}
}
