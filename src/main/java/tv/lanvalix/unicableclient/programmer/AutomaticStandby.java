/*
 * Automatic standby choices, each with an int: -1 never, 0 immediate, 5 timeout.
 */
package tv.lanvalix.unicableclient.programmer;

public enum AutomaticStandby {
    NEVER(-1),
    IMMEDIATE(0),
    TIMEOUT_5_MIN(5);

    private final int value;

    AutomaticStandby(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
