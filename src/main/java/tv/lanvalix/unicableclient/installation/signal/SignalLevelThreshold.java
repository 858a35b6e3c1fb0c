/*
 * Holds a pair of float cut-offs, very low and low, for a signal measurement, and converts the
 * pair to and from an "a;b" preference string. fromPref decodes what toPref writes, and
 * getDefaultValueForId supplies default strings for strength and quality in the same format.
 */
package tv.lanvalix.unicableclient.installation.signal;

import java.util.Locale;

public class SignalLevelThreshold {

    public static final int SIGNAL_LEVEL_STRENGTH = 0;
    public static final int SIGNAL_LEVEL_QUALITY = 1;

    /**
     * Both cut-offs are 0 when the package-private default constructor is used.
     */
    public final float veryLowThres;
    public final float lowThres;

    SignalLevelThreshold() {
        this(0.0f, 0.0f);
    }

    public SignalLevelThreshold(float veryLowThres, float lowThres) {
        this.veryLowThres = veryLowThres;
        this.lowThres = lowThres;
    }

    /**
     * Locale.US forces a '.' decimal separator, which Float.parseFloat needs; for example, (42,
     * 50) gives "42.00;50.00" and reads back as 42.0 and 50.0. Values are rounded to two decimals
     * on save.
     */
    public String toPref() {
        return String.format(Locale.US, "%.2f;%.2f", veryLowThres, lowThres);
    }

    /**
     * Null input, a part count other than two, or an unparsable number yields 0/0; "1.25;" splits
     * into one part because trailing empty strings are dropped.
     */
    public static SignalLevelThreshold fromPref(String string) {
        if (string != null) {
            String[] _unpacked = string.split(";");
            if (_unpacked.length == 2) {
                try {
                    Float[] unpacked = {Float.parseFloat(_unpacked[0]),
                                        Float.parseFloat(_unpacked[1])};
                    return new SignalLevelThreshold(unpacked[0], unpacked[1]);
                } catch (NumberFormatException ignored) { }
            }
        }

        return new SignalLevelThreshold();
    }

    /**
     * Unknown ids return the 0/0 string.
     */
    public static String getDefaultValueForId(int id) {
        switch (id) {
            case SIGNAL_LEVEL_STRENGTH:
                return "42.00;50.00";
            case SIGNAL_LEVEL_QUALITY:
                return "1.25;2.00";
        }

        return "0.00;0.00";
    }
}
