/*
 * Contract for storing a selected list position and returning the selected transponder list.
 */
package tv.lanvalix.unicableclient.installation;

import java.util.List;

import tv.lanvalix.unicableclient.tp.TpList;

public interface IAMSatMeterConfig {

    void setSelectedListPos(int index);

    int getSelectedListPos();

    List<TpList.Transponder> getSelectedAdvTpList();
}
