/*
 * Creates McReportViewModel instances for ViewModelProvider, handing each one the preferences and
 * report given to the factory.
 */
package tv.lanvalix.unicableclient.ui.installation.multichoice.viewmodel;

import android.content.SharedPreferences;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;

public class McReportViewModelFactory implements ViewModelProvider.Factory {
    private SharedPreferences mSettings;
    private MultichoiceReport mReport;

    public McReportViewModelFactory(SharedPreferences settings, MultichoiceReport report) {
        mSettings = settings;
        mReport = report;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return modelClass.cast(new McReportViewModel(mSettings, mReport));
    }
}
