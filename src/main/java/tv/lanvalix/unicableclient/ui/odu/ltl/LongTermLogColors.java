/*
 * Shared color constants for the long-term log, stored as packed ARGB ints with alpha in the top
 * byte.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

public class LongTermLogColors {
    /**
     * The Max and Min variants keep this RGB value and change only the alpha byte.
     */
    public static final int mLineChannelizersColor = 0x7f8ceaff;
    public static int mLineChannelizersColorMax = 0x5f8ceaff;
    public static int mLineChannelizersColorMin = 0x2f8ceaff;

    public static int mLineRebootsColor = 0xafffff00;

    public static int mLineTemperatureColor = 0x7fff0000;
    public static int mLineTemperatureColorMax = 0x5fff0000;
    public static int mLineTemperatureColorMin = 0x2fff0000;

    public static int mBackgroundColor = 0xff262626;
    public static int mFillAlpha = 64;
    public static int mMarkerAlpha = 0xff000000;
}
