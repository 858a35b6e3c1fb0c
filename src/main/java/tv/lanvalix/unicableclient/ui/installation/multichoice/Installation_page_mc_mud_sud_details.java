/*
 * A fragment for entering an installation report in six sections (subscriber, accredited
 * installer, complex, installation info, technician comments, installation quality) plus a voucher
 * claim. It edits the report held by the InstallationReport singleton when that report has the
 * expected type. onCreateView reads the MUD/SUD preference, creates the view model, finds the
 * views and fills each section with its load method. It then attaches listeners that write the
 * section back with its save method and re-run that section's validator. Validators read only the
 * report and turn captions of empty mandatory fields red with an asterisk, and also color the
 * section header for the three collapsible sections. A history reload re-runs every load method,
 * and two nested dialogs confirm clearing the report or report that no history exists.
 */
package tv.lanvalix.unicableclient.ui.installation.multichoice;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.databinding.FragmentInstallationPageMcMudSudDetailsBinding;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.installation.report.history.ReportHistoryReader;
import tv.lanvalix.unicableclient.installation.report.multichoice.McAccreditedInstallerData;
import tv.lanvalix.unicableclient.installation.report.multichoice.McComplexDetails;
import tv.lanvalix.unicableclient.installation.report.multichoice.McInstallationInformation;
import tv.lanvalix.unicableclient.installation.report.multichoice.McInstallationQuality;
import tv.lanvalix.unicableclient.installation.report.multichoice.McSubscriberDetails;
import tv.lanvalix.unicableclient.installation.report.multichoice.McTechnicianComments;
import tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel;
import tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModelFactory;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup;

/**
 * Keeps a reference to every input view so that each save method can rebuild a whole report
 * section from the current state of the views, whichever field changed.
 */
public class Installation_page_mc_mud_sud_details extends Fragment {
    private static final String TAG = "Installation_page_mc_mud_sud_details";

    /**
     * Starts as a fresh report so the page still works when the singleton holds a report of
     * another type or none. When onCreate adopts the singleton's report, every save method writes
     * into that shared object.
     */
    private MultichoiceReport mReport = new MultichoiceReport();

    private OnFragmentInteractionListener mListener;

    // Subscriber Details fields
    private EditText mSubscrName;
    private EditText mSubscrAddress;
    private EditText mSubscrBillingAddress;
    private EditText mSubscrSmartCardNr;
    private EditText mSubscrContactNo;
    private EditText mSubscrCustomerEmail;
    private EditText mSubscrPackageActivated;

    // Accredited Installer Details fields
    private EditText mCompanyNameEdit;
    private EditText mInstalDetailsEdit;
    private EditText mQualifNrEdit;
    private EditText mAccredNrEdit;
    private EditText mQualifLevelEdit;

    // Complex Details fields
    private EditText mComplexNameEdit;
    private EditText mBodyNameEdit;
    private EditText mPhysicalAddressEdit;
    private EditText mPhoneNrEdit;
    private EditText mCellNrEdit;

    // Installation Info fields
    private BootstrapSelectionGroup mSysType;
    private EditText mSwitchesType;
    private EditText mFibreReading;
    private EditText mSatPointsNo;
    private BootstrapSelectionGroup mApartmentQuality;
    private BootstrapSelectionGroup mDishQuality;
    private BootstrapSelectionGroup mHeadEndQuality;
    private EditText mPowerLevel;

    // Technician Comments fields
    private EditText mComplyToStandards;
    private EditText mGeneralComments;
    private BootstrapSelectionGroup mInstType;
    /**
     * The checked button here decides whether the network comments view is shown (see
     * updateInternetConn).
     */
    private RadioGroup mInternetConnRG;
    /**
     * The checked button here decides whether mConnRG is visible (see updateDecoderConn).
     */
    private RadioGroup mDecoderConnRG;
    private RadioGroup mConnRG;

    // Installation Quality fields
    private BootstrapSelectionGroup mSudDishQuality;
    private BootstrapSelectionGroup mCoaxialQuality;
    private BootstrapSelectionGroup mDecoderQuality;

    private FragmentInstallationPageMcMudSudDetailsBinding mBinding;
    /**
     * Normal caption color, restored on a field caption once its data is present; read from the
     * voucher edit text before any validation can recolor captions.
     */
    private int mCachedTextColor;
    /**
     * Normal header color, restored on a section header when all its fields are valid. Each header
     * assignment in onCreateView overwrites it, so header validations that run after the
     * complex-details header is read use that header's color.
     */
    private int mCachedTextColorInverse;

    /**
     * Fragments are re-created by the framework through this no-argument constructor.
     */
    public Installation_page_mc_mud_sud_details() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so the fragment carries no arguments bundle and gets its data from the
     * singleton report instead.
     */
    public static Installation_page_mc_mud_sud_details newInstance() {
        Installation_page_mc_mud_sud_details fragment = new Installation_page_mc_mud_sud_details();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null report or one of another type fails instanceof, so the default empty report from
        // the field initializer is kept.
        if (InstallationReport.getInstance().getReport() instanceof MultichoiceReport) {
            mReport = (MultichoiceReport) InstallationReport.getInstance().getReport();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first and bound later with DataBindingUtil.bind, so views can be
        // looked up with findViewById as well as through the binding.
        View view = inflater.inflate(R.layout.fragment_installation_page_mc_mud_sud_details, container, false);

        // The preference defaults to true, so a missing key means the report type is set to MUD;
        // the type is written to the report each time the view is created.
        SharedPreferences prefs = getContext().getSharedPreferences("ReportSettings", Context.MODE_PRIVATE);
        boolean isReportMud = prefs.getBoolean("report_type_mud_pref", true);
        mReport.setReportType(isReportMud ? MultichoiceReport.ReportType.MUD : MultichoiceReport.ReportType.SUD);

        // The provider is scoped to this fragment; the factory is used only when no view model
        // exists yet, so after re-creation the existing instance keeps its original prefs and
        // report.
        McReportViewModel mReportViewModel = ViewModelProviders.of(this, new McReportViewModelFactory(prefs, mReport)).get(McReportViewModel.class);

        // prepare anchors for conditional validation to simplify code inside onCreateView
        // subscriber details
        SubscriberDetailsTitles subscriberDetailsTitles = new SubscriberDetailsTitles();
        // accredited installer data
        AccredInstDetailsTitles accredInstDetailsTitles = new AccredInstDetailsTitles();
        // complex data
        ComplexDetailsTitles complexDetailsTitles = new ComplexDetailsTitles();
        // installation info
        InstallationInfoTitles installationInfoTitles = new InstallationInfoTitles();
        // installation quality
        InstallationQualityTitles installationQualityTitles = new InstallationQualityTitles();
        // technician comments
        TechCommentsTitles techCommentsTitles = new TechCommentsTitles();

        // The accredited-installer validation depends on the job type read from the report, so it
        // is re-run whenever the view model's jobType field reports a change.
        Observable.OnPropertyChangedCallback connectorObservable = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                validateAccredInstDetails(accredInstDetailsTitles.headerT, accredInstDetailsTitles.accredCNameT, accredInstDetailsTitles.accredInstT,
                        accredInstDetailsTitles.accredQNrT, accredInstDetailsTitles.accredANrT, accredInstDetailsTitles.accredQLT);
            }
        };

