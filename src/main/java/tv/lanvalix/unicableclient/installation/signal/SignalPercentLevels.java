/*
 * Holds the measurement values treated as 0 % and 100 % for a signal reading, stored as a
 * two-number "a;b" preference string. Encoding and decoding work the same way as in
 * SignalLevelThreshold, and defaults are given per strength or quality id.
 */
package tv.lanvalix.unicableclient.installation.signal;

import java.util.Locale;

public class SignalPercentLevels {

    public static final int SIGNAL_LEVEL_STRENGTH = 0;
    public static final int SIGNAL_LEVEL_QUALITY = 1;

    /**
     * Reading values treated as 0 % and 100 %; the strength defaults are 28.75 and 83.75.
     */
    public final float zeroPercentLevel;
    public final float hundredPercentLevel;

    SignalPercentLevels() {
        this(0.0f, 0.0f);
    }

    public SignalPercentLevels(float zeroPercentLevel, float hundredPercentLevel) {
        this.zeroPercentLevel = zeroPercentLevel;
        this.hundredPercentLevel = hundredPercentLevel;
    }

    /**
     * Locale.US keeps '.' as the separator so fromPref can parse the output; values are rounded to
     * two decimals.
     */
    public String toPref() {
        return String.format(Locale.US, "%.2f;%.2f", zeroPercentLevel, hundredPercentLevel);
    }

    /**
     * Falls back to 0/0 on null input, a wrong part count or a NumberFormatException; for example,
     * "5" has one part and "a;b" fails to parse.
     */
    public static SignalPercentLevels fromPref(String string) {
        if (string != null) {
            String[] _unpacked = string.split(";");
            if (_unpacked.length == 2) {
                try {
                    Float[] unpacked = {Float.parseFloat(_unpacked[0]),
                                        Float.parseFloat(_unpacked[1])};
                    return new SignalPercentLevels(unpacked[0], unpacked[1]);
                } catch (NumberFormatException ignored) { }
            }
        }

        return new SignalPercentLevels();
    }

    /**
     * Ids match SIGNAL_LEVEL_STRENGTH and SIGNAL_LEVEL_QUALITY; any other id yields "0.00;0.00".
     */
    public static String getDefaultValueForId(int id) {
        switch (id) {
            case SIGNAL_LEVEL_STRENGTH:
                return "28.75;83.75";
            case SIGNAL_LEVEL_QUALITY:
                return "0.00;5.00";
        }

        return "0.00;0.00";
    }
}
