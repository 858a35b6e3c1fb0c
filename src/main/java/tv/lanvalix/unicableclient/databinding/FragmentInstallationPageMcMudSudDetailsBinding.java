/*
 * Gives fragment code typed, final references to the views of the installation details page, plus
 * a slot for the view model that page binds to. Callers get an instance in one of two ways, both
 * routed through ViewDataBinding. The static inflate methods build the view tree from the
 * fragment_installation_page_mc_mud_sud_details layout. The bind methods wrap a tree already
 * inflated from that layout. The view fields are set once in the constructor, while mViewModel is
 * the one piece of state that changes. instFtuQuality is itself a binding with its own
 * QualityLevel variable, so that value is set apart from the view model.
 */
package tv.lanvalix.unicableclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup;

/**
 * Abstract because setViewModel has no body here, so every usable instance is of an extending
 * class; the public final view fields let callers read the views but never reassign them.
 */
public abstract class FragmentInstallationPageMcMudSudDetailsBinding extends ViewDataBinding {
    /**
     * Fields follow the character order of their ids, uppercase before lowercase, so
     * instSubSmartCardTitle comes before instSubscriberAddress and textView103 before textView63.
     * The constructor parameters use the same order, which is how each argument lines up with its
     * field.
     */
    @NonNull
    public final ExpandableRelativeLayout instAccredDetailsExpand;

    /**
     * Nothing in this class links this header to instAccredDetailsExpand, or
     * instComplexDetailsHeader and instSubHeader to their expandable layouts. Any expand or
     * collapse on a header tap has to be wired by the code holding the binding.
     */
    @NonNull
    public final LinearLayout instAccredHeader;

    /**
     * Typed as plain View, so only View methods such as setVisibility are available without a
     * cast. The same holds for instCoaxialQuality, instDecoderQuality, instHeadEndQuality and the
     * two dish quality fields, whereas instFtuQuality is a full nested binding.
     */
    @NonNull
    public final View instApartmentQuality;

    /**
     * Each Title TextView sits beside the input with the same stem, here instApartmentQuality, but
     * this class does not tie them together. Hiding an input therefore leaves its title visible
     * unless the caller changes both.
     */
    @NonNull
    public final TextView instApartmentQualityTitle;

    /**
     * Like every EditText field here, this is only a reference: this class never reads or writes
     * its text, so collecting entered values is left to the code that holds the binding.
     */
    @NonNull
    public final EditText instBillingAddress;

    @NonNull
    public final EditText instBodyName;

    @NonNull
    public final TextView instBodyNameTitle;

    @NonNull
    public final EditText instCellNr;

    @NonNull
    public final TextView instCellNrTitle;

    @NonNull
    public final View instCoaxialQuality;

    @NonNull
    public final TextView instCoaxialQualityTitle;

    @NonNull
    public final LinearLayout instCommentsNetwork;

    @NonNull
    public final ExpandableRelativeLayout instComplexDetailsExpand;

    @NonNull
    public final LinearLayout instComplexDetailsHeader;

    @NonNull
    public final EditText instComplexName;

    @NonNull
    public final TextView instComplexNameTitle;

    @NonNull
    public final EditText instComplyToStandards;

    @NonNull
    public final TextView instComplyToStandardsTitle;

    /**
     * RadioGroup.getCheckedRadioButtonId returns -1 while no child is checked, so reading this
     * group before a choice is made gives -1 rather than a view id. The same holds for
     * instCwdmInstalled, instDecoderConnect and instInternetConnect. This class does not record
     * which rbOption buttons sit in which group.
     */
    @NonNull
    public final RadioGroup instConnectivity;

    @NonNull
    public final EditText instContactNr;

    @NonNull
    public final LinearLayout instCpeFibreInfo;

    @NonNull
    public final RadioGroup instCwdmInstalled;

    @NonNull
    public final RadioGroup instDecoderConnect;

    @NonNull
    public final View instDecoderQuality;

    @NonNull
    public final TextView instDecoderQualityTitle;

    /**
     * One of the BootstrapSelectionGroup fields, along with instFtuType, instType, optionsJobType,
     * optionsLnbType, optionsReportType and sysType. Each is held as its concrete type, so that
     * type's own methods can be called without a cast.
     */
    @NonNull
    public final BootstrapSelectionGroup instFibreInst;

