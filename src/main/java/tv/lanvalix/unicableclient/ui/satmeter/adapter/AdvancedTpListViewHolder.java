/*
 * Holds the views of the detailed row: satellite, LNB and transponder text, a lock-status square,
 * and two signal bars with their labels. All are looked up once at construction and filled by the
 * adapter on bind.
 */
package tv.lanvalix.unicableclient.ui.satmeter.adapter;

import android.view.View;
import android.widget.TextView;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.installation.view.SignalBar;

public class AdvancedTpListViewHolder extends AdvancedTpListCommonViewHolder {
    View mLockSquare;
    TextView satNameText;
    TextView lnbCfgText;
    TextView tpDescText;
    SignalBar sigStrengthBar;
    SignalBar sigQualityBar;
    TextView sigStrengthText;
    TextView sigQualityText;

    public AdvancedTpListViewHolder(View itemView) {
        super(itemView);
        mLockSquare = itemView.findViewById(R.id.adv_item_lock_status);
        satNameText = itemView.findViewById(R.id.adv_item_sat);
        lnbCfgText = itemView.findViewById(R.id.adv_item_lnb);
        tpDescText = itemView.findViewById( R.id.adv_item_tp );
        sigStrengthBar = itemView.findViewById(R.id.adv_item_signal_strength);
        sigQualityBar = itemView.findViewById(R.id.adv_item_signal_quality);
        // The strength bar gets type 0 and the quality bar type 1. The adapter gives both bars the
        // same wrapper and configuration, so this type is the only per-bar difference they
        // receive.
        sigStrengthBar.setType(0);
        sigQualityBar.setType(1);
        sigStrengthText = itemView.findViewById(R.id.adv_item_strength_lab);
        sigQualityText = itemView.findViewById(R.id.adv_item_quality_lab);
    }
}
