/*
 * Keeps an McReportViewModel's observable report fields and the views of the MUD/SUD installation
 * details page in step, in both directions. When one of the view model's fields changes, a bit is
 * set in mDirtyFlags and a rebind is requested. executeBindings then takes and clears that mask,
 * re-reads only the fields whose bits are set, and pushes the values into selection groups, radio
 * groups, text fields, McReportBinding section helpers and validation labels. In the other
 * direction, inverse listeners installed on a full pass read the user's choice or typed text and
 * write it into whichever view model is current at that moment. The included quality group binding
 * shares this cycle: lifecycle owner, invalidation, pending state and execution are all forwarded
 * to it.
 */
package tv.lanvalix.unicableclient.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import tv.lanvalix.unicableclient.BR;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportBinding;
import tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportConverters;
import tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel;

/**
 * Binds a layout of 142 mapped views; only some of them carry expressions, and the rest are passed
 * to the superclass as plain view fields. Every expression hangs off the single view model
 * variable.
 */
public class FragmentInstallationPageMcMudSudDetailsBindingImpl extends FragmentInstallationPageMcMudSudDetailsBinding {

    /**
     * Describes the one included layout: which parent view hosts it, the binding index its binding
     * lands at, and which layout resource it is inflated from.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Sized 142 to match the count given to mapBindings, so every binding index used in this
        // class has a slot.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(142);
        // The view at binding index 13 hosts the quality group layout, whose binding is stored at
        // index 34. That index is the only entry cast to QualityBootstrapGroupBindingBinding in
        // the private constructor, and setContainedBinding later adopts it as a child.
        sIncludes.setIncludes(13, 
            new String[] {"quality_bootstrap_group_binding"},
            new int[] {34},
            new int[] {tv.lanvalix.unicableclient.R.layout.quality_bootstrap_group_binding});
        // Maps layout ids to binding indices for views that mapBindings finds by id rather than by
        // a binding tag. Indices 28 to 141 all come from this table, so adding an id-only view
        // needs a new entry at the next free index, with both 142 counts raised together.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sud_dish_quality, 28);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_coaxial_quality, 29);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_decoder_quality, 30);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_mud_dish_quality, 31);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_head_end_quality, 32);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_apartment_quality, 33);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView108, 35);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView109, 36);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_mud, 37);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_sud, 38);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_accreditation, 39);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_validation_qa, 40);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_site_inspection_qa, 41);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_technicial_call, 42);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView111, 43);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.voucher_claim_edit, 44);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_header, 45);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView89, 46);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_details_expand, 47);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_name_title, 48);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_subscriber_name, 49);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_address_title, 50);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_subscriber_address, 51);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_billing_title, 52);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_billing_address, 53);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_smart_card_title, 54);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_smart_card_nr, 55);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_contact_title, 56);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_contact_nr, 57);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_customer_email_title, 58);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_customer_email, 59);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_package_activated_title, 60);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sub_package_activated, 61);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_accred_header, 62);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView63, 63);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_accred_details_expand, 64);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_company_name_title, 65);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_company_name, 66);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_details_title, 67);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_details, 68);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_qualif_nr_title, 69);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_qualif_nr, 70);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_accredit_nr_title, 71);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_accredit_nr, 72);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_qualif_level_title, 73);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.installer_qualif_level, 74);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView103, 75);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_sud_dish_quality_title, 76);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_coaxial_quality_title, 77);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_decoder_quality_title, 78);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_complex_details_header, 79);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView65, 80);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_complex_details_expand, 81);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_complex_name_title, 82);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_complex_name, 83);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_body_name_title, 84);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_body_name, 85);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_phys_address_title, 86);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_phys_address, 87);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_phone_nr_title, 88);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_phone_nr, 89);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_cell_nr_title, 90);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_cell_nr, 91);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView90, 92);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView92, 93);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_fibre_lnb, 94);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_other_lnb, 95);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_mud_dish_quality_title, 96);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_head_end_quality_title, 97);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView94, 98);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.sys_type, 99);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_single_cable, 100);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_2cable, 101);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_4cable, 102);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_hybrid, 103);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView95, 104);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_switches_type, 105);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView97, 106);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_fibre_reading, 107);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_apartment_quality_title, 108);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_overlay, 109);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_dedicated, 110);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_zinwell, 111);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_gi, 112);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_other, 113);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_yes, 114);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_no, 115);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_mud_comments, 116);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView99, 117);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_type_title, 118);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_type, 119);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_single_view, 120);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_xtra_view, 121);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.option_3rd_view, 122);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_internet_connect, 123);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView86, 124);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_internet_yes, 125);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_internet_no, 126);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_comments_network, 127);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_decoder_connect, 128);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView87, 129);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_decoder_yes, 130);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_decoder_no, 131);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_connectivity, 132);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.textView88, 133);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_wifi, 134);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.rb_option_lan, 135);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_comply_to_standards_title, 136);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_comply_to_standards, 137);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_general_comments_title, 138);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_general_comments, 139);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_mud_clear, 140);
        sViewsWithIds.put(tv.lanvalix.unicableclient.R.id.inst_mud_recall, 141);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    /**
     * Binding index 10, kept as a private field because it has an expression but no superclass
     * field. It gets the same matchOtherJobType call as instMudFibreLnb.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView10;
    // variables
    private long mDirtyFlags = 0xffffffffffffffffL;
    /**
     * Holds the quality listener last handed to setBindingInverseListener, so the next full pass
     * can detach it before attaching the current one. It starts as null, so the first pass has
     * nothing to remove.
     */
    private InverseBindingListener mOldEventQualityModel;
    /**
     * Writes radio-group selections back to viewModel.cwdmInstalled. setListeners attaches it on a
     * full pass, and it fires whenever the checked button changes, including a change made by
     * setCheckedButton during a rebind.
     */
    private InverseBindingListener instCwdmInstalledCheckedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of RadioGroupBindingAdapter.setCheckedButton(instCwdmInstalled, McReportConverters.connectivityToButtonId(viewModel.cwdmInstalled.get()))
            //         is McReportConverters.buttonIdToConnectivity(instCwdmInstalled.getCheckedRadioButtonId())
            int callbackArg_0 = instCwdmInstalled.getCheckedRadioButtonId();
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            // The view model is read on every event rather than captured at install time.
            // Replacing it with setViewModel therefore redirects edits without reinstalling this
            // listener, and with no view model the selection is simply dropped.
            if (viewModel != null) {
                // viewModel.cwdmInstalled
                McReportViewModel.ObservableRegularField<MultichoiceReport.ConnectivityOn> viewModelCwdmInstalled = viewModel.cwdmInstalled;
                // A null field also drops the value silently instead of throwing.
                if (viewModelCwdmInstalled != null) {
                    // McReportConverters turns the checked id back into a ConnectivityOn value.
                    // getCheckedRadioButtonId returns -1 when no button is checked, and the
                    // converter decides what that becomes.
                    viewModelCwdmInstalled.set(McReportConverters.buttonIdToConnectivity(callbackArg_0));
                }
            }
        }
    };
    /**
     * Installed on instFibreInst through McReportBinding.setBootstrapGroupListener. When that
     * group reports a change, getFibreInstTypeButtonId turns the selection into a
     * FibreInstallationType, which is stored in viewModel.fibreInstType.
     */
    private InverseBindingListener fibreInstSelectedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of McReportBinding.selectFibreInstTypeButton(instFibreInst, viewModel.fibreInstType.get())
            //         is McReportBinding.getFibreInstTypeButtonId(instFibreInst)
            MultichoiceReport.FibreInstallationType callbackArg_0 = McReportBinding.getFibreInstTypeButtonId(instFibreInst);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            // As in every listener here, the choice is stored nowhere when there is no view model
            // or no field.
            if (viewModel != null) {
                // viewModel.fibreInstType
                McReportViewModel.ObservableRegularField<MultichoiceReport.FibreInstallationType> viewModelFibreInstType = viewModel.fibreInstType;
                if (viewModelFibreInstType != null) {
                    viewModelFibreInstType.set(callbackArg_0);
                }
            }
        }
    };
    /**
     * Attached as the after-text-changed watcher on the RFS number field, so every edit copies the
     * whole current text into the view model's RFS number field. That set marks bit 0x1, and the
     * next pass writes the text back. TextViewBindingAdapter.setText skips text whose content
     * already matches, which keeps the round trip from looping or moving the cursor.
     */
    private InverseBindingListener freshdeskRfsNrTextListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of instFreshdeskRfsNr.getText()
            //         is viewModel.freshDeskRfsNr.set((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(instFreshdeskRfsNr);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.freshDeskRfsNr
                ObservableField<java.lang.String> freshDeskRfsNr = viewModel.freshDeskRfsNr;
                if (freshDeskRfsNr != null) {
                    freshDeskRfsNr.set(callbackArg_0);
                }
            }
        }
    };
    /**
     * Unlike the other listeners, this one is a PropertyChangedInverseListener created for
     * property id 1. It runs when the included quality binding reports that property as changed,
     * and it copies getQualityModel() into viewModel.ftuInstQuality. It is attached with
     * setBindingInverseListener rather than a view adapter.
     */
    private ViewDataBinding.PropertyChangedInverseListener ftuQualityModelListener = new ViewDataBinding.PropertyChangedInverseListener(1) {
        @Override
        public void onChange() {
            // Inverse of instFtuQuality.setQualityModel(viewModel.ftuInstQuality.get())
            //         is instFtuQuality.getQualityModel()
            tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel callbackArg_0 = instFtuQuality.getQualityModel();
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.ftuInstQuality
                McReportViewModel.ObservableRegularField<MultichoiceReport.QualityLevel> ftuInstQuality = viewModel.ftuInstQuality;
                if (ftuInstQuality != null) {
                    ftuInstQuality.set(callbackArg_0);
                }
            }
        }
    };
    /**
     * Installed on instFtuType through setBindingInverseListener's sibling helper
     * setBootstrapGroupListener. getFtuTypeButtonId turns the current selection into an FtuType,
     * which is stored in viewModel.ftuType.
     */
    private InverseBindingListener ftuTypeSelectedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of McReportBinding.selectFtuTypeButton(instFtuType, viewModel.ftuType.get())
            //         is McReportBinding.getFtuTypeButtonId(instFtuType)
            MultichoiceReport.FtuType callbackArg_0 = McReportBinding.getFtuTypeButtonId(instFtuType);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.ftuType
                McReportViewModel.ObservableRegularField<MultichoiceReport.FtuType> viewModelFtuType = viewModel.ftuType;
                if (viewModelFtuType != null) {
                    viewModelFtuType.set(callbackArg_0);
                }
            }
        }
    };
    /**
     * Copies the patch lead length as raw text on every edit. No number parsing happens here, so
     * whatever was typed, including an empty string, reaches the view model unchanged.
     */
    private InverseBindingListener patchLeadLengthTextListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of instPatchLeadLength.getText()
            //         is viewModel.patchLeadLength.set((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(instPatchLeadLength);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.patchLeadLength
                McReportViewModel.ObservableRegularField<java.lang.String> patchLeadLength = viewModel.patchLeadLength;
                if (patchLeadLength != null) {
                    patchLeadLength.set(callbackArg_0);
                }
            }
        }
    };
    /**
     * Copies the patch lead type text on every edit. The next pass then recomputes its validation
     * flag from the stored value.
     */
    private InverseBindingListener patchLeadTypeTextListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of instPatchLeadType.getText()
            //         is viewModel.patchLeadType.set((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(instPatchLeadType);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.patchLeadType
                McReportViewModel.ObservableRegularField<java.lang.String> patchLeadType = viewModel.patchLeadType;
                if (patchLeadType != null) {
                    patchLeadType.set(callbackArg_0);
                }
            }
        }
    };
    /**
     * Stores the job type chosen in optionsJobType. The job type holder is the only field that
     * also reports property ids 2 and 3; onChangeViewModelJobType shows how those are split.
     */
    private InverseBindingListener jobTypeSelectedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of McReportBinding.selectJobTypeButton(optionsJobType, viewModel.jobType.value)
            //         is McReportBinding.getJobTypeButtonId(optionsJobType)
            MultichoiceReport.JobType callbackArg_0 = McReportBinding.getJobTypeButtonId(optionsJobType);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.jobType
                McReportViewModel.ObservableJobType viewModelJobType = viewModel.jobType;
                // The holder exposes setValue/getValue and isValid instead of set/get;
                // executeBindings reads the value and the valid flag separately.
                if (viewModelJobType != null) {
                    viewModelJobType.setValue(callbackArg_0);
                }
            }
        }
    };
    /**
     * Stores the LNB type chosen in optionsLnbType. On the next pass that value also decides which
     * LNB-specific sections are matched and which label the sat points/power text shows.
     */
    private InverseBindingListener lnbTypeSelectedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of McReportBinding.selectLnbTypeButton(optionsLnbType, viewModel.lnbType.get())
            //         is McReportBinding.getLnbTypeButtonId(optionsLnbType)
            MultichoiceReport.LnbType callbackArg_0 = McReportBinding.getLnbTypeButtonId(optionsLnbType);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.lnbType
                McReportViewModel.ObservableRegularField<MultichoiceReport.LnbType> lnbType = viewModel.lnbType;
                if (lnbType != null) {
                    lnbType.set(callbackArg_0);
                }
            }
        }
    };
    /**
     * Stores the report type chosen in optionsReportType. On the next pass, matchMud and matchSud
     * run again for the installation info sections and the CPE fibre option.
     */
    private InverseBindingListener reportTypeSelectedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of McReportBinding.selectReportTypeButton(optionsReportType, viewModel.reportType.get())
            //         is McReportBinding.getReportTypeButtonId(optionsReportType)
            MultichoiceReport.ReportType callbackArg_0 = McReportBinding.getReportTypeButtonId(optionsReportType);
            // localize variables for thread safety
            // viewModel
            McReportViewModel viewModel = mViewModel;

            if (viewModel != null) {
                // viewModel.reportType
                ObservableField<MultichoiceReport.ReportType> reportType = viewModel.reportType;
                if (reportType != null) {
                    reportType.set(callbackArg_0);
                }
            }
        }
    };

    /**
     * Public entry point. mapBindings walks the inflated root once and fills a 142-slot array
     * using sIncludes and sViewsWithIds. The private constructor then distributes that array.
     */
    public FragmentInstallationPageMcMudSudDetailsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 142, sIncludes, sViewsWithIds));
    }
    private FragmentInstallationPageMcMudSudDetailsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 11 is the number of local observable slots, matching localFieldId 0 to 10 in
        // onFieldChange. The array entries that follow are cast in the superclass's parameter
        // order, so each cast and index must line up with that order.
        super(bindingComponent, root, 11
            , (com.github.aakira.expandablelayout.ExpandableRelativeLayout) bindings[64]
            , (android.widget.LinearLayout) bindings[62]
            , (android.view.View) bindings[33]
            , (android.widget.TextView) bindings[108]
            , (android.widget.EditText) bindings[53]
            , (android.widget.EditText) bindings[85]
            , (android.widget.TextView) bindings[84]
            , (android.widget.EditText) bindings[91]
            , (android.widget.TextView) bindings[90]
            , (android.view.View) bindings[29]
            , (android.widget.TextView) bindings[77]
            , (android.widget.LinearLayout) bindings[127]
            , (com.github.aakira.expandablelayout.ExpandableRelativeLayout) bindings[81]
            , (android.widget.LinearLayout) bindings[79]
            , (android.widget.EditText) bindings[83]
            , (android.widget.TextView) bindings[82]
            , (android.widget.EditText) bindings[137]
            , (android.widget.TextView) bindings[136]
            , (android.widget.RadioGroup) bindings[132]
            , (android.widget.EditText) bindings[57]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.RadioGroup) bindings[19]
            , (android.widget.RadioGroup) bindings[128]
            , (android.view.View) bindings[30]
            , (android.widget.TextView) bindings[78]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[15]
            , (android.widget.EditText) bindings[107]
            , (android.widget.EditText) bindings[3]
            , (tv.lanvalix.unicableclient.databinding.QualityBootstrapGroupBindingBinding) bindings[34]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[17]
            , (android.widget.EditText) bindings[139]
            , (android.widget.TextView) bindings[138]
            , (android.view.View) bindings[32]
            , (android.widget.TextView) bindings[97]
            , (android.widget.RadioGroup) bindings[123]
            , (android.widget.TextView) bindings[4]
            , (android.widget.Button) bindings[140]
            , (android.widget.LinearLayout) bindings[116]
            , (android.view.View) bindings[31]
            , (android.widget.TextView) bindings[96]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.Button) bindings[141]
            , (android.widget.EditText) bindings[22]
            , (android.widget.EditText) bindings[24]
            , (android.widget.EditText) bindings[89]
            , (android.widget.TextView) bindings[88]
            , (android.widget.EditText) bindings[87]
            , (android.widget.TextView) bindings[86]
            , (android.widget.EditText) bindings[27]
            , (android.widget.EditText) bindings[26]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[50]
            , (android.widget.TextView) bindings[52]
            , (android.widget.TextView) bindings[56]
            , (android.widget.EditText) bindings[59]
            , (android.widget.TextView) bindings[58]
            , (com.github.aakira.expandablelayout.ExpandableRelativeLayout) bindings[47]
            , (android.widget.LinearLayout) bindings[45]
            , (android.widget.TextView) bindings[48]
            , (android.widget.EditText) bindings[61]
            , (android.widget.TextView) bindings[60]
            , (android.widget.EditText) bindings[55]
            , (android.widget.TextView) bindings[54]
            , (android.widget.EditText) bindings[51]
            , (android.widget.EditText) bindings[49]
            , (android.view.View) bindings[28]
            , (android.widget.TextView) bindings[76]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.EditText) bindings[105]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[119]
            , (android.widget.TextView) bindings[118]
            , (android.widget.EditText) bindings[72]
            , (android.widget.TextView) bindings[71]
            , (android.widget.EditText) bindings[66]
            , (android.widget.TextView) bindings[65]
            , (android.widget.EditText) bindings[68]
            , (android.widget.TextView) bindings[67]
            , (android.widget.EditText) bindings[74]
            , (android.widget.TextView) bindings[73]
            , (android.widget.EditText) bindings[70]
            , (android.widget.TextView) bindings[69]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[101]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[122]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[102]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[39]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[6]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[110]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[94]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[112]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[103]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[37]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[113]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[95]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[109]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[100]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[120]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[41]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[38]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[42]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[40]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[121]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[111]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[5]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[9]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[1]
            , (android.widget.RadioButton) bindings[131]
            , (android.widget.RadioButton) bindings[130]
            , (android.widget.RadioButton) bindings[126]
            , (android.widget.RadioButton) bindings[125]
            , (android.widget.RadioButton) bindings[135]
            , (android.widget.RadioButton) bindings[115]
            , (android.widget.RadioButton) bindings[134]
            , (android.widget.RadioButton) bindings[114]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[99]
            , (android.widget.TextView) bindings[75]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[36]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[43]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[63]
            , (android.widget.TextView) bindings[80]
            , (android.widget.TextView) bindings[124]
            , (android.widget.TextView) bindings[129]
            , (android.widget.TextView) bindings[133]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[92]
            , (android.widget.TextView) bindings[93]
            , (android.widget.TextView) bindings[98]
            , (android.widget.TextView) bindings[104]
            , (android.widget.TextView) bindings[106]
            , (android.widget.TextView) bindings[117]
            , (android.widget.EditText) bindings[44]
            );
        // Clears the binding tag on each view that carries an expression, once mapBindings has
        // used that tag to locate the view.
        this.instCpeFibreInfo.setTag(null);
        this.instCwdmInstalled.setTag(null);
        this.instFibreInst.setTag(null);
        this.instFreshdeskRfsNr.setTag(null);
        // Makes the included quality binding a child of this one, so it takes part in this
        // binding's rebind cycle.
        setContainedBinding(this.instFtuQuality);
        this.instFtuType.setTag(null);
        this.instJobTypeTitle.setTag(null);
        this.instMudFibreLnb.setTag(null);
        this.instMudInstInfo.setTag(null);
        this.instMudOtherLnb.setTag(null);
        this.instPatchLeadLength.setTag(null);
        this.instPatchLeadType.setTag(null);
        this.instPowerLevel.setTag(null);
        this.instSatPointsNo.setTag(null);
        this.instSatPointsPowerText.setTag(null);
        this.instSudInstInfo.setTag(null);
        // Index 0 is the layout's root FrameLayout.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (android.widget.LinearLayout) bindings[10];
        this.mboundView10.setTag(null);
        this.optionCpeFibre.setTag(null);
        this.optionsJobType.setTag(null);
        this.optionsLnbType.setTag(null);
        this.optionsReportType.setTag(null);
        this.textView107.setTag(null);
        this.textView110.setTag(null);
        this.textView112.setTag(null);
        this.textView113.setTag(null);
        this.textView114.setTag(null);
        this.textView115.setTag(null);
        this.textView116.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Starts the first full pass. Every block in executeBindings fires, so every view is
        // written and every inverse listener is installed once.
        invalidateAll();
    }

    /**
     * Replaces the mask instead of adding to it. 0x4000 alone is enough because every read and
     * write mask in executeBindings contains it, and it also overwrites the all-ones starting
     * value before any pass runs.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4000L;
        }
        // The include is invalidated here too, so its own full pass is already pending when
        // executeBindingsOn runs it at the end of this binding's pass.
        instFtuQuality.invalidateAll();
        // Only schedules executeBindings; no view is written at this point.
        requestRebind();
    }

    /**
     * Reports work waiting either in this binding's mask or in the included quality group.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pass pending only in the include still counts, because this binding's executeBindings
        // is what runs it.
        if (instFtuQuality.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Id 4 is the only variable this layout knows, and it is routed to setViewModel. Any other id
     * returns false so the caller can tell the value was not applied. A value of another type
     * makes the cast throw ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (4 == variableId) {
            setViewModel((McReportViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable McReportViewModel ViewModel) {
        // The new reference is stored before the flag is set, so the next pass reads it. The old
        // view model's fields stay registered until that pass calls updateRegistration with the
        // new fields, or with null.
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x800 is in every read mask, so a new view model makes the next pass re-read and
            // re-register all of its fields. No listener is reinstalled.
            mDirtyFlags |= 0x800L;
        }
        // Notifies observers of this binding that property 4 changed.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Hands the same owner to the included quality binding, so both bindings observe with one
        // lifecycle.
        instFtuQuality.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * The base class calls this when an observable registered under localFieldId notifies. Each
     * case casts to that field's type and sets its dirty bit. Returning true makes the base class
     * schedule a rebind; false leaves the change ignored.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot n maps to bit 1<<n: 0 RFS number, 1 reportType, 2 patchLeadType, 3 cwdmInstalled, 4
        // jobType, 5 ftuInstQuality, 6 the quality include, 7 fibreInstType, 8 patchLeadLength, 9
        // ftuType, 10 lnbType. Bits 0x800 to 0x4000 are taken by the view model, the two job type
        // properties and the full pass.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelFreshDeskRfsNr((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelReportType((androidx.databinding.ObservableField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ReportType>) object, fieldId);
            case 2 :
                return onChangeViewModelPatchLeadType((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewModelCwdmInstalled((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ConnectivityOn>) object, fieldId);
            case 4 :
                return onChangeViewModelJobType((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableJobType) object, fieldId);
            case 5 :
                return onChangeViewModelFtuInstQuality((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel>) object, fieldId);
            case 6 :
                return onChangeInstFtuQuality((tv.lanvalix.unicableclient.databinding.QualityBootstrapGroupBindingBinding) object, fieldId);
            case 7 :
                return onChangeViewModelFibreInstType((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FibreInstallationType>) object, fieldId);
            case 8 :
                return onChangeViewModelPatchLeadLength((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<java.lang.String>) object, fieldId);
            case 9 :
                return onChangeViewModelFtuType((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FtuType>) object, fieldId);
            case 10 :
                return onChangeViewModelLnbType((tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.LnbType>) object, fieldId);
        }
        // An id outside 0 to 10 is never registered here and is reported as unhandled.
        return false;
    }
    /**
     * Only an all-properties notification counts; any other property id is ignored.
     * ObservableField.set notifies that way, so setting the RFS number sets bit 0x1, and the next
     * pass runs the blocks masked 0x4801.
     */
    private boolean onChangeViewModelFreshDeskRfsNr(androidx.databinding.ObservableField<java.lang.String> ViewModelFreshDeskRfsNr, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * An all-properties change of the report type sets 0x2, which the 0x4802 read and write blocks
     * test.
     */
    private boolean onChangeViewModelReportType(androidx.databinding.ObservableField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ReportType> ViewModelReportType, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x4 for the patch lead type, which the 0x4804 blocks test.
     */
    private boolean onChangeViewModelPatchLeadType(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<java.lang.String> ViewModelPatchLeadType, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x8 for the CWDM selection, which the 0x4808 blocks test.
     */
    private boolean onChangeViewModelCwdmInstalled(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ConnectivityOn> ViewModelCwdmInstalled, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * An all-properties change sets 0x10 and re-reads both the value and the valid flag. Property
     * id 2 sets 0x1000, which only the validity mask 0x5810 contains. Property id 3 sets 0x2000,
     * which only the value masks 0x6c10 and 0x6810 contain. A validity-only change therefore never
     * re-runs the value-dependent calls.
     */
    private boolean onChangeViewModelJobType(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableJobType ViewModelJobType, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x20 for the FTU quality, which the 0x4820 blocks test.
     */
    private boolean onChangeViewModelFtuInstQuality(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel> ViewModelFtuInstQuality, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x40 is set when the include reports an all-properties change. The outer mask 0x7fbf leaves
     * out exactly this bit and no block tests it, so a pass caused only by this reaches nothing
     * but executeBindingsOn for the include.
     */
    private boolean onChangeInstFtuQuality(tv.lanvalix.unicableclient.databinding.QualityBootstrapGroupBindingBinding InstFtuQuality, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x80 for the fibre installation type, tested by the 0x4880 blocks.
     */
    private boolean onChangeViewModelFibreInstType(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FibreInstallationType> ViewModelFibreInstType, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x100 for the patch lead length, tested by the 0x4900 blocks.
     */
    private boolean onChangeViewModelPatchLeadLength(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<java.lang.String> ViewModelPatchLeadLength, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x200 for the FTU type, tested by the 0x4a00 blocks.
     */
    private boolean onChangeViewModelFtuType(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FtuType> ViewModelFtuType, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets 0x400 for the LNB type. That bit appears both in 0x4c00, for the LNB-only views, and in
     * 0x6c10/0x7c10, for the calls that also take the job type.
     */
    private boolean onChangeViewModelLnbType(tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.LnbType> ViewModelLnbType, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    /**
     * Each section reads its field only when that field's bit, 0x800 or 0x4000 is set, and writes
     * only under a mask covered by the read. Locals left at null, false or 0 therefore mean "not
     * re-read" and are never pushed to a view.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing under the lock means a change that arrives during this pass sets
            // a fresh bit and schedules another pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelFreshDeskRfsNrGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelFreshDeskRfsNr = null;
        boolean viewModelFreshDeskRfsNrGetIsEmpty = false;
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel viewModelFtuInstQualityGet = null;
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.JobType viewModelJobTypeGetValue = null;
        java.lang.String viewModelPatchLeadLengthGet = null;
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ReportType viewModelReportTypeGet = null;
        java.lang.String viewModelPatchLeadTypeGet = null;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<java.lang.String> viewModelPatchLeadType = null;
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.LnbType viewModelLnbTypeGet = null;
        androidx.databinding.ObservableField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ReportType> viewModelReportType = null;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<java.lang.String> viewModelPatchLeadLength = null;
        boolean viewModelPatchLeadTypeGetIsEmpty = false;
        int viewModelCwdmInstalledGetButtonId = 0;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.LnbType> viewModelLnbType = null;
        boolean viewModelLnbTypeEqualsFibreLnb = false;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ConnectivityOn> viewModelCwdmInstalled = null;
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ConnectivityOn viewModelCwdmInstalledGet = null;
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FtuType viewModelFtuTypeGet = null;
        java.lang.String satPointsPowerString = null;
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FibreInstallationType viewModelFibreInstTypeGet = null;
        boolean viewModelPatchLeadLengthGetIsEmpty = false;
        boolean jobTypeValid = false;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FtuType> viewModelFtuType1 = null;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel> viewModelFtuInstQuality = null;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableJobType viewModelJobType = null;
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel.ObservableRegularField<tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FibreInstallationType> viewModelFibreInstType = null;
        // Read once, so every section of this pass uses the same view model even if setViewModel
        // runs in the meantime.
        tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportViewModel viewModel = mViewModel;

        // 0x7fbf is every bit from 0x1 to 0x4000 except 0x40, so a pass caused only by the quality
        // include skips all view model reads.
        if ((dirtyFlags & 0x7fbfL) != 0) {


            // The RFS number is re-read when its own bit, a new view model or a full pass is set.
            if (((dirtyFlags & 0x4801L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.freshDeskRfsNr
                        viewModelFreshDeskRfsNr = viewModel.freshDeskRfsNr;
                    }
                    // Moves slot 0's listener onto the field just read. With a new view model the
                    // old field is unregistered; with null the slot stops listening.
                    updateRegistration(0, viewModelFreshDeskRfsNr);


                    // A null field leaves the text null. The flag computed right after is true for
                    // null or any non-empty text and false only for "". For example, "" gives
                    // !true = false, and null gives !false = true. That flag, not the text, is
                    // what validateField receives.
                    if (viewModelFreshDeskRfsNr != null) {
                        // read viewModel.freshDeskRfsNr.get()
                        viewModelFreshDeskRfsNrGet = viewModelFreshDeskRfsNr.get();
                    }


                    // read viewModel.freshDeskRfsNr.get().isEmpty()
                    viewModelFreshDeskRfsNrGetIsEmpty = !((viewModelFreshDeskRfsNrGet) != null ? viewModelFreshDeskRfsNrGet.isEmpty() : false);




            }
            // The report type is re-read for its own bit, a new view model or a full pass, and it
            // feeds four calls below.
            if (((dirtyFlags & 0x4802L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.reportType
                        viewModelReportType = viewModel.reportType;
                    }
                    updateRegistration(1, viewModelReportType);


                    if (viewModelReportType != null) {
                        // read viewModel.reportType.get()
                        viewModelReportTypeGet = viewModelReportType.get();
                    }
            }
            // The patch lead type uses the same flag rule as the RFS number: false only when the
            // text is "".
            if (((dirtyFlags & 0x4804L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.patchLeadType
                        viewModelPatchLeadType = viewModel.patchLeadType;
                    }
                    updateRegistration(2, viewModelPatchLeadType);


                    if (viewModelPatchLeadType != null) {
                        // read viewModel.patchLeadType.get()
                        viewModelPatchLeadTypeGet = viewModelPatchLeadType.get();
                    }


                    // read viewModel.patchLeadType.get().isEmpty()
                    viewModelPatchLeadTypeGetIsEmpty = !((viewModelPatchLeadTypeGet) != null ? viewModelPatchLeadTypeGet.isEmpty() : false);




            }
            // connectivityToButtonId runs even when the value is null, so the converter decides
            // which button, if any, a missing value checks.
            if (((dirtyFlags & 0x4808L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.cwdmInstalled
                        viewModelCwdmInstalled = viewModel.cwdmInstalled;
                    }
                    updateRegistration(3, viewModelCwdmInstalled);


                    if (viewModelCwdmInstalled != null) {
                        // read viewModel.cwdmInstalled.get()
                        viewModelCwdmInstalledGet = viewModelCwdmInstalled.get();
                    }


                    // read McReportConverters.connectivityToButtonId(viewModel.cwdmInstalled.get())
                    viewModelCwdmInstalledGetButtonId = McReportConverters.connectivityToButtonId(viewModelCwdmInstalledGet);
            }
            // 0x7c10 adds 0x400 to the job type bits, because the job-type/LNB calls need the
            // current job type whenever the LNB type changes. Slot 4 is then re-registered as
            // well.
            if (((dirtyFlags & 0x7c10L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.jobType
                        viewModelJobType = viewModel.jobType;
                    }
                    updateRegistration(4, viewModelJobType);


                    // The valid flag is read only for a validity change (0x1000), a whole job type
                    // change, a new view model or a full pass. Without a holder it stays false.
                    if ((dirtyFlags & 0x5810L) != 0) {

                            if (viewModelJobType != null) {
                                // read viewModel.jobType.valid
                                jobTypeValid = viewModelJobType.isValid();
                            }
                    }
                    // The value is read for 0x2000, for an LNB change (0x400) and for the shared
                    // bits, because both value-dependent write blocks need it.
                    if ((dirtyFlags & 0x6c10L) != 0) {

                            if (viewModelJobType != null) {
                                // read viewModel.jobType.value
                                viewModelJobTypeGetValue = viewModelJobType.getValue();
                            }
                    }
            }
            // The FTU quality value is later handed to the include, not to a view of this layout.
            if (((dirtyFlags & 0x4820L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.ftuInstQuality
                        viewModelFtuInstQuality = viewModel.ftuInstQuality;
                    }
                    updateRegistration(5, viewModelFtuInstQuality);


                    if (viewModelFtuInstQuality != null) {
                        // read viewModel.ftuInstQuality.get()
                        viewModelFtuInstQualityGet = viewModelFtuInstQuality.get();
                    }
            }
            // The fibre installation type feeds both the group selection and its validation label.
            if (((dirtyFlags & 0x4880L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.fibreInstType
                        viewModelFibreInstType = viewModel.fibreInstType;
                    }
                    updateRegistration(7, viewModelFibreInstType);


                    if (viewModelFibreInstType != null) {
                        // read viewModel.fibreInstType.get()
                        viewModelFibreInstTypeGet = viewModelFibreInstType.get();
                    }
            }
            // The patch lead length uses the same rule as the other text flags: false only for "".
            if (((dirtyFlags & 0x4900L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.patchLeadLength
                        viewModelPatchLeadLength = viewModel.patchLeadLength;
                    }
                    updateRegistration(8, viewModelPatchLeadLength);


                    if (viewModelPatchLeadLength != null) {
                        // read viewModel.patchLeadLength.get()
                        viewModelPatchLeadLengthGet = viewModelPatchLeadLength.get();
                    }


                    // read viewModel.patchLeadLength.get().isEmpty()
                    viewModelPatchLeadLengthGetIsEmpty = !((viewModelPatchLeadLengthGet) != null ? viewModelPatchLeadLengthGet.isEmpty() : false);




            }
            // The FTU type feeds both the group selection and its validation label.
            if (((dirtyFlags & 0x4a00L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.ftuType
                        viewModelFtuType1 = viewModel.ftuType;
                    }
                    updateRegistration(9, viewModelFtuType1);


                    if (viewModelFtuType1 != null) {
                        // read viewModel.ftuType.get()
                        viewModelFtuTypeGet = viewModelFtuType1.get();
                    }
            }
            // 0x6c10 also re-reads the LNB type on job type changes, since matchCpeFibreJobType
            // and matchOtherJobType take both values.
            if (((dirtyFlags & 0x6c10L) != 0)) {

                    if (viewModel != null) {
                        // read viewModel.lnbType
                        viewModelLnbType = viewModel.lnbType;
                    }
                    updateRegistration(10, viewModelLnbType);


                    if (viewModelLnbType != null) {
                        // read viewModel.lnbType.get()
                        viewModelLnbTypeGet = viewModelLnbType.get();
                    }


                    // The label is recomputed only for an LNB change, a new view model or a full
                    // pass. FIBRE_LNB picks power_level; any other value, or null, picks
                    // no_of_sat_points. For example, a null lnbType leaves the equality false, so
                    // the label reads the sat points string. Both strings come from
                    // instSatPointsPowerText's resources.
                    if ((dirtyFlags & 0x4c00L) != 0) {

                            // equals is called on the stored value, so null is guarded here and
                            // counts as not fibre.
                            if (viewModelLnbTypeGet != null) {
                                // read viewModel.lnbType.get().equals(MultichoiceReport.LnbType.FIBRE_LNB)
                                viewModelLnbTypeEqualsFibreLnb = viewModelLnbTypeGet.equals(MultichoiceReport.LnbType.FIBRE_LNB);
                            }
                        if((dirtyFlags & 0x4c00L) != 0) {
                            if(viewModelLnbTypeEqualsFibreLnb) {
                                    dirtyFlags |= 0x10000L;
                            }
                            else {
                                    dirtyFlags |= 0x8000L;
                            }
                        }


                        // read viewModel.lnbType.get().equals(MultichoiceReport.LnbType.FIBRE_LNB)? @string/power_level : @string/no_of_sat_points
                        satPointsPowerString = ((viewModelLnbTypeEqualsFibreLnb) ? (instSatPointsPowerText.getResources().getString(R.string.power_level)) : (instSatPointsPowerText.getResources().getString(R.string.no_of_sat_points)));
                    }
            }
        }
        // Three sections depend on the pair of job type and LNB type. A null for either is passed
        // on as is, and the helpers decide what that means.
        if ((dirtyFlags & 0x6c10L) != 0) {

            McReportBinding.matchCpeFibreJobType(this.instCpeFibreInfo, viewModelJobTypeGetValue, viewModelLnbTypeGet);
            McReportBinding.matchOtherJobType(this.instMudFibreLnb, viewModelJobTypeGetValue, viewModelLnbTypeGet);
            McReportBinding.matchOtherJobType(this.mboundView10, viewModelJobTypeGetValue, viewModelLnbTypeGet);
        }
        if ((dirtyFlags & 0x4808L) != 0) {

            // setCheckedButton calls check only when the id differs from the current one, so
            // rewriting the value the listener just stored does not fire the group again.
            androidx.databinding.adapters.RadioGroupBindingAdapter.setCheckedButton(this.instCwdmInstalled, viewModelCwdmInstalledGetButtonId);
            // validField receives the label text from resources and the raw value. The trailing
            // false is passed the same way at every validation call in this pass.
            McReportBinding.validField(this.textView114, this.textView114.getResources().getString(R.string.cwdm_installed), viewModelCwdmInstalledGet, false);
        }
        // Listeners are attached only on a full pass. Later passes leave them in place, since each
        // listener reads mViewModel when it fires.
        if ((dirtyFlags & 0x4000L) != 0) {

            // The app-level checked listener is null, so only the inverse listener is attached to
            // the radio group.
            androidx.databinding.adapters.RadioGroupBindingAdapter.setListeners(this.instCwdmInstalled, (android.widget.RadioGroup.OnCheckedChangeListener)null, instCwdmInstalledCheckedListener);
            McReportBinding.setBootstrapGroupListener(this.instFibreInst, fibreInstSelectedListener);
            // Only the after-text-changed slot is filled; the adapter replaces any watcher it
            // attached to this field before.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.instFreshdeskRfsNr, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, freshdeskRfsNrTextListener);
            // Passing the previous listener lets the base class detach it before attaching
            // ftuQualityModelListener. mOldEventQualityModel is updated only at the end of the
            // pass, so it must still hold the old listener here.
            setBindingInverseListener(this.instFtuQuality, mOldEventQualityModel, ftuQualityModelListener);
            McReportBinding.setBootstrapGroupListener(this.instFtuType, ftuTypeSelectedListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.instPatchLeadLength, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, patchLeadLengthTextListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.instPatchLeadType, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, patchLeadTypeTextListener);
            McReportBinding.setBootstrapGroupListener(this.optionsJobType, jobTypeSelectedListener);
            McReportBinding.setBootstrapGroupListener(this.optionsLnbType, lnbTypeSelectedListener);
            McReportBinding.setBootstrapGroupListener(this.optionsReportType, reportTypeSelectedListener);
        }
        // Selects the matching fibre installation button and refreshes its label's validation
        // state from the same value.
        if ((dirtyFlags & 0x4880L) != 0) {

            McReportBinding.selectFibreInstTypeButton(this.instFibreInst, viewModelFibreInstTypeGet);
            McReportBinding.validField(this.textView110, this.textView110.getResources().getString(R.string.fibre_inst_type), viewModelFibreInstTypeGet, false);
        }
        // Writes the RFS number text and validates it using the empty-text flag computed above.
        if ((dirtyFlags & 0x4801L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.instFreshdeskRfsNr, viewModelFreshDeskRfsNrGet);
            // This label is a fixed Java literal rather than a string resource like the other
            // fields' labels, so it does not come from resources.
            McReportBinding.validateField(this.textView107, "FreshDesk RFS number", viewModelFreshDeskRfsNrGetIsEmpty, false);
        }
        // Pushes the FTU quality into the included group and validates its label with the same
        // value.
        if ((dirtyFlags & 0x4820L) != 0) {

            // The include writes this value to its own views when executeBindingsOn runs at the
            // end of the pass.
            this.instFtuQuality.setQualityModel(viewModelFtuInstQualityGet);
            McReportBinding.validField(this.textView113, this.textView113.getResources().getString(R.string.ftu_inst_quality), viewModelFtuInstQualityGet, false);
        }
        // Selects the matching FTU type button and validates its label.
        if ((dirtyFlags & 0x4a00L) != 0) {

            McReportBinding.selectFtuTypeButton(this.instFtuType, viewModelFtuTypeGet);
            McReportBinding.validField(this.textView112, this.textView112.getResources().getString(R.string.ftu_type), viewModelFtuTypeGet, false);
        }
        // Runs on a validity change without touching the job type selection. A missing view model
        // or holder passes false.
        if ((dirtyFlags & 0x5810L) != 0) {

            McReportBinding.validateField(this.instJobTypeTitle, this.instJobTypeTitle.getResources().getString(R.string.job_type), jobTypeValid, false);
        }
        // One report type value drives the MUD and SUD info sections, the CPE fibre option and the
        // selected report button. With no value, each helper receives null.
        if ((dirtyFlags & 0x4802L) != 0) {

            McReportBinding.matchMud(this.instMudInstInfo, viewModelReportTypeGet);
            McReportBinding.matchSud(this.instSudInstInfo, viewModelReportTypeGet);
            McReportBinding.matchMud(this.optionCpeFibre, viewModelReportTypeGet);
            McReportBinding.selectReportTypeButton(this.optionsReportType, viewModelReportTypeGet);
        }
        // These views depend only on the LNB type, so a job type change alone does not reach them.
        if ((dirtyFlags & 0x4c00L) != 0) {

            McReportBinding.matchOtherLnb(this.instMudOtherLnb, viewModelLnbTypeGet);
            McReportBinding.matchFibreLnb(this.instPowerLevel, viewModelLnbTypeGet);
            McReportBinding.matchOtherLnb(this.instSatPointsNo, viewModelLnbTypeGet);
            // Shows the label chosen above; it is written only in the same case in which it was
            // computed.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.instSatPointsPowerText, satPointsPowerString);
            McReportBinding.selectLnbTypeButton(this.optionsLnbType, viewModelLnbTypeGet);
        }
        // Writes the patch lead length text and validates it using the empty-text flag.
        if ((dirtyFlags & 0x4900L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.instPatchLeadLength, viewModelPatchLeadLengthGet);
            McReportBinding.validateField(this.textView115, this.textView115.getResources().getString(R.string.patch_lead_length), viewModelPatchLeadLengthGetIsEmpty, false);
        }
        // Writes the patch lead type text and validates it using the empty-text flag.
        if ((dirtyFlags & 0x4804L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.instPatchLeadType, viewModelPatchLeadTypeGet);
            McReportBinding.validateField(this.textView116, this.textView116.getResources().getString(R.string.patch_lead_type), viewModelPatchLeadTypeGetIsEmpty, false);
        }
        // 0x6810 leaves out 0x400, so an LNB change alone does not reselect the job type button,
        // even though the value was re-read.
        if ((dirtyFlags & 0x6810L) != 0) {

            McReportBinding.selectJobTypeButton(this.optionsJobType, viewModelJobTypeGetValue);
        }
        // Recorded after the setBindingInverseListener call above, so the next full pass detaches
        // this listener.
        if ((dirtyFlags & 0x4000L) != 0) {
                // Inverse Binding Event Handlers
                this.mOldEventQualityModel = ftuQualityModelListener;
        }
        // Runs the include's pending bindings now, after setQualityModel, so it shows the new
        // quality in the same pass as the rest of the page.
        executeBindingsOn(instFtuQuality);
    }
}