    @NonNull
    public final EditText instFibreReading;

    @NonNull
    public final EditText instFreshdeskRfsNr;

    /**
     * A nested binding rather than a view. Its buttons are reached as
     * instFtuQuality.qualityExcellent, qualitySatisfactory and qualityPoor, and its top view
     * through getRoot(). Its QualityLevel is set through its own setQualityModel, which nothing in
     * this class calls.
     */
    @NonNull
    public final QualityBootstrapGroupBindingBinding instFtuQuality;

    @NonNull
    public final BootstrapSelectionGroup instFtuType;

    @NonNull
    public final EditText instGeneralComments;

    @NonNull
    public final TextView instGeneralCommentsTitle;

    @NonNull
    public final View instHeadEndQuality;

    @NonNull
    public final TextView instHeadEndQualityTitle;

    @NonNull
    public final RadioGroup instInternetConnect;

    @NonNull
    public final TextView instJobTypeTitle;

    /**
     * Plain Button references. This class sets no click listener on instMudClear or instMudRecall,
     * so whatever they do comes from whoever attaches a listener.
     */
    @NonNull
    public final Button instMudClear;

    @NonNull
    public final LinearLayout instMudComments;

    @NonNull
    public final View instMudDishQuality;

    @NonNull
    public final TextView instMudDishQualityTitle;

    @NonNull
    public final LinearLayout instMudFibreLnb;

    @NonNull
    public final LinearLayout instMudInstInfo;

    @NonNull
    public final LinearLayout instMudOtherLnb;

    @NonNull
    public final Button instMudRecall;

    @NonNull
    public final EditText instPatchLeadLength;

    @NonNull
    public final EditText instPatchLeadType;

    @NonNull
    public final EditText instPhoneNr;

    @NonNull
    public final TextView instPhoneNrTitle;

    @NonNull
    public final EditText instPhysAddress;

    @NonNull
    public final TextView instPhysAddressTitle;

    @NonNull
    public final EditText instPowerLevel;

    @NonNull
    public final EditText instSatPointsNo;

    @NonNull
    public final TextView instSatPointsPowerText;

    @NonNull
    public final TextView instSubAddressTitle;

    @NonNull
    public final TextView instSubBillingTitle;

    @NonNull
    public final TextView instSubContactTitle;

    @NonNull
    public final EditText instSubCustomerEmail;

    @NonNull
    public final TextView instSubCustomerEmailTitle;

    @NonNull
    public final ExpandableRelativeLayout instSubDetailsExpand;

    @NonNull
    public final LinearLayout instSubHeader;

    @NonNull
    public final TextView instSubNameTitle;

    @NonNull
    public final EditText instSubPackageActivated;

    @NonNull
    public final TextView instSubPackageActivatedTitle;

    @NonNull
    public final EditText instSubSmartCardNr;

    @NonNull
    public final TextView instSubSmartCardTitle;

    @NonNull
    public final EditText instSubscriberAddress;

    @NonNull
    public final EditText instSubscriberName;

    @NonNull
    public final View instSudDishQuality;

    @NonNull
    public final TextView instSudDishQualityTitle;

    @NonNull
    public final LinearLayout instSudInstInfo;

    @NonNull
    public final EditText instSwitchesType;

    @NonNull
    public final BootstrapSelectionGroup instType;

    @NonNull
    public final TextView instTypeTitle;

    @NonNull
    public final EditText installerAccreditNr;

    @NonNull
    public final TextView installerAccreditNrTitle;

    @NonNull
    public final EditText installerCompanyName;

    @NonNull
    public final TextView installerCompanyNameTitle;

    @NonNull
    public final EditText installerDetails;

    @NonNull
    public final TextView installerDetailsTitle;

    @NonNull
    public final EditText installerQualifLevel;

    @NonNull
    public final TextView installerQualifLevelTitle;

    @NonNull
    public final EditText installerQualifNr;

    @NonNull
    public final TextView installerQualifNrTitle;

