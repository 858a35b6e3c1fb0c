/*
 * Checks the LnbSettings.LnbLOF conversions between satellite and intermediate frequencies in MHz,
 * for the default universal LNB and for single-oscillator mode, and how LnbSettings and
 * TpParameters classify the frequency band.
 */
package tv.lanvalix.unicableclient.installation.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.installation.TpParameters;

import static org.junit.Assert.assertEquals;

/** The LNB frequency maths the app asks odu-lib for (its stand-in here). */
@RunWith(RobolectricTestRunner.class)
public class LnbLofTest {
    private static final StaticTp.Transponder.Polarization V = StaticTp.Transponder.Polarization.VERTICAL;

    @Test
    public void universalLnbMapsEachBandThroughItsOscillator() {
        LnbSettings.LnbLOF universal = LnbSettings.LnbLOF.getDefaultLOF();
        // 11494 lies below the 11700 switch point, so the 9750 oscillator applies: 11494 − 9750 =
        // 1744. 12188 lies above it, so 12188 − 10600 = 1588.
        assertEquals(1744, universal.getInterFreq(11494, V));
        assertEquals(1588, universal.getInterFreq(12188, V));
        // The boolean selects the high oscillator: 9750 + 1744 = 11494, and 10600 + 1744 = 12344.
        assertEquals(11494, universal.getSatFreq(1744, false));
        assertEquals(12344, universal.getSatFreq(1744, true));
        // 9750 + 2100 = 11850 lies in the high band; 10600 + 1000 = 11600 in the low one
        assertEquals(-1, universal.getSatFreq(2100, false));
        assertEquals(-1, universal.getSatFreq(1000, true));
        // outside the IF range of 950..2150 MHz
        assertEquals(-1, universal.getSatFreq(900, false));
        assertEquals("9750/10600/11700", universal.toString());
    }

    @Test
    public void cBandLnbInvertsTheSpectrum() {
        LnbSettings.LnbLOF cBand = LnbSettings.LnbLOF.getDefaultLOF();
        cBand.setMode(LnbSettings.LnbLOF.LofMode.SINGLE);
        // With the spectrum inverted, the IF is the oscillator minus the signal, so mapping 3800
        // to 1350 puts the oscillator at 5150 MHz; getSatFreq inverts the same subtraction.
        assertEquals(1350, cBand.getInterFreq(3800, V));
        assertEquals(3800, cBand.getSatFreq(1350, false));
        LnbSettings.LnbConfiguration config = new LnbSettings.LnbConfiguration();
        config.setLnbLof(cBand);
        // LnbSettings takes its band from the configured LOF: single mode gives C band, and the
        // default settings give Ku. TpParameters also classifies a 3800 MHz transponder as C band.
        assertEquals(TpParameters.FrequencyBand.FREQUENCY_BAND_C, new LnbSettings(config).getFrequencyBand());
        assertEquals(TpParameters.FrequencyBand.FREQUENCY_BAND_KU, new LnbSettings().getFrequencyBand());
        assertEquals(TpParameters.FrequencyBand.FREQUENCY_BAND_C, new TpParameters(3800, 27500, V, TpParameters.DvbSystem.DVB_S).getFrequencyBand());
    }
}
