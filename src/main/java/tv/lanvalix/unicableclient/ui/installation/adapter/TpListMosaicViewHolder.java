/*
 * Colours one mosaic cell from a transponder's signal readings. The upper half reflects strength,
 * and the lower half reflects the quality measure chosen in the signal configuration. Each half is
 * graded against a very-low and a low threshold. Cells with unknown lock status fall back to the
 * default cell colour and the theme's primary text colour.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.view.MosaicCell;

/**
 * A ViewHolder implementation for the TpListMosaicAdapter class.
 */
public class TpListMosaicViewHolder extends TpListCommonViewHolder {

    MosaicCell background;
    TextView tpNumText;
    int defaultTextColor;

    public TpListMosaicViewHolder(View itemView) {
        super(itemView);

        tpNumText = itemView.findViewById(R.id.adv_item_tp_num);
        background = itemView.findViewById(R.id.adv_item_background);

        // Hands the loading icon to the common holder, which sets up the hide task that the
        // animation state needs.
        init(itemView.findViewById(R.id.adv_item_loading_icon));

        // Resolves textColorPrimary through the item's context, falling back to white; this colour
        // is used for cells without readings.
        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[]{android.R.attr.textColorPrimary};
        TypedArray array = itemView.getContext().obtainStyledAttributes(typedValue.data, attribute);
        defaultTextColor = array.getColor(0, Color.WHITE);
        array.recycle();
    }

    /**
     * MER and SNR pick their own values; any other source uses lkmDb.
     */
    private float getColorQualityValue(SignalConfiguration.SignalQualitySource source, TpListTpWrapper data) {
        float value;
        switch (source) {
            case MER:
                value = data.getSignalQuality().merDb;
                break;
            case SNR:
                value = data.getSignalQuality().snrDb;
                break;
            default:
                value = data.getSignalQuality().lkmDb;
        }

        return value;
    }

    void setLockSquareColor(TpListTpWrapper wrapper, SignalConfiguration config, ResourceHelper resHelper) {
        float qualityColorValue = getColorQualityValue(config.getQualityColorSource(), wrapper);

        // Locked and unlocked cells are both graded, and the bounds are inclusive: with thresholds
        // of 40 and 50, a strength of 40 is red, 45 is amber and 51 is light green.
        switch (wrapper.getLockStatus()) {
            case LOCKED:
            case UNLOCKED:
                if (wrapper.getSignalStrength().strengthDbuv <= config.getStrengthThreshold().veryLowThres) {
                    background.getUpperCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableRed));
                } else if (wrapper.getSignalStrength().strengthDbuv <= config.getStrengthThreshold().lowThres) {
                    background.getUpperCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableAmber));
                } else {
                    background.getUpperCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableLightGreen));
                }

                if (qualityColorValue <= config.getQualityThreshold().veryLowThres) {
                    background.getLowerCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableRed));
                } else if (qualityColorValue <= config.getQualityThreshold().lowThres) {
                    background.getLowerCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableAmber));
                } else {
                    background.getLowerCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableLightGreen));
                }
                // Graded cells use a fixed resource text colour instead of the theme colour.
                tpNumText.setTextColor(resHelper.getColorForResource(R.color.primary_text_legacy_material_light));
                break;
            case UNKNOWN:
            default:
                // Unknown status resets both halves, so a reused cell does not keep colours from
                // an earlier row.
                background.getUpperCell().setColor(MosaicCell.DEFAULT_COLOR);
                background.getLowerCell().setColor(MosaicCell.DEFAULT_COLOR);
                tpNumText.setTextColor(defaultTextColor);
                break;
        }
    }
}
