/*
 * Compact mosaic row whose cell has an upper and a lower colour half. Strength picks the upper
 * colour and quality the lower, each graded red, amber or light green against thresholds from
 * SignalConfiguration. Rows whose status is neither locked nor unlocked get the cell's default
 * colours. Their number text falls back to the theme's primary text colour, which is read once in
 * the constructor.
 */
package tv.lanvalix.unicableclient.ui.satmeter.adapter;

import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.view.MosaicCell;

public class AdvancedTpListMosaicViewHolder extends AdvancedTpListCommonViewHolder{
    MosaicCell background;
    int defaultTextColor;
    public AdvancedTpListMosaicViewHolder(View itemView) {
        super(itemView);
        background = itemView.findViewById(R.id.adv_item_background);
        TypedValue textStyleColor = new TypedValue();
        int[] attribute = new int[] { android.R.attr.textColorPrimary };
        // Reads textColorPrimary through the item view's context. The -1 default is returned if
        // the attribute cannot be resolved, and the array is recycled right after reading.
        TypedArray textStyleColorArray = itemView.getContext().obtainStyledAttributes(textStyleColor.data, attribute);
        defaultTextColor = textStyleColorArray.getColor(0, -1);
        textStyleColorArray.recycle();
    }

    /**
     * Selects which quality measurement drives the lower colour; LKM and any unlisted source both
     * use lkmDb.
     */
    private float getColorQualityValue (SignalConfiguration.SignalQualitySource qualitySource, AdvancedTpListWrapper tpData) {
        switch (qualitySource) {
            case SNR: {
                return tpData.getSignalQuality().snrDb;
            }
            case MER: {
                return tpData.getSignalQuality().merDb;
            }
            case LKM:
            default: {
                return tpData.getSignalQuality().lkmDb;
            }
        }
    }

    void setLockSquareColor(AdvancedTpListWrapper tpData, SignalConfiguration sigThresholdData, ResourceHelper resHelper){
        // The value comes from the configuration's quality colour source, which is separate from
        // the quality source the default layout uses for its label.
        float qualityColorValue = getColorQualityValue(sigThresholdData.getQualityColorSource(), tpData);
        switch (tpData.getLockStatus()) {
            case LOCKED:
            case UNLOCKED: {
                // Thresholds are inclusive upper bounds. With veryLowThres 30 and lowThres 40, a
                // strength of 30 is red, 35 is amber and 41 is light green.
                if (tpData.getSignalStrength().strengthDbuv <= sigThresholdData.getStrengthThreshold().veryLowThres)
                    background.getUpperCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableRed));
                else if (tpData.getSignalStrength().strengthDbuv <= sigThresholdData.getStrengthThreshold().lowThres)
                    background.getUpperCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableAmber));
                else
                    background.getUpperCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableLightGreen));

                // Quality is graded the same way against its own thresholds.
                if (qualityColorValue <= sigThresholdData.getQualityThreshold().veryLowThres)
                    background.getLowerCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableRed));
                else if (qualityColorValue <= sigThresholdData.getQualityThreshold().lowThres)
                    background.getLowerCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableAmber));
                else
                    background.getLowerCell().setColor(resHelper.getColorForResource(R.color.lanvalixUnicableLightGreen));
                // Coloured cells use a fixed colour resource for the number instead of the theme
                // colour.
                tpNumText.setTextColor(resHelper.getColorForResource(R.color.primary_text_legacy_material_light));
                break;
            }
            default: {
                // Any other lock status restores the defaults, so a recycled holder keeps no
                // colours or text colour from its previous row.
                background.getUpperCell().setColor(MosaicCell.DEFAULT_COLOR);
                background.getLowerCell().setColor(MosaicCell.DEFAULT_COLOR);
                tpNumText.setTextColor(defaultTextColor);
                break;
            }
        }
    }
}
