/*
 * Shows each transponder in the result list as a row with its 1-based position, tuning parameters,
 * satellite name and a user-band description, and lets each row remove its own item. getView
 * reuses a recycled row or inflates the layout passed to the constructor. It fills the text views
 * and wires the row's remove button to drop that transponder from the adapter, then reports the
 * bound position to the optional callback.
 */
package tv.lanvalix.unicableclient.ui.satmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;

public class ResultTpListAdapter extends ArrayAdapter<TpList.Transponder> {
    /**
     * Called after the transponder has already been removed from the adapter, with the position
     * the row had when it was bound.
     */
    public interface IRemoveActionCallback {
        void onRemove(int position);
    }

    /**
     * Layout inflated for new rows; the same id is also passed to the superclass.
     */
    private int mLayoutResId;
    private IRemoveActionCallback mCallback;

    public ResultTpListAdapter(Context context, int resId, @NonNull List<TpList.Transponder> objects,
                               IRemoveActionCallback callback) {
        super(context, resId, objects);
        mLayoutResId = resId;
        mCallback = callback;
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final TpList.Transponder tp = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutResId, parent,false);
        }

        // If getItem returns null, the row is returned untouched, so a recycled view keeps its
        // previous content.
        if (tp != null) {
            // list position
            TextView posnTv = convertView.findViewById(R.id.result_tp_num);
            // Shown 1-based, so the first row displays "1".
            posnTv.setText(String.valueOf(position+1));

            // TP
            TextView tpTv = convertView.findViewById(R.id.result_tp);
            tpTv.setText(tp.getTpParams().toString());

            // SAT
            TextView qualityTv = convertView.findViewById(R.id.result_sat);
            qualityTv.setText(tp.getSat().getName());

            // UB description
            TextView ubDescTv = convertView.findViewById(R.id.result_ub_desc);
            String strData = "";

            // LnbType, LnbSettings
            LnbSettings lnbSettings = tp.getSat().getLnbSettings();

            // Format satellite descriptions depending on
            // received settings: LnbType, LnbSettings
            switch (lnbSettings.getLnbType()) {
                // The zero-based UB index is shown 1-based; for example, index 0 with frequency
                // 1210 gives "UB1" and "1210" on two lines.
                case LNB_TYPE_DCSS_STATIC:
                    strData = String.format("UB%d\n%d",
                            lnbSettings.getUbIndex()+1,
                            lnbSettings.getUbFreq());
                    break;

                // Like the static case, with the UB mode's toString after a dash, e.g. index 2
                // gives "UB3-<mode>" above the frequency.
                case LNB_TYPE_DCSS_DYNAMIC:
                    strData = String.format("UB%d-%s\n%d",
                            lnbSettings.getUbIndex()+1,
                            lnbSettings.getUbMode().toString(),
                            lnbSettings.getUbFreq());
                    break;

                // Any other LNB type has no user band to describe, so a dash is shown.
                default:
                    strData = "-";
                    break;
            }
            ubDescTv.setText(strData);

            ImageButton removeBtn = convertView.findViewById(R.id.result_tp_remove);
            // A new listener is set on every bind so it captures this row's current transponder
            // and position; remove(tp) drops the first equal item from the adapter, after which
            // the reported position points at what was the following item.
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove(tp);
                    if (mCallback != null) {
                        mCallback.onRemove(position);
                    }
                }
            });
        }

        return convertView;
    }
}
