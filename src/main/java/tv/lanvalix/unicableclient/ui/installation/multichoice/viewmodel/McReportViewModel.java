/*
 * Holds the editable state of a Multichoice installation report for data binding and writes each
 * change back at once. Every bindable field overrides set to save: the report type goes to
 * SharedPreferences, freshDeskRfsNr and the job type go into the report, and the remaining fields
 * rebuild the report's installation information. Loading from the report uses setLocal, which
 * skips that rebuild, and readLatestHistory reloads all fields and then rebuilds once. The report
 * and settings must be assigned before any field is set, because the overridden setters read them.
 */
package tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel;

import android.content.SharedPreferences;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.ObservableField;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;

import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.installation.report.history.ReportHistoryReader;
import tv.lanvalix.unicableclient.installation.report.multichoice.McCpeFibreInformation;
import tv.lanvalix.unicableclient.installation.report.multichoice.McInstallationInformation;

public class McReportViewModel extends ViewModel {
    private static final String TAG = "McReportViewModel";

    /**
     * Setting a report type also rewrites the MUD flag in the preferences and re-notifies jobType,
     * whose visible value is filtered by ObservableJobType.getValue.
     */
    public final ObservableField<MultichoiceReport.ReportType> reportType = new ObservableField<MultichoiceReport.ReportType>() {
        @Override
        public void set(MultichoiceReport.ReportType value) {
            super.set(value);
            saveReportType();
            // the job type's visible value depends on the report type
            jobType.notifyPropertyChanged(2);
        }
    };
    /**
     * Each change is copied into the report by saveFreshDeskNr, which does nothing when the report
     * is null.
     */
    public final ObservableField<String> freshDeskRfsNr = new ObservableField<String>() {
        @Override
        public void set(String value) {
            super.set(value);
            saveFreshDeskNr();
        }
    };
    public final ObservableJobType jobType = new ObservableJobType();
    /**
     * Fields of this type save on set by rebuilding the installation information, while setLocal
     * only updates the bound value.
     */
    public final ObservableRegularField<MultichoiceReport.LnbType> lnbType = new ObservableRegularField<>();

    public final ObservableRegularField<MultichoiceReport.FibreInstallationType> fibreInstType = new ObservableRegularField<>();
    public final ObservableRegularField<MultichoiceReport.FtuType> ftuType = new ObservableRegularField<>();
    public final ObservableRegularField<MultichoiceReport.QualityLevel> ftuInstQuality = new ObservableRegularField<>();

    public final ObservableRegularField<MultichoiceReport.ConnectivityOn> cwdmInstalled = new ObservableRegularField<>();
    public final ObservableRegularField<String> patchLeadLength = new ObservableRegularField<>();
    public final ObservableRegularField<String> patchLeadType = new ObservableRegularField<>();
    /**
     * Posted after each completed history read, once the fields have been reloaded and saved.
     */
    private final MutableLiveData<ReportHistoryReader.Result> mHistoryReaderResult = new MutableLiveData<>();
    private MultichoiceReport mReport;
    private SharedPreferences mSettings;

    /**
     * Both members are assigned before setMcReportData because the setters it triggers use them;
     * report must be non-null, since it is dereferenced immediately.
     */
    public McReportViewModel(SharedPreferences settings, MultichoiceReport report) {
        mReport = report;
        mSettings = settings;
        setMcReportData(report);
    }

    public LiveData<ReportHistoryReader.Result> getHistoryReaderResult() {
        return mHistoryReaderResult;
    }

    /**
     * freshDeskRfsNr and reportType go through their saving setters, so the report type preference
     * is rewritten on every load. jobType.setValue saves only when the value differs. The rest use
     * setLocal so the installation information is not rebuilt once per field. The report's
     * installation info and its CPE fibre info must be non-null.
     */
    private void setMcReportData(MultichoiceReport report) {
        freshDeskRfsNr.set(report.getFreshDeskRfsNr());
        reportType.set(report.getReportType());
        jobType.setValue(report.getJobType());
        lnbType.setLocal(report.getInstallationInfo().getLnbOption());
        fibreInstType.setLocal(report.getInstallationInfo().getCpeFibreInformation().getFibreInstallationType());
        ftuType.setLocal(report.getInstallationInfo().getCpeFibreInformation().getFtuType());
        ftuInstQuality.setLocal(report.getInstallationInfo().getCpeFibreInformation().getFtuInstallationQuality());
        cwdmInstalled.setLocal(report.getInstallationInfo().getCpeFibreInformation().getCwdmInstalled());
        patchLeadLength.setLocal(report.getInstallationInfo().getCpeFibreInformation().getPatchLeadLength());
        patchLeadType.setLocal(report.getInstallationInfo().getCpeFibreInformation().getPatchLeadType());
    }

