/*
 * Adapts TpListTpWrapper for transposed rows, passing 0 as its second constructor argument.
 */
package tv.lanvalix.unicableclient.ui.installation.transposing.adapter;

import tv.lanvalix.unicableclient.ui.installation.adapter.TpListTpWrapper;

public class TransposedTpListWrapper extends TpListTpWrapper {

    public TransposedTpListWrapper(int id) {
        super(id, 0);
    }
}