        // The callback captures title views of this view hierarchy; adding it on resume and
        // removing it on pause keeps the longer-lived view model from calling into views that are
        // not on screen.
        getViewLifecycleOwner().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void subscribeCallbacks() {
                // Uses connectorObservable, which was built above; the title holders it reads are
                // filled later in this method, before the first resume, and so are complete when
                // the callback fires.
                mReportViewModel.jobType.addOnPropertyChangedCallback(connectorObservable);
            }
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            public void unsubscribeCallbacks() {
                mReportViewModel.jobType.removeOnPropertyChangedCallback(connectorObservable);
            }
        });

        // bind returns null when the layout is not a data binding layout; in that case the view
        // model is not attached but the manual listeners below still work.
        mBinding = DataBindingUtil.bind(view);
        if (mBinding != null) {
            mBinding.setViewModel(mReportViewModel);
        }

        // Voucher Claim
        EditText voucherClaimEdit = view.findViewById(R.id.voucher_claim_edit);

        // mCachedTextColor will become the reference value for all the client information fields
        // The fields are expected to start with the same color - the color from XML
        mCachedTextColor = voucherClaimEdit.getCurrentTextColor();

        // The text is set before the watcher is added, so loading the saved value does not trigger
        // a save.
        voucherClaimEdit.setText(mReport.getVoucherClaim());
        voucherClaimEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit replaces the stored voucher claim with the full current text.
                mReport.setVoucherClaim(s.toString());
            }
        });

        // Subscriber Details
        mSubscrName = view.findViewById(R.id.inst_subscriber_name);
        mSubscrAddress = view.findViewById(R.id.inst_subscriber_address);
        mSubscrBillingAddress = view.findViewById(R.id.inst_billing_address);
        mSubscrSmartCardNr = view.findViewById(R.id.inst_sub_smart_card_nr);
        mSubscrContactNo = view.findViewById(R.id.inst_contact_nr);
        mSubscrCustomerEmail = view.findViewById(R.id.inst_sub_customer_email);
        mSubscrPackageActivated = view.findViewById(R.id.inst_sub_package_activated);

        loadSubscriberDetails();

        // Resolves the theme's up- and down-arrow header backgrounds; -1 is the default resource
        // id when an attribute is not set, and the array is recycled once both ids are read.
        TypedArray typedArray = getContext().obtainStyledAttributes(new int[] {R.attr.itemBackgroundArrowUp, R.attr.itemBackgroundArrowDown});
        int indexUp = typedArray.getIndex(0);
        int backgroundUp = typedArray.getResourceId(indexUp, -1);
        int indexDown = typedArray.getIndex(1);
        int backgroundDown = typedArray.getResourceId(indexDown, -1);
        typedArray.recycle();

        Drawable upDrawable = null;
        // A missing attribute leaves the drawable null, and setBackground(null) later just removes
        // the header background.
        if (backgroundUp != -1) {
            upDrawable = ContextCompat.getDrawable(getContext(), backgroundUp);
        }
        Drawable downDrawable = null;
        if (backgroundDown != -1) {
            downDrawable = ContextCompat.getDrawable(getContext(), backgroundDown);
        }

        // Copied into final locals so that the header click lambdas can capture them.
        final Drawable drawableUp = upDrawable;
        final Drawable drawableDown = downDrawable;
        ExpandableRelativeLayout subDetailsExpand = view.findViewById(R.id.inst_sub_details_expand);
        LinearLayout subHeader = view.findViewById(R.id.inst_sub_header);
        // The header caption is the header's first child when it is a TextView; otherwise it is
        // null.
        subscriberDetailsTitles.headerT = subHeader.getChildCount() > 0 && subHeader.getChildAt(0) instanceof TextView ? (TextView)(subHeader.getChildAt(0)) : null;

        if (subscriberDetailsTitles.headerT != null) {
            // subscriberDetailsTitles.headerT also has a reference value but its color is not what's defined in XML.
            // Rather, we want what I called cachedTextColorInverse which is the color of the header text when the drawable points up
            mCachedTextColorInverse = subscriberDetailsTitles.headerT.getCurrentTextColor();
        }

        // The background is picked from the state before toggling: an expanded section collapses
        // and shows the down arrow, a collapsed one expands and shows the up arrow.
        subHeader.setOnClickListener(v -> {
            subHeader.setBackground(subDetailsExpand.isExpanded() ? drawableDown : drawableUp);
            subDetailsExpand.toggle();
        });

        // Subscriber Details titles
        subscriberDetailsTitles.subNameT = view.findViewById(R.id.inst_sub_name_title);
        subscriberDetailsTitles.subAddressT = view.findViewById(R.id.inst_sub_address_title);
        subscriberDetailsTitles.subPostalAddressTV = view.findViewById(R.id.inst_sub_billing_title);
        subscriberDetailsTitles.subSmartCardNrTV = view.findViewById(R.id.inst_sub_smart_card_title);
        subscriberDetailsTitles.subContactT = view.findViewById(R.id.inst_sub_contact_title);
        subscriberDetailsTitles.subCustomerEmailTV = view.findViewById(R.id.inst_sub_customer_email_title);
        subscriberDetailsTitles.subPackageActivatedTV = view.findViewById(R.id.inst_sub_package_activated_title);

        // First validate if it's the case...
        validateSubscriberInfo(subscriberDetailsTitles.headerT, subscriberDetailsTitles.subNameT, subscriberDetailsTitles.subAddressT,
                subscriberDetailsTitles.subPostalAddressTV, subscriberDetailsTitles.subSmartCardNrTV, subscriberDetailsTitles.subContactT,
                subscriberDetailsTitles.subCustomerEmailTV, subscriberDetailsTitles.subPackageActivatedTV);

        // Shared by all seven subscriber fields, because saveSubscriberDetails rebuilds the whole
        // section whichever field changed.
        TextWatcher clientDetailsTextChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // ...then whenever the state changes
                saveSubscriberDetails();
                validateSubscriberInfo(subscriberDetailsTitles.headerT, subscriberDetailsTitles.subNameT, subscriberDetailsTitles.subAddressT,
                        subscriberDetailsTitles.subPostalAddressTV, subscriberDetailsTitles.subSmartCardNrTV, subscriberDetailsTitles.subContactT,
                        subscriberDetailsTitles.subCustomerEmailTV, subscriberDetailsTitles.subPackageActivatedTV);
                // Expanding on each edit keeps the section open while it is typed into or while a
                // history reload fills it.
                subDetailsExpand.expand();
            }
        };

        // The hasFocus flag is ignored, so both gaining and losing focus on the first field expand
        // the section.
        mSubscrName.setOnFocusChangeListener((v, hasFocus) -> subDetailsExpand.expand());
        mSubscrName.addTextChangedListener(clientDetailsTextChangeListener);
        mSubscrAddress.addTextChangedListener(clientDetailsTextChangeListener);
        mSubscrBillingAddress.addTextChangedListener(clientDetailsTextChangeListener);
        mSubscrSmartCardNr.addTextChangedListener(clientDetailsTextChangeListener);
        mSubscrContactNo.addTextChangedListener(clientDetailsTextChangeListener);
        mSubscrCustomerEmail.addTextChangedListener(clientDetailsTextChangeListener);
        mSubscrPackageActivated.addTextChangedListener(clientDetailsTextChangeListener);

        // Accredited Installer Details
        mCompanyNameEdit = view.findViewById(R.id.installer_company_name);
        mInstalDetailsEdit = view.findViewById(R.id.installer_details);
        mQualifNrEdit = view.findViewById(R.id.installer_qualif_nr);
        mAccredNrEdit = view.findViewById(R.id.installer_accredit_nr);
        mQualifLevelEdit = view.findViewById(R.id.installer_qualif_level);

        // Loaded before the watchers are attached, so filling the fields does not fire a save.
        loadAccreditedInstallerDetails();

        ExpandableRelativeLayout accredInstDetailsExpand = view.findViewById(R.id.inst_accred_details_expand);
        LinearLayout accredInstHeader = view.findViewById(R.id.inst_accred_header);
        accredInstDetailsTitles.headerT = accredInstHeader.getChildCount() > 0 && accredInstHeader.getChildAt(0) instanceof TextView ? (TextView)(accredInstHeader.getChildAt(0)) : null;

        if (accredInstDetailsTitles.headerT != null) {
            // accredInstDetailsTitles.headerT also has a reference value but its color is not what's defined in XML.
            // Rather, we want what I called cachedTextColorInverse which is the color of the header text when the drawable points up
            mCachedTextColorInverse = accredInstDetailsTitles.headerT.getCurrentTextColor();
        }

        accredInstHeader.setOnClickListener(v -> {
            accredInstHeader.setBackground(accredInstDetailsExpand.isExpanded() ? drawableDown : drawableUp);
            accredInstDetailsExpand.toggle();
        });

        // Accredited Installer Details
        accredInstDetailsTitles.accredCNameT = view.findViewById(R.id.installer_company_name_title);
        accredInstDetailsTitles.accredInstT = view.findViewById(R.id.installer_details_title);
        accredInstDetailsTitles.accredQNrT = view.findViewById(R.id.installer_qualif_nr_title);
        accredInstDetailsTitles.accredANrT = view.findViewById(R.id.installer_accredit_nr_title);
        accredInstDetailsTitles.accredQLT = view.findViewById(R.id.installer_qualif_level_title);

        // Initial pass, which also applies the technical-job exemption from
        // validateSectionJobTypeRelative.
        validateAccredInstDetails(accredInstDetailsTitles.headerT, accredInstDetailsTitles.accredCNameT, accredInstDetailsTitles.accredInstT,
                accredInstDetailsTitles.accredQNrT, accredInstDetailsTitles.accredANrT, accredInstDetailsTitles.accredQLT);

        TextWatcher accredInstDetailsTextChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The report is updated first so that the validator sees the new texts.
                saveAccreditedInstallerDetails();
                validateAccredInstDetails(accredInstDetailsTitles.headerT, accredInstDetailsTitles.accredCNameT, accredInstDetailsTitles.accredInstT,
                        accredInstDetailsTitles.accredQNrT, accredInstDetailsTitles.accredANrT, accredInstDetailsTitles.accredQLT);
                accredInstDetailsExpand.expand();
            }
        };

        // As for the subscriber section, any focus change on the first field opens the section.
        mCompanyNameEdit.setOnFocusChangeListener((v, hasFocus) -> accredInstDetailsExpand.expand());
        mCompanyNameEdit.addTextChangedListener(accredInstDetailsTextChangeListener);
        mInstalDetailsEdit.addTextChangedListener(accredInstDetailsTextChangeListener);
        mQualifNrEdit.addTextChangedListener(accredInstDetailsTextChangeListener);
        mAccredNrEdit.addTextChangedListener(accredInstDetailsTextChangeListener);
        mQualifLevelEdit.addTextChangedListener(accredInstDetailsTextChangeListener);

        // Complex Details
        mComplexNameEdit = view.findViewById(R.id.inst_complex_name);
        mBodyNameEdit = view.findViewById(R.id.inst_body_name);
        mPhysicalAddressEdit = view.findViewById(R.id.inst_phys_address);
        mPhoneNrEdit = view.findViewById(R.id.inst_phone_nr);
        mCellNrEdit = view.findViewById(R.id.inst_cell_nr);

        // Loaded before the watchers are attached, so filling the fields does not trigger saves.
        loadComplexDetails();

        ExpandableRelativeLayout complexDetailsExpand = view.findViewById(R.id.inst_complex_details_expand);
        LinearLayout complexDetailsHeader = view.findViewById(R.id.inst_complex_details_header);
        complexDetailsTitles.headerT = complexDetailsHeader.getChildCount() > 0 && complexDetailsHeader.getChildAt(0) instanceof TextView ? (TextView)(complexDetailsHeader.getChildAt(0)) : null;

        if (complexDetailsTitles.headerT != null) {
            // complexDetailsTitles.headerT also has a reference value but its color is not what's defined in XML.
            // Rather, we want what I called cachedTextColorInverse which is the color of the header text when the drawable points up
            mCachedTextColorInverse = complexDetailsTitles.headerT.getCurrentTextColor();
        }

        complexDetailsHeader.setOnClickListener(v -> {
            complexDetailsHeader.setBackground(complexDetailsExpand.isExpanded() ? drawableDown : drawableUp);
            complexDetailsExpand.toggle();
        });

        // Complex Details titles
        complexDetailsTitles.complexNameT = view.findViewById(R.id.inst_complex_name_title);
        complexDetailsTitles.bodyNameT = view.findViewById(R.id.inst_body_name_title);
        complexDetailsTitles.addressT = view.findViewById(R.id.inst_phys_address_title);
        complexDetailsTitles.phoneNrT = view.findViewById(R.id.inst_phone_nr_title);
        complexDetailsTitles.cellNrT = view.findViewById(R.id.inst_cell_nr_title);

        // Initial pass so that empty complex fields are marked when the page opens.
        validateComplexDetails(complexDetailsTitles.headerT, complexDetailsTitles.complexNameT, complexDetailsTitles.bodyNameT,
                complexDetailsTitles.addressT, complexDetailsTitles.phoneNrT, complexDetailsTitles.cellNrT);

        TextWatcher complexDetailsTextChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Save before validate, since validateComplexDetails reads the report's complex
                // details.
                saveComplexDetails();
                validateComplexDetails(complexDetailsTitles.headerT, complexDetailsTitles.complexNameT, complexDetailsTitles.bodyNameT,
                        complexDetailsTitles.addressT, complexDetailsTitles.phoneNrT, complexDetailsTitles.cellNrT);
                complexDetailsExpand.expand();
            }
        };

        mComplexNameEdit.setOnFocusChangeListener((v, hasFocus) -> complexDetailsExpand.expand());
        mComplexNameEdit.addTextChangedListener(complexDetailsTextChangeListener);
        mBodyNameEdit.addTextChangedListener(complexDetailsTextChangeListener);
        mPhysicalAddressEdit.addTextChangedListener(complexDetailsTextChangeListener);
        mPhoneNrEdit.addTextChangedListener(complexDetailsTextChangeListener);
        mCellNrEdit.addTextChangedListener(complexDetailsTextChangeListener);

        // Installation Info
        mSysType = view.findViewById(R.id.sys_type);
        mSwitchesType = view.findViewById(R.id.inst_switches_type);
        mFibreReading = view.findViewById(R.id.inst_fibre_reading);
        mSatPointsNo = view.findViewById(R.id.inst_sat_points_no);
        mApartmentQuality = view.findViewById(R.id.inst_apartment_quality);
        mDishQuality = view.findViewById(R.id.inst_mud_dish_quality);
        mHeadEndQuality = view.findViewById(R.id.inst_head_end_quality);
        mPowerLevel = view.findViewById(R.id.inst_power_level);

        loadInstallInfo();

        // A system type change only saves the section, because the system type is not among the
        // validated fields.
        mSysType.setCallback(btnId -> {
            saveInstallInfo(mReportViewModel);
        });

        // Installation Info titles
        installationInfoTitles.dishMudQT = view.findViewById(R.id.inst_mud_dish_quality_title);
        installationInfoTitles.headEndQT = view.findViewById(R.id.inst_head_end_quality_title);
        installationInfoTitles.apartmentQT = view.findViewById(R.id.inst_apartment_quality_title);

        // Text fields here are saved but do not affect validation; the validator is re-run anyway
        // so that captions stay current.
        TextWatcher installationInfoTextChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                saveInstallInfo(mReportViewModel);
                validateInstallationInfo(installationInfoTitles.dishMudQT, installationInfoTitles.headEndQT, installationInfoTitles.apartmentQT);
            }
        };

        mSwitchesType.addTextChangedListener(installationInfoTextChangeListener);
        mFibreReading.addTextChangedListener(installationInfoTextChangeListener);
        mSatPointsNo.addTextChangedListener(installationInfoTextChangeListener);
        mPowerLevel.addTextChangedListener(installationInfoTextChangeListener);

        // One callback serves all three quality groups; btnId is ignored because saveInstallInfo
        // reads every group again.
        BootstrapSelectionGroup.IGroupButtonCallback qualityCallback = btnId -> {
            saveInstallInfo(mReportViewModel);

            validateInstallationInfo(installationInfoTitles.dishMudQT, installationInfoTitles.headEndQT, installationInfoTitles.apartmentQT);
        };

        mApartmentQuality.setCallback(qualityCallback);
        mDishQuality.setCallback(qualityCallback);
        mHeadEndQuality.setCallback(qualityCallback);

        // Validate installation info
        validateInstallationInfo(installationInfoTitles.dishMudQT, installationInfoTitles.headEndQT, installationInfoTitles.apartmentQT);

        // Technician Comments
        mComplyToStandards = view.findViewById(R.id.inst_comply_to_standards);
        mGeneralComments = view.findViewById(R.id.inst_general_comments);
        mInstType = view.findViewById(R.id.inst_type);
        mInternetConnRG = view.findViewById(R.id.inst_internet_connect);
        mDecoderConnRG = view.findViewById(R.id.inst_decoder_connect);
        mConnRG = view.findViewById(R.id.inst_connectivity);

        // Loaded after all six views are found and before any listener is attached, so restoring
        // the radio selections does not save.
        loadTechnicianComments();

        // Technician Comments Titles
        techCommentsTitles.complyToStandardsT = view.findViewById(R.id.inst_comply_to_standards_title);
        techCommentsTitles.generalCommentsT = view.findViewById(R.id.inst_general_comments_title);
        techCommentsTitles.instTypeT = view.findViewById(R.id.inst_type_title);

        // Selecting an installation type saves the comments, then re-checks them, because an
        // unselected type counts as missing.
        BootstrapSelectionGroup.IGroupButtonCallback commentsCallback = btnId -> {
            saveTechnicianComments();
            validateTechnicianComments(techCommentsTitles.complyToStandardsT, techCommentsTitles.generalCommentsT, techCommentsTitles.instTypeT);
        };
        mInstType.setCallback(commentsCallback);

        // mInternetConnRG and connected views
        View inetConnComments = view.findViewById(R.id.inst_comments_network);
        // Sets the initial visibility of the network comments from the loaded selection; with no
        // button checked, the XML visibility stays.
        updateInternetConn(inetConnComments);

        // Visibility is updated before saving; both read the radio group directly, so the order
        // does not change what is stored.
        mInternetConnRG.setOnCheckedChangeListener((group, checkedId) -> {
            updateInternetConn(inetConnComments);
            saveTechnicianComments();
        });

        // mDecoderConnRG and connected view
        updateDecoderConn(mConnRG);
        mDecoderConnRG.setOnCheckedChangeListener((group, checkedId) -> {
            updateDecoderConn(mConnRG);
            saveTechnicianComments();
        });

        // The connectivity type is saved but not validated.
        mConnRG.setOnCheckedChangeListener((group, checkedId) -> saveTechnicianComments());

        // Initial validation runs before the text watchers are added, so it only reflects the
        // loaded data.
        validateTechnicianComments(techCommentsTitles.complyToStandardsT, techCommentsTitles.generalCommentsT, techCommentsTitles.instTypeT);

        TextWatcher techCommentsTextChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                saveTechnicianComments();
                validateTechnicianComments(techCommentsTitles.complyToStandardsT, techCommentsTitles.generalCommentsT, techCommentsTitles.instTypeT);
            }
        };

        mComplyToStandards.addTextChangedListener(techCommentsTextChangeListener);
        mGeneralComments.addTextChangedListener(techCommentsTextChangeListener);

        // Installation Quality
        mSudDishQuality = view.findViewById(R.id.inst_sud_dish_quality);
        mCoaxialQuality = view.findViewById(R.id.inst_coaxial_quality);
        mDecoderQuality = view.findViewById(R.id.inst_decoder_quality);

        // Only the three quality groups form this section; each load clears and re-checks its
        // group.
        loadInstallQuality();

        // Installation Quality Titles
        installationQualityTitles.dishSudQT = view.findViewById(R.id.inst_sud_dish_quality_title);
        installationQualityTitles.coaxialQT = view.findViewById(R.id.inst_coaxial_quality_title);
        installationQualityTitles.decoderQT = view.findViewById(R.id.inst_decoder_quality_title);

        // Shared by the three quality groups; the selection is re-read from all of them on save.
        BootstrapSelectionGroup.IGroupButtonCallback sudQualityCallback = btnId -> {
            saveInstallQuality();

            validateInstallationQuality(installationQualityTitles.dishSudQT, installationQualityTitles.coaxialQT, installationQualityTitles.decoderQT);

        };

        mSudDishQuality.setCallback(sudQualityCallback);
        mCoaxialQuality.setCallback(sudQualityCallback);
        mDecoderQuality.setCallback(sudQualityCallback);

        // Initial pass: each UNDEFINED level marks its caption.
        validateInstallationQuality(installationQualityTitles.dishSudQT, installationQualityTitles.coaxialQT, installationQualityTitles.decoderQT);

        Button clearReport = view.findViewById(R.id.inst_mud_clear);
        // The dialog runs as a child fragment; its confirmation goes to the hosting activity's
        // listener, not to this fragment.
        clearReport.setOnClickListener(v -> new ClearReportDialogFragment().show(getChildFragmentManager(), null));

        Button readHistory = view.findViewById(R.id.inst_mud_recall);
        readHistory.setOnClickListener(v -> {
            // readLatestHistory gets the app's external Reports/Sent directory and the app name; a
            // false result shows the error dialog, and success is handled by the observer below.
            if (!mReportViewModel.readLatestHistory(getContext().getExternalFilesDir("/Reports/Sent" + File.separator), getString(R.string.app_name))) {
                new HistoryErrorDialogFragment().show(getChildFragmentManager(), null);
            }
        });

        // Give UI a chance to fully restore itself if report just loaded from history
        mReportViewModel.getHistoryReaderResult().observe(getViewLifecycleOwner(), result -> {
            // Only a successful read reloads the sections; any other result leaves the page as it
            // is.
            if (result == ReportHistoryReader.Result.OK) {
                // The text fields already have watchers here, so each setText saves and
                // re-validates its section and expands the collapsible ones.
                loadSubscriberDetails();
                loadAccreditedInstallerDetails();
                loadComplexDetails();
                loadInstallInfo();
                loadInstallQuality();
                loadTechnicianComments();
            }
        });

        return view;
    }

    /**
     * The section object is taken once at the start; even though each setText fires the watcher
     * and replaces the section in the report, the remaining fields are still read from this loaded
     * copy.
     */
    private void loadSubscriberDetails() {
        McSubscriberDetails subscriberDetails = mReport.getSubscriberDetails();

        mSubscrName.setText(subscriberDetails.getName());
        mSubscrAddress.setText(subscriberDetails.getAddress());
        mSubscrBillingAddress.setText(subscriberDetails.getBillingAddress());
        mSubscrSmartCardNr.setText(subscriberDetails.getSmartCardNr());
        mSubscrContactNo.setText(subscriberDetails.getContactNo());
        mSubscrCustomerEmail.setText(subscriberDetails.getCustomerEmail());
        mSubscrPackageActivated.setText(subscriberDetails.getPackageActivated());
    }

    private void saveSubscriberDetails() {
        // Builds a new section object from all seven current texts and replaces the previous one
        // as a whole.
        mReport.setSubscriberDetails(new McSubscriberDetails(mSubscrName.getText().toString(),
                mSubscrAddress.getText().toString(),
                mSubscrBillingAddress.getText().toString(),
                mSubscrSmartCardNr.getText().toString(),
                mSubscrContactNo.getText().toString(),
                mSubscrCustomerEmail.getText().toString(),
                mSubscrPackageActivated.getText().toString() ));
    }

    /**
     * Restores selections through the update helpers, which leave a group untouched when the
     * stored value is null.
     */
    private void loadInstallInfo() {
        McInstallationInformation installationInformation = mReport.getInstallationInfo();

        updateSystemTypeForView(installationInformation.getInstallationType(), mSysType);
        mSwitchesType.setText(installationInformation.getSwitchesTypes());
        mFibreReading.setText(installationInformation.getFibreReading());
        mSatPointsNo.setText(installationInformation.getSatPointsNo());
        updateQualityForView(installationInformation.getApartmentQuality(), mApartmentQuality);
        updateQualityForView(installationInformation.getDishInstallationQuality(), mDishQuality);
        updateQualityForView(installationInformation.getHeadEndInstallationQuality(), mHeadEndQuality);
        mPowerLevel.setText(installationInformation.getPowerLevel());
    }

    /**
     * Besides the view fields, the LNB type and the CPE fibre information come from the view
     * model, so its current values are captured on each save.
     */
    private void saveInstallInfo(McReportViewModel mReportViewModel) {
        mReport.setInstallationInfo(new McInstallationInformation(mReportViewModel.lnbType.get(),
                getQualityFromView(mDishQuality), "", /* db opt */
                getQualityFromView(mHeadEndQuality),
                getSystemTypeFromView(mSysType),
                mSwitchesType.getText().toString(),
                mFibreReading.getText().toString(),
                getQualityFromView(mApartmentQuality),
                mSatPointsNo.getText().toString(),
                mPowerLevel.getText().toString(),
                mReportViewModel.createCpeFibreInformation()));
    }

    /**
     * Radio selections restored here also set the initial visibility states read by
     * updateInternetConn and updateDecoderConn later in onCreateView.
     */
    private void loadTechnicianComments() {
        McTechnicianComments technicianComments = mReport.getTechnicianComments();

        mComplyToStandards.setText(technicianComments.getCompliesToStandards());
        mGeneralComments.setText(technicianComments.getGeneralComments());
        updateInstallationTypeForView(technicianComments.getInstallationType(), mInstType);
        updateInternetConnectForView(technicianComments.getInternetConnectivity(), mInternetConnRG);
        updateDecoderConnectForView(technicianComments.getDecoderConnectivity(), mDecoderConnRG);
        updateConnectivityForView(technicianComments.getConnectivity(), mConnRG);
    }

    private void saveTechnicianComments() {
        // The whole comments section is rebuilt from the views; an unselected installation type is
        // stored as null and unchecked radio groups as UNDEFINED.
        mReport.setTechnicianComments(new McTechnicianComments(mComplyToStandards.getText().toString(),
                mGeneralComments.getText().toString(),
                getInstallationTypeFromView(mInstType),
                getInternetConnFromView(mInternetConnRG),
                getDecoderConnFromView(mDecoderConnRG),
                getConnectionFromView(mConnRG)));
    }

    /**
     * Each quality group is cleared and re-checked from the stored level; an UNDEFINED level
     * leaves it with nothing checked.
     */
    private void loadInstallQuality() {
        McInstallationQuality installationQuality = mReport.getInstallationQuality();

        updateQualityForView(installationQuality.getDishQuality(), mSudDishQuality);
        updateQualityForView(installationQuality.getCoaxialCableQuality(), mCoaxialQuality);
        updateQualityForView(installationQuality.getDecoderQuality(), mDecoderQuality);
    }

    private void saveAccreditedInstallerDetails() {
        // Replaces the installer section with the five current texts; the validators then test
        // each of them with isEmpty.
        mReport.setAccreditedInstallerData(new McAccreditedInstallerData(mCompanyNameEdit.getText().toString(),
                mInstalDetailsEdit.getText().toString(),
                mQualifNrEdit.getText().toString(),
                mAccredNrEdit.getText().toString(),
                mQualifLevelEdit.getText().toString()));
    }

    /**
     * Called both on creation and after a history reload; on reload each setText fires the
     * installer watcher.
     */
    private void loadAccreditedInstallerDetails() {
        McAccreditedInstallerData accredInstData = mReport.getAccreditedInstallerData();

        mCompanyNameEdit.setText(accredInstData.getCompanyName());
        mInstalDetailsEdit.setText(accredInstData.getInstallerDetails());
        mQualifNrEdit.setText(accredInstData.getQualifNr());
        mAccredNrEdit.setText(accredInstData.getAccreditationNr());
        mQualifLevelEdit.setText(accredInstData.getQualifLevel());
    }

    private void saveComplexDetails() {
        // Replaces the complex section with all five current texts on every keystroke in any of
        // them.
        mReport.setComplexDetails(new McComplexDetails(mComplexNameEdit.getText().toString(),
                mBodyNameEdit.getText().toString(),
                mPhysicalAddressEdit.getText().toString(),
                mPhoneNrEdit.getText().toString(),
                mCellNrEdit.getText().toString()));

    }

    /**
     * The loaded object is read once, so watcher saves triggered by the setText calls do not
     * change the values still to be copied.
     */
    private void loadComplexDetails() {
        McComplexDetails complexDetails = mReport.getComplexDetails();

        mComplexNameEdit.setText(complexDetails.getComplexName());
        mBodyNameEdit.setText(complexDetails.getBodyName());
        mPhysicalAddressEdit.setText(complexDetails.getAddress());
        mPhoneNrEdit.setText(complexDetails.getPhoneNr());
        mCellNrEdit.setText(complexDetails.getCellNr());
    }

    private void saveInstallQuality() {
        // All three levels are read again on every change, so the section always reflects the full
        // current selection.
        mReport.setInstallationQuality(new McInstallationQuality(getQualityFromView(mSudDishQuality),
                getQualityFromView(mCoaxialQuality),
                getQualityFromView(mDecoderQuality)));
    }

    /**
     * Maps the group's selected button id to a level; no selection or an unknown id gives
     * UNDEFINED, which the validators treat as missing.
     */
    private MultichoiceReport.QualityLevel getQualityFromView(BootstrapSelectionGroup bg) {
        MultichoiceReport.QualityLevel qualityLevel;

        switch (bg.getSelectedButtonId()) {
            case R.id.quality_excellent:
                qualityLevel = MultichoiceReport.QualityLevel.EXCELLENT;
                break;
            case R.id.quality_satisfactory:
                qualityLevel = MultichoiceReport.QualityLevel.SATIFACTORY;
                break;
            case R.id.quality_poor:
                qualityLevel = MultichoiceReport.QualityLevel.POOR;
                break;
            default:
                qualityLevel = MultichoiceReport.QualityLevel.UNDEFINED;
                break;

        }
        return qualityLevel;
    }

    /**
     * A null level leaves the group as it is; any other level first clears the group, so UNDEFINED
     * ends with no button checked.
     */
    private void updateQualityForView(MultichoiceReport.QualityLevel qualityLevel, BootstrapSelectionGroup bg) {
        if (qualityLevel == null) {
            return;
        }

        bg.uncheckAll();

        switch (qualityLevel) {
            case EXCELLENT:
                bg.setItemChecked(R.id.quality_excellent);
                break;
            case SATIFACTORY:
                bg.setItemChecked(R.id.quality_satisfactory);
                break;
            // POOR has no break and falls into the UNDEFINED/default break, which adds no further
            // effect.
            case POOR:
                bg.setItemChecked(R.id.quality_poor);
            case UNDEFINED:
            default:
                break;
        }
    }

    /**
     * Returns null when no known button is selected; validateTechnicianComments treats null as a
     * missing installation type.
     */
    private MultichoiceReport.InstallationType getInstallationTypeFromView(BootstrapSelectionGroup bg) {
        MultichoiceReport.InstallationType instType = null;

        switch (bg.getSelectedButtonId()) {
            case R.id.option_single_view:
                instType = MultichoiceReport.InstallationType.SINGLE_VIEW;
                break;
            case R.id.option_xtra_view:
                instType = MultichoiceReport.InstallationType.XTRA_VIEW;
                break;
            case R.id.option_3rd_view:
                instType = MultichoiceReport.InstallationType.THIRD_VIEW;
                break;
        }

        return instType;
    }

    /**
     * Unchecked (id -1) or an unknown id yields UNDEFINED rather than null.
     */
    private MultichoiceReport.ConnectivityOn getInternetConnFromView(RadioGroup rg) {
        MultichoiceReport.ConnectivityOn conn = MultichoiceReport.ConnectivityOn.UNDEFINED;

        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rb_option_internet_no:
                conn = MultichoiceReport.ConnectivityOn.NO;
                break;
            case R.id.rb_option_internet_yes:
                conn = MultichoiceReport.ConnectivityOn.YES;
                break;
        }

        return conn;
    }

    /**
     * Same mapping as for internet connectivity, but with the decoder group's button ids.
     */
    private MultichoiceReport.ConnectivityOn getDecoderConnFromView(RadioGroup rg) {
        MultichoiceReport.ConnectivityOn conn = MultichoiceReport.ConnectivityOn.UNDEFINED;

        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rb_option_decoder_no:
                conn = MultichoiceReport.ConnectivityOn.NO;
                break;
            case R.id.rb_option_decoder_yes:
                conn = MultichoiceReport.ConnectivityOn.YES;
                break;
        }

        return conn;
    }

    /**
     * LAN or WIFI from the checked button; anything else gives UNDEFINED.
     */
    private MultichoiceReport.ConnectivityType getConnectionFromView(RadioGroup rg) {
        MultichoiceReport.ConnectivityType conn = MultichoiceReport.ConnectivityType.UNDEFINED;

        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rb_option_lan:
                conn = MultichoiceReport.ConnectivityType.LAN;
                break;
            case R.id.rb_option_wifi:
                conn = MultichoiceReport.ConnectivityType.WIFI;
                break;
        }

        return conn;
    }

    /**
     * Null keeps the layout's default selection; otherwise the group is cleared and the matching
     * button checked.
     */
    private void updateInstallationTypeForView(MultichoiceReport.InstallationType installationType, BootstrapSelectionGroup bg) {
        if (installationType == null) {
            return; // default selection - no button checked
        }

        bg.uncheckAll();

        switch (installationType) {
            case SINGLE_VIEW:
                bg.setItemChecked(R.id.option_single_view);
                break;
            case XTRA_VIEW:
                bg.setItemChecked(R.id.option_xtra_view);
                break;
            // THIRD_VIEW falls through into default, which only breaks.
            case THIRD_VIEW:
                bg.setItemChecked(R.id.option_3rd_view);
            default:
                break;
        }
    }

    /**
     * Null leaves the group as it is, UNDEFINED clears it, and YES or NO checks the matching
     * button.
     */
    private void updateInternetConnectForView(MultichoiceReport.ConnectivityOn conn, RadioGroup rg) {
        if (conn == null) {
            return; // default selection - no button checked
        }

        rg.clearCheck();

        switch (conn) {
            case YES:
                rg.check(R.id.rb_option_internet_yes);
                break;
            case NO:
                rg.check(R.id.rb_option_internet_no);
                break;
            case UNDEFINED:
            default:
                break;
        }
    }

    /**
     * Same scheme as updateInternetConnectForView, using the decoder button ids.
     */
    private void updateDecoderConnectForView(MultichoiceReport.ConnectivityOn conn, RadioGroup rg) {
        if (conn == null) {
            return; // default selection - no button checked
        }

        rg.clearCheck();

        switch (conn) {
            case YES:
                rg.check(R.id.rb_option_decoder_yes);
                break;
            case NO:
                rg.check(R.id.rb_option_decoder_no);
                break;
            case UNDEFINED:
            default:
                break;
        }
    }

    /**
     * Restores LAN or WIFI; UNDEFINED ends with the group cleared.
     */
    private void updateConnectivityForView(MultichoiceReport.ConnectivityType conn, RadioGroup rg) {
        if (conn == null) {
            return; // default selection - no button checked
        }

        rg.clearCheck();

        switch (conn) {
            case LAN:
                rg.check(R.id.rb_option_lan);
                break;
            case WIFI:
                rg.check(R.id.rb_option_wifi);
                break;
            case UNDEFINED:
            default:
                break;
        }
    }

    /**
     * Yes shows the comments view and No removes it from the layout; with nothing checked, the
     * current visibility stays.
     */
    private void updateInternetConn(View conn) {
        switch (mInternetConnRG.getCheckedRadioButtonId()) {
            case R.id.rb_option_internet_yes:
                conn.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_option_internet_no:
                conn.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Unlike the internet case, No uses INVISIBLE, so the hidden group still takes up its space in
     * the layout.
     */
    private void updateDecoderConn(View conn) {
        switch (mDecoderConnRG.getCheckedRadioButtonId()) {
            case R.id.rb_option_decoder_yes:
                conn.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_option_decoder_no:
                conn.setVisibility(View.INVISIBLE);
                break;
        }
    }

    // A MandatoryFieldState is a collection of
    // - a TextView object
    // - a string resource associated with the TextView
    // - a reference value for the entire group in which the given TextView is supposed to get its color value from
    // - a persistent "invalid" flag
    static class MandatoryFieldState {
        /**
         * Caption view that gets recolored and re-labelled.
         */
        TextView tv;
        /**
         * String resource of the caption text, restored plainly when valid and with an asterisk
         * when invalid.
         */
        int capRes;
        /**
         * Despite its name this holds a color value, not a resource id; it is passed directly to
         * setTextColor when the field is valid.
         */
        int cachedColorRes;
        /**
         * Mutable, so validateSectionJobTypeRelative can clear it before validateSection reads it.
         */
        boolean invalid;

        MandatoryFieldState(TextView tv, int capRes, int cachedColorRes, boolean invalid) {
            this.tv = tv;
            this.capRes = capRes;
            this.cachedColorRes = cachedColorRes;
            this.invalid = invalid;
        }
    }

    /**
     * With a header, every field is recolored and the header turns invalid when at least one field
     * is invalid; the header's own invalid flag is ignored. For example, one empty field out of
     * seven marks that caption and the header red, and filling it restores both.
     */
    private void validateSection(MandatoryFieldState headerState, List<MandatoryFieldState> fields) {
        // First, let's see if header validation is at all desired
        if (headerState != null) {
            // Inits - if this is the plan then the header will be red as long as at least one of the
            // fields data is missing, or it'll just be colored back to "normal" - the reference value
            boolean invalid = false;

            // Roll the loop
            for (MandatoryFieldState fieldState : fields) {
                // Accumulate validation results
                invalid |= fieldState.invalid;

                // The field colors
                updateValidationState(fieldState.tv, fieldState.capRes, fieldState.cachedColorRes, fieldState.invalid);
            }

            // Header last - as cached in the headerState holder
            updateValidationState(headerState.tv, headerState.capRes, headerState.cachedColorRes, invalid);
        } else {
            // Header validation not desired, so that would be the case of a relatively small section - still, upon
            // entry, validation should take place anyway.
            // Validation for this section is simply a roll of the loop, skipping the header
            for (MandatoryFieldState fieldState : fields) {
                // Without a header only the field captions are updated.
                updateValidationState(fieldState.tv, fieldState.capRes, fieldState.cachedColorRes, fieldState.invalid);
            }
        }
    }

    /**
     * Clears every field's invalid flag when the report's job type is TECHNICAL_QA, and only then
     * delegates to validateSection.
     */
    private void validateSectionJobTypeRelative(MandatoryFieldState headerState, List<MandatoryFieldState> fields) {
        MultichoiceReport.JobType type = mReport.getJobType();
        // A null job type counts as non-technical, so missing fields are still flagged.
        boolean technicalJob = type != null && type.equals(MultichoiceReport.JobType.TECHNICAL_QA);

        // Disregard the invalid flag for this set of fields if this is a technical job
        for (MandatoryFieldState fieldState : fields) {
            // For example, an empty company name in a TECHNICAL_QA job gives true && false =
            // false, so its caption and the header keep their normal colors.
            fieldState.invalid = fieldState.invalid && !technicalJob;
        }

        // Finally, take the overall decision
        validateSection(headerState, fields);
    }

    // Let's always start with the header state since the below is just a boolean value, and what it is dependent on upon
    // entry is one and the same thing - individual states of all the fields contained by the section.
    private void validateSubscriberInfo(TextView header, TextView name, TextView addr, TextView postalAddr, TextView smartCardNr, TextView contactNr, TextView custEmail, TextView packageAct) {
        // The header's true flag has no effect, since validateSection computes the header state
        // from the fields. Each getter must return a non-null string for isEmpty to be called.
        validateSection(new MandatoryFieldState(header, R.string.subscriber_details, mCachedTextColorInverse, true /* whatever */),
                Arrays.asList(new MandatoryFieldState(name, R.string.Name, mCachedTextColor, mReport.getSubscriberDetails().getName().isEmpty()),
                        new MandatoryFieldState(addr, R.string.address, mCachedTextColor, mReport.getSubscriberDetails().getAddress().isEmpty()),
                        new MandatoryFieldState(postalAddr, R.string.postal_billing_address, mCachedTextColor, mReport.getSubscriberDetails().getBillingAddress().isEmpty()),
                        new MandatoryFieldState(smartCardNr, R.string.smart_card_nr, mCachedTextColor, mReport.getSubscriberDetails().getSmartCardNr().isEmpty()),
                        new MandatoryFieldState(contactNr, R.string.contact_no, mCachedTextColor, mReport.getSubscriberDetails().getContactNo().isEmpty()),
                        new MandatoryFieldState(custEmail, R.string.customer_email, mCachedTextColor, mReport.getSubscriberDetails().getCustomerEmail().isEmpty()),
                        new MandatoryFieldState(packageAct, R.string.package_activated, mCachedTextColor, mReport.getSubscriberDetails().getPackageActivated().isEmpty())));
    }

    private void validateAccredInstDetails(TextView header, TextView compName, TextView accredInst, TextView qualifNr, TextView accredNr, TextView qualifLvl) {
        // Goes through the job-type variant, so technical QA jobs are exempt from these five
        // mandatory fields.
        validateSectionJobTypeRelative(new MandatoryFieldState(header, R.string.installer_details, mCachedTextColorInverse, true /* whatever */),
                Arrays.asList(new MandatoryFieldState(compName, R.string.company_name, mCachedTextColor, mReport.getAccreditedInstallerData().getCompanyName().isEmpty()),
                        new MandatoryFieldState(accredInst, R.string.installer_details, mCachedTextColor, mReport.getAccreditedInstallerData().getInstallerDetails().isEmpty()),
                        new MandatoryFieldState(qualifNr, R.string.qualif_number, mCachedTextColor, mReport.getAccreditedInstallerData().getQualifNr().isEmpty()),
                        new MandatoryFieldState(accredNr, R.string.accred_no, mCachedTextColor, mReport.getAccreditedInstallerData().getAccreditationNr().isEmpty()),
                        new MandatoryFieldState(qualifLvl, R.string.qualif_level, mCachedTextColor, mReport.getAccreditedInstallerData().getQualifLevel().isEmpty())));
    }

    private void validateComplexDetails(TextView header, TextView complxName, TextView bodyName, TextView address, TextView phoneNr, TextView cellNr) {
        validateSection(new MandatoryFieldState(header, R.string.complex_details, mCachedTextColorInverse, true /* whatever */),
                Arrays.asList(new MandatoryFieldState(complxName, R.string.complex_name, mCachedTextColor, mReport.getComplexDetails().getComplexName().isEmpty()),
                        new MandatoryFieldState(bodyName, R.string.body_name, mCachedTextColor, mReport.getComplexDetails().getBodyName().isEmpty()),
                        new MandatoryFieldState(address, R.string.physical_address, mCachedTextColor, mReport.getComplexDetails().getAddress().isEmpty()),
                        new MandatoryFieldState(phoneNr, R.string.tel_number, mCachedTextColor, mReport.getComplexDetails().getPhoneNr().isEmpty()),
                        new MandatoryFieldState(cellNr, R.string.cell_number, mCachedTextColor, mReport.getComplexDetails().getCellNr().isEmpty())));
    }

    private void validateTechnicianComments(TextView compliesTV, TextView generalCommTV, TextView instTypeTV) {
        // Only the complies and general comment texts and the installation type are checked; the
        // radio groups are not.
        validateSection(null, // no header state for technician comments
                Arrays.asList(new MandatoryFieldState(compliesTV, R.string.inst_complying_with_multichoice, mCachedTextColor, mReport.getTechnicianComments().getCompliesToStandards().isEmpty()),
                        new MandatoryFieldState(generalCommTV, R.string.general_comments, mCachedTextColor, mReport.getTechnicianComments().getGeneralComments().isEmpty()),
                        new MandatoryFieldState(instTypeTV, R.string.inst_type, mCachedTextColor, mReport.getTechnicianComments().getInstallationType() == null)));
    }

    /**
     * Only the three quality levels are mandatory here; a level counts as missing only when it
     * equals UNDEFINED, so a null level is not flagged.
     */
    private void validateInstallationInfo(TextView dishMudQT, TextView headEndQT, TextView apartmentQT) {
        validateSection(null, // no header state for installation info validation at this stage
                Arrays.asList(new MandatoryFieldState(dishMudQT, R.string.quality_dish_inst, mCachedTextColor, mReport.getInstallationInfo().getDishInstallationQuality() == MultichoiceReport.QualityLevel.UNDEFINED),
                        new MandatoryFieldState(headEndQT, R.string.quality_head_end_inst, mCachedTextColor, mReport.getInstallationInfo().getHeadEndInstallationQuality() == MultichoiceReport.QualityLevel.UNDEFINED),
                        new MandatoryFieldState(apartmentQT, R.string.quality_apartment_inst, mCachedTextColor, mReport.getInstallationInfo().getApartmentQuality() == MultichoiceReport.QualityLevel.UNDEFINED)));
    }

    /**
     * Same UNDEFINED test, applied to the three levels of the installation quality section.
     */
    private void validateInstallationQuality(TextView dishSudQT, TextView coaxialQT, TextView decoderQT) {
        validateSection(null, // no header state for installation quality validation at this stage
                Arrays.asList(new MandatoryFieldState(dishSudQT, R.string.quality_dish_inst, mCachedTextColor, mReport.getInstallationQuality().getDishQuality() == MultichoiceReport.QualityLevel.UNDEFINED),
                        new MandatoryFieldState(coaxialQT, R.string.quality_coaxial_inst, mCachedTextColor, mReport.getInstallationQuality().getCoaxialCableQuality() == MultichoiceReport.QualityLevel.UNDEFINED),
                        new MandatoryFieldState(decoderQT, R.string.quality_decoder_inst, mCachedTextColor, mReport.getInstallationQuality().getDecoderQuality() == MultichoiceReport.QualityLevel.UNDEFINED)));
    }

    /**
     * Invalid captions get the resource text plus an asterisk, e.g. "Address" becomes "Address*",
     * and the red color; valid captions get the plain text and the passed-in color back.
     */
    private void updateValidationState(TextView tv, int resId, int aux, boolean invalid) {
        if (invalid) {
            tv.setText(String.format("%s*", getString(resId)));
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.lanvalixUnicableRed));
        } else {
            // Simple text change call
            tv.setText(resId);

            // Restore the caption's color, as well, so that we're all back to normality
            tv.setTextColor(aux);
        }
    }

    /**
     * Returns null when no system type button is selected; callers store that null in the
     * installation information.
     */
    private MultichoiceReport.SystemType getSystemTypeFromView(BootstrapSelectionGroup bg) {
        switch (bg.getSelectedButtonId()) {
            case R.id.option_2cable:
                return MultichoiceReport.SystemType.TWO_CABLE;
            case R.id.option_4cable:
                return MultichoiceReport.SystemType.FOUR_CABLE;
            case R.id.option_hybrid:
                return MultichoiceReport.SystemType.HYBRID;
            case R.id.option_single_cable:
                return MultichoiceReport.SystemType.SINGLE_CABLE;
            default:
                return null;
        }
    }

    /**
     * Null keeps the default selection; otherwise the group is cleared and the button for the
     * stored type is checked.
     */
    private void updateSystemTypeForView(MultichoiceReport.SystemType sysType, BootstrapSelectionGroup bg) {
        if (sysType == null) {
            return; // default selection - no button checked
        }

        bg.uncheckAll();

        switch (sysType) {
            case SINGLE_CABLE: {
                bg.setItemChecked(R.id.option_single_cable);
                break;
            }
            case TWO_CABLE: {
                bg.setItemChecked(R.id.option_2cable);
                break;
            }
            case FOUR_CABLE: {
                bg.setItemChecked(R.id.option_4cable);
                break;
            }
            case HYBRID: {
                bg.setItemChecked(R.id.option_hybrid);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Callback contract with a single URI-taking method.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // syntactic sugar
    static class SubscriberDetailsTitles {
        /**
         * The title holders exist because the lambdas in onCreateView may only capture effectively
         * final locals; a final holder object lets callbacks see views assigned to its fields
         * later.
         */
        TextView headerT;
        TextView subNameT;
        TextView subAddressT;
        TextView subPostalAddressTV;
        TextView subSmartCardNrTV;
        TextView subContactT;
        TextView subCustomerEmailTV;
        TextView subPackageActivatedTV;
    }

    // more syntactic sugar
    static class AccredInstDetailsTitles {
        /**
         * Filled after connectorObservable is created, which works because that callback reads
         * these fields only when it fires.
         */
        TextView headerT;
        TextView accredCNameT;
        TextView accredInstT;
        TextView accredQNrT;
        TextView accredANrT;
        TextView accredQLT;
    }

    // more syntactic sugar
    static class ComplexDetailsTitles {
        TextView headerT;
        /**
         * Read by every complex-details validation call; headerT may be null when the header has
         * no TextView child.
         */
        TextView complexNameT;
        TextView bodyNameT;
        TextView addressT;
        TextView phoneNrT;
        TextView cellNrT;
    }

    // more syntactic sugar
    static class InstallationInfoTitles {
        /**
         * Caption views of the three MUD quality groups, recolored by validateInstallationInfo.
         */
        TextView dishMudQT;
        TextView headEndQT;
        TextView apartmentQT;
    }

    // more syntactic sugar
    static class TechCommentsTitles {
        /**
         * Caption views of the three validated technician comment fields.
         */
        TextView complyToStandardsT;
        TextView generalCommentsT;
        TextView instTypeT;
    }

    // more syntactic sugar
    static class InstallationQualityTitles {
        /**
         * Caption views of the three SUD quality groups, recolored by validateInstallationQuality.
         */
        TextView dishSudQT;
        TextView coaxialQT;
        TextView decoderQT;
    }

    /**
     * Confirmation dialog for clearing the report; the actual clearing is left to the hosting
     * activity through onClearReportClicked.
     */
    public static class ClearReportDialogFragment extends DialogFragment {
        private OnFragmentInteractionListener mListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Yes forwards to the listener; a null No listener just dismisses the dialog.
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.warn_clear_report)
                    .setPositiveButton(R.string.response_yes, (dialog1, which) -> mListener.onClearReportClicked())
                    .setNegativeButton(R.string.response_no, null)
                    .create();

            // The window exists once the dialog is created, so it can be anchored to the top of
            // the screen before it is returned.
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();

            return dialog;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // The context passed here is the hosting activity, which must implement the nested
            // listener or attaching fails immediately.
            if (context instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared on detach so that the dialog does not keep a reference to the activity.
            mListener = null;
        }

        /**
         * Implemented by the activity to perform the report reset.
         */
        public interface OnFragmentInteractionListener {
            void onClearReportClicked();
        }
    }

    /**
     * Plain notice shown when readLatestHistory returns false.
     */
    public static class HistoryErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the same style and alert icon as the clear dialog; OK only dismisses it.
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("No history report available")
                    .setPositiveButton("OK", null)
                    .create();

            // Anchored to the top of the window like the clear-report dialog.
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();

            return dialog;
        }
    }
}