    /**
     * The BootstrapCustomRadioButton fields keep the same character order as the rest.
     * option2cable, option3rdView and option4cable come before optionAccreditation because digits
     * sort before letters. The order says nothing about their place on screen or which selection
     * group holds them.
     */
    @NonNull
    public final BootstrapCustomRadioButton option2cable;

    @NonNull
    public final BootstrapCustomRadioButton option3rdView;

    @NonNull
    public final BootstrapCustomRadioButton option4cable;

    @NonNull
    public final BootstrapCustomRadioButton optionAccreditation;

    @NonNull
    public final BootstrapCustomRadioButton optionCpeFibre;

    @NonNull
    public final BootstrapCustomRadioButton optionDedicated;

    @NonNull
    public final BootstrapCustomRadioButton optionFibreLnb;

    @NonNull
    public final BootstrapCustomRadioButton optionGi;

    @NonNull
    public final BootstrapCustomRadioButton optionHybrid;

    @NonNull
    public final BootstrapCustomRadioButton optionMud;

    @NonNull
    public final BootstrapCustomRadioButton optionOther;

    @NonNull
    public final BootstrapCustomRadioButton optionOtherLnb;

    @NonNull
    public final BootstrapCustomRadioButton optionOverlay;

    @NonNull
    public final BootstrapCustomRadioButton optionSingleCable;

    @NonNull
    public final BootstrapCustomRadioButton optionSingleView;

    @NonNull
    public final BootstrapCustomRadioButton optionSiteInspectionQa;

    @NonNull
    public final BootstrapCustomRadioButton optionSud;

    @NonNull
    public final BootstrapCustomRadioButton optionTechnicialCall;

    @NonNull
    public final BootstrapCustomRadioButton optionValidationQa;

    @NonNull
    public final BootstrapCustomRadioButton optionXtraView;

    @NonNull
    public final BootstrapCustomRadioButton optionZinwell;

    @NonNull
    public final BootstrapSelectionGroup optionsJobType;

    @NonNull
    public final BootstrapSelectionGroup optionsLnbType;

    @NonNull
    public final BootstrapSelectionGroup optionsReportType;

    /**
     * Standard RadioButton fields, unlike the BootstrapCustomRadioButton ones above; isChecked()
     * gives each one's state directly. Inside a RadioGroup, checking one clears the others in that
     * same group.
     */
    @NonNull
    public final RadioButton rbOptionDecoderNo;

    @NonNull
    public final RadioButton rbOptionDecoderYes;

    @NonNull
    public final RadioButton rbOptionInternetNo;

    @NonNull
    public final RadioButton rbOptionInternetYes;

    @NonNull
    public final RadioButton rbOptionLan;

    @NonNull
    public final RadioButton rbOptionNo;

    @NonNull
    public final RadioButton rbOptionWifi;

    @NonNull
    public final RadioButton rbOptionYes;

    @NonNull
    public final BootstrapSelectionGroup sysType;

    /**
     * TextView fields kept under numeric ids. Their position follows character order, not number:
     * textView103 through textView116 come ahead of textView63 and textView99.
     */
    @NonNull
    public final TextView textView103;

    @NonNull
    public final TextView textView107;

    @NonNull
    public final TextView textView108;

    @NonNull
    public final TextView textView109;

    @NonNull
    public final TextView textView110;

    @NonNull
    public final TextView textView111;

    @NonNull
    public final TextView textView112;

    @NonNull
    public final TextView textView113;

    @NonNull
    public final TextView textView114;

    @NonNull
    public final TextView textView115;

    @NonNull
    public final TextView textView116;

    @NonNull
    public final TextView textView63;

    @NonNull
    public final TextView textView65;

    @NonNull
    public final TextView textView86;

    @NonNull
    public final TextView textView87;

    @NonNull
    public final TextView textView88;

    @NonNull
    public final TextView textView89;

    @NonNull
    public final TextView textView90;

    @NonNull
    public final TextView textView92;

    @NonNull
    public final TextView textView94;

    @NonNull
    public final TextView textView95;

    @NonNull
    public final TextView textView97;

    @NonNull
    public final TextView textView99;

