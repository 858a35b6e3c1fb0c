/*
 * Pairs a TpList transponder with the signal and lock state inherited from TpListTpWrapper,
 * starting from its reset state.
 */
package tv.lanvalix.unicableclient.ui.satmeter.adapter;

import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListTpWrapper;

public class AdvancedTpListWrapper extends TpListTpWrapper{
    TpList.Transponder mTp;

    public TpList.Transponder getTp() {
        return mTp;
    }

    public AdvancedTpListWrapper(TpList.Transponder tp) {
        mTp = tp;
        super.reset();
    }
}
