/*
 * Groups the inputs of one signal request: measured signal data, transponder parameters, LNB
 * configuration, satellite name and L-band frequency. They are set once in the constructor and
 * exposed only through getters. As a Serializable, it can only be serialized when those field
 * values are serializable too.
 */
package tv.lanvalix.unicableclient.installation;

import java.io.Serializable;

import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class SignalRequestData implements Serializable {
    private TransponderData tpSignal;
    private TpParameters tpParams;
    private LnbSettings.LnbConfiguration lnbConfig;
    private String satName;
    private int lBandFreq;

    public TransponderData getTpSignal() {
        return tpSignal;
    }

    public TpParameters getParams() {
        return tpParams;
    }

    public LnbSettings.LnbConfiguration getConfig() {
        return lnbConfig;
    }

    public String getSatName() {
        return satName;
    }

    public int getLBandFreq() {
        return lBandFreq;
    }

    public SignalRequestData (TransponderData signal, TpParameters params, LnbSettings.LnbConfiguration config,
                              String sat, int bFreq) {
        tpSignal = signal;
        tpParams = params;
        lnbConfig = config;
        satName = sat;
        lBandFreq = bFreq;
    }
}