    /**
     * Last field and last constructor parameter, because an id starting with v sorts after every
     * other id here.
     */
    @NonNull
    public final EditText voucherClaimEdit;

    @Bindable
    protected McReportViewModel mViewModel;

    /**
     * Receives the binding component, the root view and _localFieldCount, then one argument per
     * view in the same order as the fields. Many neighbouring parameters share a type, such as the
     * numbered TextViews or the BootstrapCustomRadioButton options. Swapping two of them still
     * compiles, but each field would then point at the other view.
     */
    protected FragmentInstallationPageMcMudSudDetailsBinding(Object _bindingComponent, View _root,
                                                             int _localFieldCount, ExpandableRelativeLayout instAccredDetailsExpand,
                                                             LinearLayout instAccredHeader, View instApartmentQuality, TextView instApartmentQualityTitle,
                                                             EditText instBillingAddress, EditText instBodyName, TextView instBodyNameTitle,
                                                             EditText instCellNr, TextView instCellNrTitle, View instCoaxialQuality,
                                                             TextView instCoaxialQualityTitle, LinearLayout instCommentsNetwork,
                                                             ExpandableRelativeLayout instComplexDetailsExpand,
                                                             LinearLayout instComplexDetailsHeader, EditText instComplexName,
                                                             TextView instComplexNameTitle, EditText instComplyToStandards,
                                                             TextView instComplyToStandardsTitle, RadioGroup instConnectivity,
                                                             EditText instContactNr, LinearLayout instCpeFibreInfo,
                                                             RadioGroup instCwdmInstalled, RadioGroup instDecoderConnect,
                                                             View instDecoderQuality, TextView instDecoderQualityTitle,
                                                             BootstrapSelectionGroup instFibreInst, EditText instFibreReading,
                                                             EditText instFreshdeskRfsNr, QualityBootstrapGroupBindingBinding instFtuQuality,
                                                             BootstrapSelectionGroup instFtuType, EditText instGeneralComments,
                                                             TextView instGeneralCommentsTitle, View instHeadEndQuality,
                                                             TextView instHeadEndQualityTitle, RadioGroup instInternetConnect,
                                                             TextView instJobTypeTitle, Button instMudClear, LinearLayout instMudComments,
                                                             View instMudDishQuality, TextView instMudDishQualityTitle,
                                                             LinearLayout instMudFibreLnb, LinearLayout instMudInstInfo,
                                                             LinearLayout instMudOtherLnb, Button instMudRecall, EditText instPatchLeadLength,
                                                             EditText instPatchLeadType, EditText instPhoneNr, TextView instPhoneNrTitle,
                                                             EditText instPhysAddress, TextView instPhysAddressTitle,
                                                             EditText instPowerLevel, EditText instSatPointsNo, TextView instSatPointsPowerText,
                                                             TextView instSubAddressTitle, TextView instSubBillingTitle,
                                                             TextView instSubContactTitle, EditText instSubCustomerEmail,
                                                             TextView instSubCustomerEmailTitle,
                                                             ExpandableRelativeLayout instSubDetailsExpand, LinearLayout instSubHeader,
                                                             TextView instSubNameTitle, EditText instSubPackageActivated,
                                                             TextView instSubPackageActivatedTitle, EditText instSubSmartCardNr,
                                                             TextView instSubSmartCardTitle, EditText instSubscriberAddress,
                                                             EditText instSubscriberName, View instSudDishQuality,
                                                             TextView instSudDishQualityTitle, LinearLayout instSudInstInfo,
                                                             EditText instSwitchesType, BootstrapSelectionGroup instType,
                                                             TextView instTypeTitle, EditText installerAccreditNr,
                                                             TextView installerAccreditNrTitle, EditText installerCompanyName,
                                                             TextView installerCompanyNameTitle, EditText installerDetails,
                                                             TextView installerDetailsTitle, EditText installerQualifLevel,
                                                             TextView installerQualifLevelTitle, EditText installerQualifNr,
                                                             TextView installerQualifNrTitle, BootstrapCustomRadioButton option2cable,
                                                             BootstrapCustomRadioButton option3rdView,
                                                             BootstrapCustomRadioButton option4cable,
                                                             BootstrapCustomRadioButton optionAccreditation,
                                                             BootstrapCustomRadioButton optionCpeFibre,
                                                             BootstrapCustomRadioButton optionDedicated,
                                                             BootstrapCustomRadioButton optionFibreLnb,
                                                             BootstrapCustomRadioButton optionGi,
                                                             BootstrapCustomRadioButton optionHybrid,
                                                             BootstrapCustomRadioButton optionMud,
                                                             BootstrapCustomRadioButton optionOther,
                                                             BootstrapCustomRadioButton optionOtherLnb,
                                                             BootstrapCustomRadioButton optionOverlay,
                                                             BootstrapCustomRadioButton optionSingleCable,
                                                             BootstrapCustomRadioButton optionSingleView,
                                                             BootstrapCustomRadioButton optionSiteInspectionQa,
                                                             BootstrapCustomRadioButton optionSud,
                                                             BootstrapCustomRadioButton optionTechnicialCall,
                                                             BootstrapCustomRadioButton optionValidationQa,
                                                             BootstrapCustomRadioButton optionXtraView,
                                                             BootstrapCustomRadioButton optionZinwell,
                                                             BootstrapSelectionGroup optionsJobType,
                                                             BootstrapSelectionGroup optionsLnbType,
                                                             BootstrapSelectionGroup optionsReportType, RadioButton rbOptionDecoderNo,
                                                             RadioButton rbOptionDecoderYes, RadioButton rbOptionInternetNo,
                                                             RadioButton rbOptionInternetYes, RadioButton rbOptionLan,
                                                             RadioButton rbOptionNo, RadioButton rbOptionWifi, RadioButton rbOptionYes,
                                                             BootstrapSelectionGroup sysType, TextView textView103, TextView textView107,
                                                             TextView textView108, TextView textView109, TextView textView110,
                                                             TextView textView111, TextView textView112, TextView textView113,
                                                             TextView textView114, TextView textView115, TextView textView116,
                                                             TextView textView63, TextView textView65, TextView textView86,
                                                             TextView textView87, TextView textView88, TextView textView89,
                                                             TextView textView90, TextView textView92, TextView textView94,
                                                             TextView textView95, TextView textView97, TextView textView99,
                                                             EditText voucherClaimEdit) {
        // Java requires the super call first. ViewDataBinding keeps _bindingComponent and _root,
        // and uses _localFieldCount to size its table of observers for observable fields.
        super(_bindingComponent, _root, _localFieldCount);
        // Each view is stored exactly as passed, with no null check; the @NonNull marks only
        // inform tools and do not stop a null at runtime.
        this.instAccredDetailsExpand = instAccredDetailsExpand;
        this.instAccredHeader = instAccredHeader;
        this.instApartmentQuality = instApartmentQuality;
        this.instApartmentQualityTitle = instApartmentQualityTitle;
        this.instBillingAddress = instBillingAddress;
        this.instBodyName = instBodyName;
        this.instBodyNameTitle = instBodyNameTitle;
        this.instCellNr = instCellNr;
        this.instCellNrTitle = instCellNrTitle;
        this.instCoaxialQuality = instCoaxialQuality;
        this.instCoaxialQualityTitle = instCoaxialQualityTitle;
        this.instCommentsNetwork = instCommentsNetwork;
        this.instComplexDetailsExpand = instComplexDetailsExpand;
        this.instComplexDetailsHeader = instComplexDetailsHeader;
        this.instComplexName = instComplexName;
        this.instComplexNameTitle = instComplexNameTitle;
        this.instComplyToStandards = instComplyToStandards;
        this.instComplyToStandardsTitle = instComplyToStandardsTitle;
        this.instConnectivity = instConnectivity;
        this.instContactNr = instContactNr;
        this.instCpeFibreInfo = instCpeFibreInfo;
        this.instCwdmInstalled = instCwdmInstalled;
        this.instDecoderConnect = instDecoderConnect;
        this.instDecoderQuality = instDecoderQuality;
        this.instDecoderQualityTitle = instDecoderQualityTitle;
        this.instFibreInst = instFibreInst;
        this.instFibreReading = instFibreReading;
        this.instFreshdeskRfsNr = instFreshdeskRfsNr;
        this.instFtuQuality = instFtuQuality;
        this.instFtuType = instFtuType;
        this.instGeneralComments = instGeneralComments;
        this.instGeneralCommentsTitle = instGeneralCommentsTitle;
        this.instHeadEndQuality = instHeadEndQuality;
        this.instHeadEndQualityTitle = instHeadEndQualityTitle;
        this.instInternetConnect = instInternetConnect;
        this.instJobTypeTitle = instJobTypeTitle;
        this.instMudClear = instMudClear;
        this.instMudComments = instMudComments;
        this.instMudDishQuality = instMudDishQuality;
        this.instMudDishQualityTitle = instMudDishQualityTitle;
        this.instMudFibreLnb = instMudFibreLnb;
        this.instMudInstInfo = instMudInstInfo;
        this.instMudOtherLnb = instMudOtherLnb;
        this.instMudRecall = instMudRecall;
        this.instPatchLeadLength = instPatchLeadLength;
        this.instPatchLeadType = instPatchLeadType;
        this.instPhoneNr = instPhoneNr;
        this.instPhoneNrTitle = instPhoneNrTitle;
        this.instPhysAddress = instPhysAddress;
        this.instPhysAddressTitle = instPhysAddressTitle;
        this.instPowerLevel = instPowerLevel;
        this.instSatPointsNo = instSatPointsNo;
        this.instSatPointsPowerText = instSatPointsPowerText;
        this.instSubAddressTitle = instSubAddressTitle;
        this.instSubBillingTitle = instSubBillingTitle;
        this.instSubContactTitle = instSubContactTitle;
        this.instSubCustomerEmail = instSubCustomerEmail;
        this.instSubCustomerEmailTitle = instSubCustomerEmailTitle;
        this.instSubDetailsExpand = instSubDetailsExpand;
        this.instSubHeader = instSubHeader;
        this.instSubNameTitle = instSubNameTitle;
        this.instSubPackageActivated = instSubPackageActivated;
        this.instSubPackageActivatedTitle = instSubPackageActivatedTitle;
        this.instSubSmartCardNr = instSubSmartCardNr;
        this.instSubSmartCardTitle = instSubSmartCardTitle;
        this.instSubscriberAddress = instSubscriberAddress;
        this.instSubscriberName = instSubscriberName;
        this.instSudDishQuality = instSudDishQuality;
        this.instSudDishQualityTitle = instSudDishQualityTitle;
        this.instSudInstInfo = instSudInstInfo;
        this.instSwitchesType = instSwitchesType;
        this.instType = instType;
        this.instTypeTitle = instTypeTitle;
        this.installerAccreditNr = installerAccreditNr;
        this.installerAccreditNrTitle = installerAccreditNrTitle;
        this.installerCompanyName = installerCompanyName;
        this.installerCompanyNameTitle = installerCompanyNameTitle;
        this.installerDetails = installerDetails;
        this.installerDetailsTitle = installerDetailsTitle;
        this.installerQualifLevel = installerQualifLevel;
        this.installerQualifLevelTitle = installerQualifLevelTitle;
        this.installerQualifNr = installerQualifNr;
        this.installerQualifNrTitle = installerQualifNrTitle;
        this.option2cable = option2cable;
        this.option3rdView = option3rdView;
        this.option4cable = option4cable;
        this.optionAccreditation = optionAccreditation;
        this.optionCpeFibre = optionCpeFibre;
        this.optionDedicated = optionDedicated;
        this.optionFibreLnb = optionFibreLnb;
        this.optionGi = optionGi;
        this.optionHybrid = optionHybrid;
        this.optionMud = optionMud;
        this.optionOther = optionOther;
        this.optionOtherLnb = optionOtherLnb;
        this.optionOverlay = optionOverlay;
        this.optionSingleCable = optionSingleCable;
        this.optionSingleView = optionSingleView;
        this.optionSiteInspectionQa = optionSiteInspectionQa;
        this.optionSud = optionSud;
        this.optionTechnicialCall = optionTechnicialCall;
        this.optionValidationQa = optionValidationQa;
        this.optionXtraView = optionXtraView;
        this.optionZinwell = optionZinwell;
        this.optionsJobType = optionsJobType;
        this.optionsLnbType = optionsLnbType;
        this.optionsReportType = optionsReportType;
        this.rbOptionDecoderNo = rbOptionDecoderNo;
        this.rbOptionDecoderYes = rbOptionDecoderYes;
        this.rbOptionInternetNo = rbOptionInternetNo;
        this.rbOptionInternetYes = rbOptionInternetYes;
        this.rbOptionLan = rbOptionLan;
        this.rbOptionNo = rbOptionNo;
        this.rbOptionWifi = rbOptionWifi;
        this.rbOptionYes = rbOptionYes;
        this.sysType = sysType;
        this.textView103 = textView103;
        this.textView107 = textView107;
        this.textView108 = textView108;
        this.textView109 = textView109;
        this.textView110 = textView110;
        this.textView111 = textView111;
        this.textView112 = textView112;
        this.textView113 = textView113;
        this.textView114 = textView114;
        this.textView115 = textView115;
        this.textView116 = textView116;
        this.textView63 = textView63;
        this.textView65 = textView65;
        this.textView86 = textView86;
        this.textView87 = textView87;
        this.textView88 = textView88;
        this.textView89 = textView89;
        this.textView90 = textView90;
        this.textView92 = textView92;
        this.textView94 = textView94;
        this.textView95 = textView95;
        this.textView97 = textView97;
        this.textView99 = textView99;
        this.voucherClaimEdit = voucherClaimEdit;
    }

