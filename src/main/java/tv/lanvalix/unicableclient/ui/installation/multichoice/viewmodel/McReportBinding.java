/*
 * Static helpers that tie MultichoiceReport enum values to views. Some set a view's visibility
 * from the report, LNB and job type. Others mark a field title as required or filled, with
 * validity decided by McReportViewModel checks. The select and get pairs move an enum value into a
 * BootstrapSelectionGroup's checked button and read it back. setBootstrapGroupListener reports
 * when the selection changes so the value can be read again with the matching get method.
 */
package tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.InverseBindingListener;

import com.beardedhen.androidbootstrap.BootstrapButton;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup;

public class McReportBinding
{
    /* Pass visibility to View for MUD data */
    public static void matchMud(View view, MultichoiceReport.ReportType type) {
        // The constant is the receiver of equals, so a null type hides the view instead of
        // throwing.
        view.setVisibility(MultichoiceReport.ReportType.MUD.equals(type) ? View.VISIBLE : View.GONE);
    }

    /* Pass visibility to button for MUD data */
    public static void matchMud(BootstrapButton view, MultichoiceReport.ReportType type) {
        // The cast selects the View overload; without it the call would resolve to this method
        // again.
        matchMud((View)view, type);
    }

    /* Pass visibility to View for SUD data */
    public static void matchSud(View view, MultichoiceReport.ReportType type) { view.setVisibility(MultichoiceReport.ReportType.SUD.equals(type) ? View.VISIBLE : View.GONE);
    }

    /* Pass visibility to View for Fibre LNB data */
    public static void matchFibreLnb(View view, MultichoiceReport.LnbType type) { view.setVisibility(MultichoiceReport.LnbType.FIBRE_LNB.equals(type) ? View.VISIBLE : View.GONE);
    }

    /* Pass visibility to View for Other LNB data */
    public static void matchOtherLnb(View view, MultichoiceReport.LnbType type) { view.setVisibility(MultichoiceReport.LnbType.OTHER_LNB.equals(type) ? View.VISIBLE : View.GONE);
    }

    /* Visible for the CPE fibre job type with a fibre LNB */
    public static void matchCpeFibreJobType(View view, MultichoiceReport.JobType jobType, MultichoiceReport.LnbType lnbType) {
        // Both conditions must hold: CPE_FIBRE_QA with FIBRE_LNB shows the view, while
        // CPE_FIBRE_QA with OTHER_LNB hides it.
        view.setVisibility((MultichoiceReport.JobType.CPE_FIBRE_QA.equals(jobType) && MultichoiceReport.LnbType.FIBRE_LNB.equals(lnbType)) ? View.VISIBLE : View.GONE);
    }

    /* Visible for job types other than CPE fibre with a fibre LNB */
    public static void matchOtherJobType(View view, MultichoiceReport.JobType jobType, MultichoiceReport.LnbType lnbType) {
        // Still needs a fibre LNB; a null or any non-CPE job type with FIBRE_LNB shows the view,
        // so exactly one of this view and the CPE-fibre view is visible whenever the LNB is fibre.
        view.setVisibility((!MultichoiceReport.JobType.CPE_FIBRE_QA.equals(jobType) && MultichoiceReport.LnbType.FIBRE_LNB.equals(lnbType)) ? View.VISIBLE : View.GONE);
    }

    /**
     * The inversed flag picks the inverse primary text colour, for titles drawn on a dark or
     * reversed background.
     */
    public static void validateField(final TextView view, final CharSequence fieldName, final boolean is_valid, final boolean inversed)
    {
        final Context ctx = view.getContext();
        if (false == is_valid)
        {
            // An invalid field gets an asterisk after its name and the red colour.
            view.setText(String.format("%s*", fieldName));
            view.setTextColor(ContextCompat.getColor(ctx, R.color.lanvalixUnicableRed));
        }
        else {
            // A new TypedValue has resourceId 0, so that zero is the style passed below and the
            // attribute is resolved through the context's styled attributes.
            TypedValue tv = new TypedValue();
            int resId[] = new int[1];
            resId[0] = inversed?android.R.attr.textColorPrimaryInverse:android.R.attr.textColorPrimary;
            TypedArray arr = ctx.obtainStyledAttributes(tv.resourceId, resId);

            view.setText(fieldName);
            // getColor falls back to -1, the ARGB value 0xFFFFFFFF (opaque white), when the
            // attribute gives no colour.
            view.setTextColor(arr.getColor(0, -1));
            // The TypedArray must be recycled after use, and only after the colour has been read
            // from it.
            arr.recycle();
        }
    }

    public static void validField(final TextView view,
                                  final CharSequence fieldName,
                                  final MultichoiceReport.FibreInstallationType type,
                                  final boolean inversed) {
        // Each validField overload maps one enum type to its McReportViewModel check, so data
        // binding can call validField with any of these types.
        validateField(view, fieldName, McReportViewModel.isFibreInstallationValid(type), inversed);
    }

