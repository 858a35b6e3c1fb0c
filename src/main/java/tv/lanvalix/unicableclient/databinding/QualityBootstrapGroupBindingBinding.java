/*
 * Wraps the small quality selector layout: three BootstrapCustomRadioButton references, for
 * excellent, satisfactory and poor, plus a QualityLevel variable that the layout binds to. It can
 * be inflated or bound on its own through the static methods. The installation details page
 * binding holds one as its instFtuQuality field.
 */
package tv.lanvalix.unicableclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapCustomRadioButton;

/**
 * Abstract because setQualityModel has no body here; the three button fields are set once by the
 * constructor and never reassigned.
 */
public abstract class QualityBootstrapGroupBindingBinding extends ViewDataBinding {
    @NonNull
    public final BootstrapCustomRadioButton qualityExcellent;

    @NonNull
    public final BootstrapCustomRadioButton qualityPoor;

    @NonNull
    public final BootstrapCustomRadioButton qualitySatisfactory;

    /**
     * The selected QualityLevel, null until something assigns it. getQualityModel returns it
     * unchanged, so an implementation of setQualityModel needs to store its argument here.
     */
    @Bindable
    protected MultichoiceReport.QualityLevel mQualityModel;

    /**
     * Buttons arrive in the character order of their ids (excellent, poor, satisfactory), not in
     * order of quality. All three share a type, so swapping arguments would compile but wire each
     * field to the wrong view.
     */
    protected QualityBootstrapGroupBindingBinding(Object _bindingComponent, View _root,
                                                  int _localFieldCount, BootstrapCustomRadioButton qualityExcellent,
                                                  BootstrapCustomRadioButton qualityPoor, BootstrapCustomRadioButton qualitySatisfactory) {
        super(_bindingComponent, _root, _localFieldCount);
        this.qualityExcellent = qualityExcellent;
        this.qualityPoor = qualityPoor;
        this.qualitySatisfactory = qualitySatisfactory;
    }

    public abstract void setQualityModel(@Nullable MultichoiceReport.QualityLevel qualityModel);

    @Nullable
    public MultichoiceReport.QualityLevel getQualityModel() {
        return mQualityModel;
    }

    @NonNull
    public static QualityBootstrapGroupBindingBinding inflate(@NonNull LayoutInflater inflater,
                                                              @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static QualityBootstrapGroupBindingBinding inflate(@NonNull LayoutInflater inflater,
                                                              @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates the quality layout through DataBindingUtil; attachToRoot decides whether the
        // new view is added to root or only takes layout params from it.
        return ViewDataBinding.<QualityBootstrapGroupBindingBinding>inflateInternal(inflater, R.layout.quality_bootstrap_group_binding, root, attachToRoot, component);
    }

    @NonNull
    public static QualityBootstrapGroupBindingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static QualityBootstrapGroupBindingBinding inflate(@NonNull LayoutInflater inflater,
                                                              @Nullable Object component) {
        return ViewDataBinding.<QualityBootstrapGroupBindingBinding>inflateInternal(inflater, R.layout.quality_bootstrap_group_binding, null, false, component);
    }

    @NonNull
    public static QualityBootstrapGroupBindingBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static QualityBootstrapGroupBindingBinding bind(@NonNull View view,
                                                           @Nullable Object component) {
        // The cast is needed because ViewDataBinding.bind returns the base type.
        return (QualityBootstrapGroupBindingBinding)bind(component, view, R.layout.quality_bootstrap_group_binding);
    }
}