    /**
     * These checks treat only UNDEFINED as invalid; null passes, because UNDEFINED.equals(null) is
     * false.
     */
    static boolean isFibreInstallationValid(MultichoiceReport.FibreInstallationType fibreInstType) {
        return !MultichoiceReport.FibreInstallationType.UNDEFINED.equals(fibreInstType);
    }

    static boolean isFtuTypeValid(MultichoiceReport.FtuType ftuType) {
        return !MultichoiceReport.FtuType.UNDEFINED.equals(ftuType);
    }

    static boolean isQualityLevelValid(MultichoiceReport.QualityLevel level) {
        return !MultichoiceReport.QualityLevel.UNDEFINED.equals(level);
    }

    static boolean isConnectivityValid(MultichoiceReport.ConnectivityOn connectivity) {
        return !MultichoiceReport.ConnectivityOn.UNDEFINED.equals(connectivity);
    }

    /**
     * Built from the current bound values, including those set through setLocal.
     */
    public McCpeFibreInformation createCpeFibreInformation() {
        return new McCpeFibreInformation(fibreInstType.get(), ftuType.get(),
                ftuInstQuality.get(), cwdmInstalled.get(), patchLeadLength.get(), patchLeadType.get());
    }

    public static boolean isMud(MultichoiceReport.ReportType type) {
        return MultichoiceReport.ReportType.MUD.equals(type);
    }

    /**
     * Only a MUD flag is stored: SUD, any other type and null all save false. apply writes
     * asynchronously.
     */
    private void saveReportType() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("report_type_mud_pref", isMud(reportType.get()));
        editor.apply();
    }

    /**
     * Saves the visible value, so under SUD a stored CPE_FIBRE_QA is written to the report as
     * null.
     */
    private void saveJobType() {
        if (mReport == null) {
            return;
        }
        mReport.setJobType(jobType.getValue());
    }

    private void saveFreshDeskNr() {
        if (mReport == null) {
            return;
        }
        mReport.setFreshDeskRfsNr(freshDeskRfsNr.get());
    }

    /**
     * The LNB option and the CPE fibre block come from this view model, the third argument is
     * always an empty string, and every other field is copied from the existing installation
     * information.
     */
    private void saveData() {
        if (mReport == null) {
            return;
        }
        McInstallationInformation installationInfo = mReport.getInstallationInfo();
        mReport.setInstallationInfo(new McInstallationInformation(
                lnbType.get(),
                installationInfo.getDishInstallationQuality(),
                "",
                installationInfo.getHeadEndInstallationQuality(),
                installationInfo.getInstallationType(),
                installationInfo.getSwitchesTypes(),
                installationInfo.getFibreReading(),
                installationInfo.getApartmentQuality(),
                installationInfo.getSatPointsNo(),
                installationInfo.getPowerLevel(),
                createCpeFibreInformation()
        ));
    }

    /**
     * In the reader's callback the fields are reloaded from the report, the installation
     * information is rebuilt once, and only then is the result posted. setValue must run on the
     * main thread. The return value is whatever the reader's read call returns.
     */
    public boolean readLatestHistory(File reportsDir, String siteName) {
        return new ReportHistoryReader(mReport).read(result -> {
            setMcReportData(mReport);
            saveData();
            mHistoryReaderResult.setValue(result);
        }, reportsDir, siteName);
    }

    /**
     * Inner class so set can call the enclosing view model's saveData. setLocal calls
     * ObservableField.set directly, which notifies bindings without saving.
     */
    public class ObservableRegularField<T> extends ObservableField<T> {
        @Override
        public void set(T value) {
            super.set(value);
            saveData();
        }

        public void setLocal(T value) {
            super.set(value);
        }
    }

    public class ObservableJobType extends BaseObservable {
        private MultichoiceReport.JobType value;

        /**
         * Example: with reportType SUD and a stored CPE_FIBRE_QA this returns null and isValid is
         * false. After switching to MUD it returns CPE_FIBRE_QA again, because the stored value is
         * kept.
         */
        @Bindable
        public MultichoiceReport.JobType getValue() {
            if (MultichoiceReport.ReportType.SUD.equals(reportType.get()) &&
                MultichoiceReport.JobType.CPE_FIBRE_QA.equals(value)) {
                return null;
            }
            return value;
        }

        /**
         * Null-safe comparison used by setValue; it overloads Object.equals rather than overriding
         * it.
         */
        public boolean equals(Object a, Object b) {
            return (a == b) || (a != null && a.equals(b));
        }

        /**
         * An equal value is ignored, so nothing is saved or notified. Otherwise notifyChange
         * refreshes every bindable property, isValid included.
         */
        public void setValue(MultichoiceReport.JobType value) {
            if (!this.equals(this.value, value)) {
                this.value = value;
                saveJobType();
                notifyChange();
            }
        }

        @Bindable
        public boolean isValid() {
            return getValue() != null;
        }
    }
}
