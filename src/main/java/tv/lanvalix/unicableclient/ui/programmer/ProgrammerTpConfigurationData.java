/*
 * Holds one transponder entry as its parameters plus LNB settings, with a copy constructor and
 * value equality that the list fragment uses to detect unsaved edits.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class ProgrammerTpConfigurationData {

    private TpParameters tpParams;
    private LnbSettings lnbSettings;

    public TpParameters getParams() {
        return tpParams;
    }

    public void setParams(TpParameters params) {
        this.tpParams = params;
    }

    public LnbSettings getSettings() {
        return lnbSettings;
    }

    public void setLnbSettings(LnbSettings lnbSettings) {
        this.lnbSettings = lnbSettings;
    }

    /**
     * Wraps the raw LNB configuration in a new LnbSettings object.
     */
    public ProgrammerTpConfigurationData(TpParameters params, LnbSettings.LnbConfiguration lnbConfig) {
        this.tpParams = params;
        this.lnbSettings = new LnbSettings(lnbConfig);
    }

    /**
     * Builds new TpParameters and LnbSettings objects, so replacing either part on the source does
     * not affect this copy.
     */
    public ProgrammerTpConfigurationData(ProgrammerTpConfigurationData source) {
        this.tpParams = new TpParameters(source.tpParams);
        this.lnbSettings = new LnbSettings(source.lnbSettings);
    }

    /**
     * Two entries are equal when their parameters are equal and their LNB configurations are
     * equal; the LnbSettings objects themselves are not compared.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        boolean result = false;

        if (obj == this) {
            result = true;
        } else if (!(obj instanceof ProgrammerTpConfigurationData)) {
            result = false;
        } else {
            ProgrammerTpConfigurationData rhs = (ProgrammerTpConfigurationData) obj;
            result = (tpParams.equals(rhs.tpParams)) && (lnbSettings.getLnbConfig().equals(rhs.getSettings().getLnbConfig()));
        }

        return result;
    }

}
