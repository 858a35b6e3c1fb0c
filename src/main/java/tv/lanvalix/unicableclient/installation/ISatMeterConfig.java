/*
 * Contract for satellite meter configuration state: selected transponders, static user-band
 * transponders and selected static user bands, their signal values and bandwidths, plus resetting
 * and initializing the transponder list.
 */
package tv.lanvalix.unicableclient.installation;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.device.configuration.StaticTp;

public interface ISatMeterConfig {

    Integer[] getSelectedTps();

    StaticTp[] getStaticUbTps();

    ArrayList<TpParameters> getSelectedTpList();

    ArrayList<StaticConfigTranspose.TP> getTransposedTpList();

    Integer[] getSelectedStaticUbs();

    TransponderData[] getTpSignalValues();

    Integer[] getBwList();

    void setSelectedTps(Integer[] tps);

    void setStaticUbTps(StaticTp[] tbTps);

    void setSelectedStaticUbs(Integer[] tps);

    void resetTpsList();

    void initTpsList();
}
