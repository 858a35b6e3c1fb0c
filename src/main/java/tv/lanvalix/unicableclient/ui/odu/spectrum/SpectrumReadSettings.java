/*
 * Holds the choices for one spectrum read and travels between activities by Java serialization.
 * Defaults are low band, vertical, no wideband, zero numeric values, satellite A and a DCSS
 * dynamic LNB.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import java.io.Serializable;

import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class SpectrumReadSettings  implements Serializable {
    public SpectrumConfiguration spectrumConfiguration;
    public int Satellite;
    public LnbSettings.LnbType lnbType;

    public static final class SATELLITE {
        public static final int A = 0;
        public static final int B = 1;
    };

    public SpectrumReadSettings() {
        spectrumConfiguration = new SpectrumConfiguration(SpectrumConfiguration.Band.LOW, SpectrumConfiguration.Polarization.VERTICAL, false, 0, 0.0, 0.0, 0.0);
        Satellite = SATELLITE.A;
        lnbType = LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC;
    }
}
