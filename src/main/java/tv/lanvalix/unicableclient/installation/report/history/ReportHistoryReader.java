/*
 * Loads a saved Multichoice installation report from storage into the report passed to the
 * constructor, and does the work on background tasks. The deprecated read picks the most recently
 * modified entry in the reports folder and reads the first .json file inside it. The site-based
 * read runs ReportHistoryRefillTask with the folder and site name, takes the first report it
 * returns and reads the JSON file named after that report's directory. Both paths end in
 * runReportReadTask, which parses the file text into the held report and then reports OK or FAILED
 * through the callback. cancel reaches only the refill task.
 */
package tv.lanvalix.unicableclient.installation.report.history;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.filefilter.WildcardFileFilter;

import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.installation.report.Report;
import tv.lanvalix.unicableclient.ui.report.ReportHistoryRefillTask;

public class ReportHistoryReader {
    public enum Result {OK, FAILED}

    @FunctionalInterface
    public interface IReadFinishedCallback {
        void onCompleted(Result result);
    }

    /**
     * Target that the read fills in place; the constructor rejects anything that is not a
     * MultichoiceReport.
     */
    private Report mReport;
    /**
     * Refill task of the latest site-based read, kept so cancel can stop it; each such read
     * replaces it.
     */
    private ReportHistoryRefillTask mHrt;

    public ReportHistoryReader(Report report) {
        if (!(report instanceof MultichoiceReport)) {
            throw new IllegalArgumentException("Only Multichoice report is supported");
        }
        mReport = report;
    }

    @Deprecated
    public boolean read(IReadFinishedCallback callback, File reportsLocation) {
        // False means nothing was started. True is returned even when the newest entry is a plain
        // file or holds no .json file, and in that case the callback is never called.
        if (reportsLocation != null && reportsLocation.exists()) {
            File[] children = reportsLocation.listFiles();

            if (children == null || children.length == 0) return false;

            // Newest first
            Arrays.sort(children, (lhs, rhs) -> {
                long diff = rhs.lastModified() - lhs.lastModified();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
                return 0;
            });

            File lastReport = children[0];
            if (lastReport.isDirectory()) {
                // File.listFiles gives no fixed order, so with several .json files in the folder
                // which one is read is not fixed.
                File[] lastReportContent = lastReport.listFiles((FileFilter) new WildcardFileFilter("*.json"));
                if (lastReportContent.length > 0) {
                    runReportReadTask(callback, lastReportContent[0].getAbsolutePath());
                }
            }

            return true;
        }
        return false;
    }

    public boolean read(IReadFinishedCallback callback, File reportsLocation, String siteName) {
        if (reportsLocation != null && reportsLocation.exists()) {
            File[] children = reportsLocation.listFiles();
            if (children == null || children.length == 0) return false;

            mHrt = new ReportHistoryRefillTask(new ReportHistoryRefillTask.Callback() {
                @Override
                public void onProgress(int current, int max) {
                    /// Do nothing
                }

                @Override
                public void onComplete(ArrayList<Report> values) {
                    // An empty result, also after an error from the refill task, reports FAILED.
                    if (values.size() > 0) {
                        Report report = values.get(0);
                        // The file name repeats the directory name, e.g. ".../site_01" becomes
                        // ".../site_01/site_01.json".
                        String reportDirPath = report.getDirectoryPath();
                        runReportReadTask(callback,
                                reportDirPath + File.separator + new File(reportDirPath).getName() + ".json");
                    } else if (callback != null) {
                        callback.onCompleted(Result.FAILED);
                    }
                }

                @Override
                public void onError(Exception error) {
                    /// onComplete follows with the reports read before the error
                }
            });
            // The refill task receives two string parameters: the absolute folder path and the
            // site name.
            mHrt.execute(reportsLocation.getAbsolutePath(), siteName);

            return true;
        }

        return false;
    }

    public void cancel() {
        // A ReportReaderTask that is already running is not stopped by this call.
        if (mHrt != null) { mHrt.cancel(true); }
    }

    private void runReportReadTask(IReadFinishedCallback callback, String reportPath) {
        ReportReaderTask.IResultListener listener = new ReportReaderTask.IResultListener() {
            @Override
            public void handleReportData(String data) {
                // Called from doInBackground, so parsing into the shared report runs on the worker
                // thread, not the UI thread.
                if (mReport instanceof MultichoiceReport) {
                    ((MultichoiceReport) mReport).parseMudSud(data);
                }
            }

            @Override
            public void onFinished(int resultCode) {
                // Code 0 comes from a finished read, including a missing file; -1 comes from an
                // IOException.
                if (callback != null) callback.onCompleted(resultCode == 0 ? Result.OK : Result.FAILED);
            }

            @Override
            public void onError() {
                // AsyncTask calls onCancelled instead of onPostExecute when the task is cancelled,
                // so each run gives the callback exactly one result.
                if (callback != null) callback.onCompleted(Result.FAILED);
            }
        };

        new ReportReaderTask(listener).execute(reportPath);
    }

    private static class ReportReaderTask extends AsyncTask<String, Void, Integer> {
        interface IResultListener {
            void handleReportData(String data);
            void onFinished(int resultCode);
            void onError();
        }
        
        private IResultListener mListener;

        ReportReaderTask(IResultListener listener) {
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                File reportFile = new File(params[0]);
                // A missing file still returns 0, so the caller sees OK while the report stays
                // unchanged.
                if (reportFile.exists()) {
                    try (InputStream reportStream = new FileInputStream(reportFile)) {
                        // try-with-resources closes the stream; an IOException from reading or
                        // closing turns into result -1.
                        mListener.handleReportData(FileHelper.readFile(reportStream));
                    }
                }

                return 0;
            }
            catch (IOException ex) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);

            mListener.onFinished(resultCode);
        }

        @Override
        protected void onCancelled(Integer resultCode) {
            super.onCancelled(resultCode);

            mListener.onError();
        }
    }
}
