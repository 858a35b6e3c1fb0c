package tv.lanvalix.unicableclient.ui.odu.ltl;

/**
 * The series a long-term log entry belongs to; Line stores it as each entry's data and the marker
 * view picks its text and colour by it.
 */
public enum LineType {
    TEMPERATURE(0),
    TEMPERATURE_MAX(1),
    TEMPERATURE_MIN(2),
    USER_BANDS(3),
    USER_BANDS_MAX(4),
    USER_BANDS_MIN(5),
    REBOOTS(6);

    private final int value;

    LineType(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
