/*
 * Keeps a BootstrapSelectionGroup of three quality radio buttons in two-way sync with a nullable
 * MultichoiceReport.QualityLevel. Setting the model sets dirty bit 0x1 and requests a rebind.
 * executeBindings then pushes the value to the group through McReportBinding.selectQualityButton.
 * The first full pass (bit 0x2, set by invalidateAll) also registers an inverse listener. That
 * listener reads the chosen button back as a QualityLevel and feeds it into setQualityModel. Dirty
 * bits are read and cleared under the object's lock, so a setter and the rebind pass never lose
 * each other's bits.
 */
package tv.lanvalix.unicableclient.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportBinding;

public class QualityBootstrapGroupBindingBindingImpl extends QualityBootstrapGroupBindingBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps each of the three quality buttons' view ids to its slot in the bindings array; slot
        // 0 is the root group, hence the four slots passed to mapBindings.
        sViewsWithIds.put(R.id.quality_poor, 1);
        sViewsWithIds.put(R.id.quality_satisfactory, 2);
        sViewsWithIds.put(R.id.quality_excellent, 3);
    }
    // views
    @NonNull
    private final tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup mboundView0;
    // Inverse Binding Event Handlers
    private InverseBindingListener mboundView0selectedButtonAttrChanged = new InverseBindingListener() {
        // Fires when the group reports a selection change. The button's level is written back into
        // the model via setQualityModel, which schedules another binding pass that reapplies that
        // same level to the group.
        @Override
        public void onChange() {
            // Inverse of qualityModel
            //         is qualityModel = McReportBinding.getQualityButtonId(mboundView0)
            tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel qualityButtonId = McReportBinding.getQualityButtonId(mboundView0);
            // qualityModel
            tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel qualityModel = mQualityModel;

            if ((QualityBootstrapGroupBindingBindingImpl.this) != (null)) {
                setQualityModel(qualityButtonId);
            }
        }
    };
    // End Inverse Binding Event Handlers

    private long mDirtyFlags = -1L;

    public QualityBootstrapGroupBindingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Resolves the root and the three buttons into a four-element array, indexed as in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private QualityBootstrapGroupBindingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields, matching onFieldChange, which ignores every
        // change. Buttons are passed in the order bindings[3], [1], [2], that is excellent, poor,
        // satisfactory.
        super(bindingComponent, root, 0
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[3]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[1]
            , (tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton) bindings[2]
            );
        this.mboundView0 = (tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup) bindings[0];
        // Clears the root's tag before setRootTag stores the binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first pass with bit 0x2 so the inverse listener gets attached.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing drops a pending 0x1, but 0x2 alone still satisfies
                // the 0x3 test in executeBindings, so the model is pushed again anyway.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1 is the only one this binding accepts. Any other id returns false without
        // touching state, and a value of the wrong type fails the cast.
        if (1 == variableId) {
            setQualityModel((tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setQualityModel(@Nullable tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel QualityModel) {
        // The field is written before the dirty bit so the next executeBindings reads the new
        // value.
        this.mQualityModel = QualityModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so no field change ever forces a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshotting and zeroing the bits under the lock means a setter running during the
            // pass sets a fresh bit and triggers another pass, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // field currentvalues
        tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel QualityModel = mQualityModel;
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 1

            tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportBinding.selectQualityButton(this.mboundView0, QualityModel);
        }
        // Only a full invalidation attaches the listener. Model updates (bit 0x1) skip this step,
        // so the listener is not registered again on every change.
        if ((dirtyFlags & 0x2L) != 0) {
            // api target 1

            tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel.McReportBinding.setBootstrapGroupListener(this.mboundView0, mboundView0selectedButtonAttrChanged);
        }
    }
    /* flag mapping
        flag 0 (0x1L): qualityModel
        flag 1 (0x2L): null
    flag mapping end*/
}
