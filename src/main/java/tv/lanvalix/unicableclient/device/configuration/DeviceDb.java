/*
 * Snapshots a device configuration and its user bands, built through their copy constructors, so
 * later values can be compared against them. A dummy snapshot never reports a change.
 */
package tv.lanvalix.unicableclient.device.configuration;

import java.util.Arrays;

public class DeviceDb {
    public static DeviceDb getDummy() {
        return new DeviceDb();
    }

    public static DeviceDb getDeviceDb(UserBand[] userBands, UserBandConfiguration ubConfiguration) {
        UserBandConfiguration newConfig = new UserBandConfiguration(ubConfiguration);
        UserBand[] newUbList = new UserBand[userBands.length];
        for (int i = 0; i < userBands.length; i++) {
            newUbList[i] = new UserBand(userBands[i]);
        }

        return new DeviceDb(newUbList, newConfig);
    }

    private DeviceDb() {
        configuration = null;
        userBands = null;
        dummy = true;
    }

    private DeviceDb(UserBand[] ubList, UserBandConfiguration configuration) {
        userBands = ubList;
        this.configuration = configuration;
        dummy = false;
    }

    public final UserBandConfiguration configuration;
    public final UserBand[] userBands;
    final boolean dummy;

    /**
     * Returns false for a dummy snapshot or a null configuration. Otherwise it returns true when
     * the configuration differs or the band arrays differ element by element, in order.
     */
    public boolean isModified(UserBandConfiguration configuration, UserBand[] ubList) {
        if (dummy) return false;
        if (this.configuration == null) return false;
        return !(this.configuration.equals(configuration) && Arrays.equals(userBands, ubList));
    }
}
