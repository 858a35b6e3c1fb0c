/*
 * Button functions with their codes; UNSET is 0xFF, distinct from the 0x00 and 0x01 functions.
 */
package tv.lanvalix.unicableclient.programmer;

public enum ButtonFunction {
    UNSET(0xFF),
    ON_THE_GO(0x00),
    SCAN_SWITCH(0x01);

    private final int value;

    ButtonFunction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