    public static void validField(final TextView view,
                                  final CharSequence fieldName,
                                  final MultichoiceReport.FtuType type,
                                  final boolean inversed) {
        validateField(view, fieldName, McReportViewModel.isFtuTypeValid(type), inversed);
    }

    public static void validField(final TextView view,
                                  final CharSequence fieldName,
                                  final MultichoiceReport.QualityLevel type,
                                  final boolean inversed) {
        validateField(view, fieldName, McReportViewModel.isQualityLevelValid(type), inversed);
    }

    public static void validField(final TextView view,
                                  final CharSequence fieldName,
                                  final MultichoiceReport.ConnectivityOn type,
                                  final boolean inversed) {
        validateField(view, fieldName, McReportViewModel.isConnectivityValid(type), inversed);
    }

    /* Set Radio Button checked by value */
    public static void selectReportTypeButton(final BootstrapSelectionGroup view, final MultichoiceReport.ReportType value) {
        // Cleared only for a null or unmapped value, so that value leaves no button selected.
        if (value != null) {
            // A null value, or any value not listed in the switch, clears the group so that no
            // button is selected.
            int resId = 0;
            switch (value) {
                case MUD:
                    resId = R.id.option_mud;
                    break;
                case SUD:
                    resId = R.id.option_sud;
                    break;
                default:
                    view.uncheckAll();
                    return;
            }
            // setItemChecked is called only when the group does not already show this button, so
            // writing back the value the group just reported leaves it untouched.
            if (resId != view.getSelectedButtonId()) {
                view.setItemChecked(resId);
            }
        } else {
            view.uncheckAll();
        }
    }

    /* Get RadioButton ID as ReportType */
    public static MultichoiceReport.ReportType getReportTypeButtonId(BootstrapSelectionGroup view) {
        // Any id other than the SUD button, including no selection, reads as MUD.
        if(view.getSelectedButtonId() != R.id.option_sud)
        {
            return MultichoiceReport.ReportType.MUD;
        }
        return MultichoiceReport.ReportType.SUD;
    }

    /* Set Radio Button checked by value */
    public static void selectJobTypeButton(final BootstrapSelectionGroup view, final MultichoiceReport.JobType value) {
        if (value != null) {
            int resId = 0;
            switch (value) {
                case ACCREDITATION_QA:
                    resId = R.id.option_accreditation;
                    break;
                case VALIDATION_QA:
                    resId = R.id.option_validation_qa;
                    break;
                case SITE_INSPECTION_QA:
                    resId = R.id.option_site_inspection_qa;
                    break;
                case TECHNICAL_QA:
                    resId = R.id.option_technicial_call;
                    break;
                case CPE_FIBRE_QA:
                    resId = R.id.option_cpe_fibre;
                    break;
                default:
                    view.uncheckAll();
                    return;
            }
            if(resId != view.getSelectedButtonId()) {
                view.setItemChecked(resId);
            }
        } else {
            view.uncheckAll();
        }
    }

    /* Get RadioButton ID as JobType */
    public static MultichoiceReport.JobType getJobTypeButtonId(BootstrapSelectionGroup view) {
        MultichoiceReport.JobType res;
        switch (view.getSelectedButtonId()) {
            // The default label falls through into the accreditation case, so no selection or an
            // unknown id reads as ACCREDITATION_QA.
            default:
            case R.id.option_accreditation:
                res = MultichoiceReport.JobType.ACCREDITATION_QA;
                break;
            case R.id.option_validation_qa:
                res = MultichoiceReport.JobType.VALIDATION_QA;
                break;
            case R.id.option_site_inspection_qa:
                res = MultichoiceReport.JobType.SITE_INSPECTION_QA;
                break;
            case R.id.option_technicial_call:
                res = MultichoiceReport.JobType.TECHNICAL_QA;
                break;
            case R.id.option_cpe_fibre:
                res = MultichoiceReport.JobType.CPE_FIBRE_QA;
                break;
        }
        return res;
    }
    /* Set Radio Button checked by value */
    public static void selectLnbTypeButton(final BootstrapSelectionGroup view, final MultichoiceReport.LnbType value) {
        if (value != null) {
            int resId = 0;
            switch (value) {
                case FIBRE_LNB:
                    resId = R.id.option_fibre_lnb;
                    break;
                case OTHER_LNB:
                    resId = R.id.option_other_lnb;
                    break;
                default:
                    view.uncheckAll();
                    return;
            }

            if(resId != view.getSelectedButtonId()) {
                view.setItemChecked(resId);
            }
        } else {
            view.uncheckAll();
        }
    }

    /* Get RadioButton ID as LnbType */
    public static MultichoiceReport.LnbType getLnbTypeButtonId(BootstrapSelectionGroup view) {
        // Only the fibre button gives FIBRE_LNB; any other id, including no selection, gives
        // OTHER_LNB.
        if(view.getSelectedButtonId() == R.id.option_fibre_lnb)
        {
            return MultichoiceReport.LnbType.FIBRE_LNB;
        }
        return MultichoiceReport.LnbType.OTHER_LNB;
    }

