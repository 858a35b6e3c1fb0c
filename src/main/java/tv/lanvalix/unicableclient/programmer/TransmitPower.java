/*
 * Transmit power settings with codes: 0x00 to 0x02 for the listed dBm levels, 0xFF unset, -1
 * unknown.
 */
package tv.lanvalix.unicableclient.programmer;

public enum TransmitPower {
    TrPwr_Unset(0xFF),
    TrPwr_Unknown(-1),
    TrPwr_3_dBm(0x00),
    TrPwr_0_dBm(0x01),
    TrPwr_min_3_dBm(0x02);

    private final int value;

    TransmitPower(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
