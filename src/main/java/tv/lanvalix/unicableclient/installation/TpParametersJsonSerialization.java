/*
 * Builds a TpParameters from a transponder JSON object that may use any of three key layouts.
 * parseTpParameters rejects a null object, then probe picks the layout from which keys are present
 * and stores it in the shared format field. That field then decides which key names are read and
 * how the system string is mapped, so probe must run before parseTpParamsFromJson and
 * getJsonDvbSystem.
 */
package tv.lanvalix.unicableclient.installation;

import java.io.IOException;

import org.json.JSONObject;

import tv.lanvalix.unicableclient.device.configuration.StaticTp;

public class TpParametersJsonSerialization {
	private static final String TAG = "TpParametersJsonSerialization";
	JSONObject json;
	/**
	 * Set only by probe, and recomputed on every parse, so a JSON object swapped in through
	 * setJson is probed afresh.
	 */
	FormatTypes format;
	
	public TpParametersJsonSerialization(JSONObject json) {
		this.json = json;
	}
	
	public void setJson(JSONObject jsonObject) {
		this.json = jsonObject;
	}

	/**
	 * Parse TpParameters from Json structure.
	 * 
	 * Accept both old and new formats
	 * 
	 * 
	 * @return TpParameters object
	 * @throws IOException Occurs when json is null
	 */
	public TpParameters parseTpParameters() throws IOException {		
		if (json==null) {
			throw new IOException("Cannot parse JSON file");
		}	
		
		probe();
		
		return parseTpParamsFromJson(json);		
	}

	enum FormatTypes {
		LEGACY, TP_LIST, REPORT 
	}

	private void probe() {
		format  = FormatTypes.TP_LIST;

		// A non-empty "msys" wins over "Freq", so an object holding both counts as LEGACY; an
		// empty value counts as absent.
		if (!json.optString("msys").isEmpty()) {
			format = FormatTypes.LEGACY;
		}
		else if (!json.optString("Freq").isEmpty()) {
			format = FormatTypes.REPORT;
		}
	}

	private TpParameters parseTpParamsFromJson(JSONObject jsonObject) {
		TpParameters.DvbSystem system;
		
		switch(format) {
		case TP_LIST:
			system = getJsonDvbSystem(jsonObject.optString("standard"));
			break;
		case REPORT:
			system = getJsonDvbSystem(jsonObject.optString("SysType"));
			break;
		default: // LEGACY
			system = getJsonDvbSystem(jsonObject.optString("msys"));
		}
			
		// Only REPORT uses capitalized keys; a missing or non-numeric frequency or symbol rate
		// becomes 0 through optInt.
		TpParameters tpParameters = new TpParameters(
				jsonObject.optInt(format.equals(FormatTypes.REPORT)?"Freq":"freq"),
				jsonObject.optInt(format.equals(FormatTypes.REPORT)?"SR":"sr"),
				getJsonPolarization(jsonObject.optString(format.equals(FormatTypes.REPORT)?"Pol":"pol")),
				system,
				jsonObject.optString(format.equals(FormatTypes.REPORT)?"Name":"name")
				);
		
		
		return tpParameters;
	}

	private static StaticTp.Transponder.Polarization getJsonPolarization(String polarization) {
		if (polarization.equalsIgnoreCase("H")) {
			return StaticTp.Transponder.Polarization.HORIZONTAL;
		} else if (polarization.equalsIgnoreCase("V")) {
			return StaticTp.Transponder.Polarization.VERTICAL;
		}
		// Any other value, including an empty string, falls back to horizontal.
		return StaticTp.Transponder.Polarization.HORIZONTAL;
	}

	private TpParameters.DvbSystem getJsonDvbSystem(String standard) {
		// Matching is case-sensitive, and any unrecognized or empty string falls back to DVB_S in
		// both branches.
		if (format.equals(FormatTypes.TP_LIST)) {
			if (standard.equals("dvb-s")) {
				return TpParameters.DvbSystem.DVB_S;
			} else if (standard.equals("dvb-s2")) {
				return TpParameters.DvbSystem.DVB_S2;
			} else {
				return TpParameters.DvbSystem.DVB_S;
			}
		} else { // LEGACY or REPORT
			if (standard.equals("S1")) {
				return TpParameters.DvbSystem.DVB_S;
			} else if (standard.equals("S2")) {
				return TpParameters.DvbSystem.DVB_S2;
			} else {
				return TpParameters.DvbSystem.DVB_S;
			}
		}
	}

}
