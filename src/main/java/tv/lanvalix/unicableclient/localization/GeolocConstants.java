/*
 * Intent extra keys, result bundle keys and result codes shared by the address lookup service and
 * its caller; the string keys are prefixed with the package name.
 */
package tv.lanvalix.unicableclient.localization;

public class GeolocConstants {
    public static final String PACKAGE_NAME = "tv.lanvalix.unicableclient.localization";

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    /**
     * resultCode values sent through the ResultReceiver.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
}