    public abstract void setViewModel(@Nullable McReportViewModel viewModel);

    /**
     * Reads mViewModel directly with no lookup, so it stays null until something assigns the
     * field.
     */
    @Nullable
    public McReportViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * The common entry point. It delegates to the four-argument overload with
     * DataBindingUtil.getDefaultComponent(), which is null unless
     * DataBindingUtil.setDefaultComponent was called. In Fragment.onCreateView the usual call is
     * inflate(inflater, container, false): container supplies layout params, and the fragment
     * manager adds the view itself. Passing true there would give the view a parent first, and the
     * fragment manager's own add would then fail.
     */
    @NonNull
    public static FragmentInstallationPageMcMudSudDetailsBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Deprecated overload taking the component explicitly; the non-deprecated forms pass the
     * default component instead.
     */
    @NonNull
    @Deprecated
    public static FragmentInstallationPageMcMudSudDetailsBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        // inflateInternal inflates the page layout through DataBindingUtil. With attachToRoot true
        // the new view is added to root; with false, root only supplies layout params. The
        // explicit type argument fixes the return type, so no cast is needed.
        return ViewDataBinding.<FragmentInstallationPageMcMudSudDetailsBinding>inflateInternal(inflater, R.layout.fragment_installation_page_mc_mud_sud_details, root, attachToRoot, component);
    }

    /**
     * For inflating with no parent, for example into a dialog; delegates with the default
     * component.
     */
    @NonNull
    public static FragmentInstallationPageMcMudSudDetailsBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentInstallationPageMcMudSudDetailsBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable Object component) {
        // Null root and false: there is no parent to build layout params from, so the layout_width
        // and layout_height of the layout's root element are dropped. A later addView then gives
        // the view the parent's default params.
        return ViewDataBinding.<FragmentInstallationPageMcMudSudDetailsBinding>inflateInternal(inflater, R.layout.fragment_installation_page_mc_mud_sud_details, null, false, component);
    }

    /**
     * Wraps a view tree already inflated from this layout, using the default component. The view
     * must come from this layout, because the layout id passed on picks which binding is built.
     */
    @NonNull
    public static FragmentInstallationPageMcMudSudDetailsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Deprecated form of bind with an explicit component.
     */
    @NonNull
    @Deprecated
    public static FragmentInstallationPageMcMudSudDetailsBinding bind(@NonNull View view,
                                                                      @Nullable Object component) {
        // ViewDataBinding.bind returns the base type, hence the cast; the layout id tells data
        // binding which binding class to construct for the view.
        return (FragmentInstallationPageMcMudSudDetailsBinding)bind(component, view, R.layout.fragment_installation_page_mc_mud_sud_details);
    }
}