    /* Set Radio Button checked by value */
    public static void selectQualityButton(final BootstrapSelectionGroup view, final MultichoiceReport.QualityLevel value) {
        if (value != null) {
            int resId = 0;
            switch (value) {
                case POOR:
                    resId = R.id.quality_poor;
                    break;
                case SATIFACTORY:
                    resId = R.id.quality_satisfactory;
                    break;
                case EXCELLENT:
                    resId = R.id.quality_excellent;
                    break;
                default:
                    view.uncheckAll();
                    return;
            }

            if(resId != view.getSelectedButtonId()) {
                view.setItemChecked(resId);
            }
        } else {
            view.uncheckAll();
        }
    }

    /* Get RadioButton ID as QualityLevel */
    public static MultichoiceReport.QualityLevel getQualityButtonId(BootstrapSelectionGroup view) {
        MultichoiceReport.QualityLevel res;
        switch (view.getSelectedButtonId()) {
            default:
                // With no known button checked the result is UNDEFINED, which the quality
                // validation check can then report as not valid.
                res = MultichoiceReport.QualityLevel.UNDEFINED;
                break;
            case R.id.quality_poor:
                res = MultichoiceReport.QualityLevel.POOR;
                break;
            case R.id.quality_satisfactory:
                res = MultichoiceReport.QualityLevel.SATIFACTORY;
                break;
            case R.id.quality_excellent:
                res = MultichoiceReport.QualityLevel.EXCELLENT;
                break;
        }
        return res;
    }

    /* Set Radio Button checked by value */
    public static void selectFibreInstTypeButton(final BootstrapSelectionGroup view, final MultichoiceReport.FibreInstallationType value) {
        if (value != null) {
            int resId = 0;
            switch (value) {
                case OVERLAY:
                    resId = R.id.option_overlay;
                    break;
                case DEDICATED:
                    resId = R.id.option_dedicated;
                    break;
                default:
                    view.uncheckAll();
                    return;
            }

            if(resId != view.getSelectedButtonId()) {
                view.setItemChecked(resId);
            }
        } else {
            view.uncheckAll();
        }
    }

    /* Get RadioButton ID as FibreInstallationType */
    public static MultichoiceReport.FibreInstallationType getFibreInstTypeButtonId(BootstrapSelectionGroup view) {
        MultichoiceReport.FibreInstallationType res;
        switch (view.getSelectedButtonId()) {
            case R.id.option_dedicated:
                res = MultichoiceReport.FibreInstallationType.DEDICATED;
                break;
            case R.id.option_overlay:
                res = MultichoiceReport.FibreInstallationType.OVERLAY;
                break;
            default:
                // No selection gives UNDEFINED instead of one of the two options.
                res = MultichoiceReport.FibreInstallationType.UNDEFINED;
                break;
        }
        return res;
    }

    /* Set Radio Button checked by value */
    public static void selectFtuTypeButton(final BootstrapSelectionGroup view, final MultichoiceReport.FtuType value) {
        if (value != null) {
            int resId = 0;
            switch (value) {
                case ZINWELL:
                    resId = R.id.option_zinwell;
                    break;
                case GI:
                    resId = R.id.option_gi;
                    break;
                case OTHER:
                    resId = R.id.option_other;
                    break;
                default:
                    view.uncheckAll();
                    return;
            }

            if(resId != view.getSelectedButtonId()) {
                view.setItemChecked(resId);
            }
        } else {
            view.uncheckAll();
        }
    }

    /* Get RadioButton ID as FtuType */
    public static MultichoiceReport.FtuType getFtuTypeButtonId(BootstrapSelectionGroup view) {
        MultichoiceReport.FtuType res;
        switch (view.getSelectedButtonId()) {
            case R.id.option_gi:
                res = MultichoiceReport.FtuType.GI;
                break;
            case R.id.option_zinwell:
                res = MultichoiceReport.FtuType.ZINWELL;
                break;
            case R.id.option_other:
                res = MultichoiceReport.FtuType.OTHER;
                break;
            default:
                // Any id other than the three FTU buttons, including no selection, gives
                // UNDEFINED.
                res = MultichoiceReport.FtuType.UNDEFINED;
                break;
        }
        return res;
    }

    /***********************************************************************************************
     *
     * Custom Attribute adapter for special bootstrap attributes not covered by Android frameworks
     *
     */
    public static void setBootstrapGroupListener(BootstrapSelectionGroup view, final InverseBindingListener listener) {
        // The selected buttonId is ignored; the listener only learns that the selection changed
        // and reads the new value through the matching get method.
        view.setCallback(buttonId -> {
            // A null listener is allowed, so the selection callback can be set before a listener
            // exists.
            if(listener != null)
            {
                listener.onChange();
            }
        });
    }

}
