/*
 * Converts ConnectivityOn values to and from radio-button ids for two-way data binding.
 * @InverseMethod pairs the two methods so one maps model to view and the other maps back.
 */
package tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel;

import androidx.databinding.InverseMethod;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;

public class McReportConverters
{

    public static int connectivityToButtonId(MultichoiceReport.ConnectivityOn value) {
        int res = 0;
        // Null and UNDEFINED both give 0, which has no matching button id.
        if (value != null) {
            switch (value) {
                case YES:
                    res = R.id.rb_option_yes;
                    break;
                case NO:
                    res = R.id.rb_option_no;
                    break;
            }
        }
        return res;
    }

    @InverseMethod("connectivityToButtonId")
    public static MultichoiceReport.ConnectivityOn buttonIdToConnectivity(int value) {
        MultichoiceReport.ConnectivityOn res;
        switch (value) {
            case R.id.rb_option_yes:
                res = MultichoiceReport.ConnectivityOn.YES;
                break;
            case R.id.rb_option_no:
                res = MultichoiceReport.ConnectivityOn.NO;
                break;
            // The default label falls through into case 0, so 0 or any unknown id gives UNDEFINED;
            // YES goes to rb_option_yes and back to YES.
            default:
            case 0:
                res = MultichoiceReport.ConnectivityOn.UNDEFINED;
                break;
        }
        return res;
    }

}
