/*
 * Holds the list of sent reports shown in the history screen and rebuilds it off the main thread.
 * refill starts a ReportHistoryRefillTask on the sent-reports folder. When that task completes,
 * its list replaces mReportList whole and the owner's Callback is told, after which the
 * index-based getters read from the new list. deinit cancels a running task and drops the context,
 * so refill must not be called after it.
 */
package tv.lanvalix.unicableclient.ui.report;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.Report;

public class ReportHistory {
    ArrayList<Report> mReportList = new ArrayList<Report>();
    private final Callback mCallback;

    private Context mContext;
    /**
     * Non-null only while a refill is running; onComplete clears it.
     */
    private AsyncTask task;

    public ReportHistory(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void deinit() {
        if (task != null && !task.isCancelled())
            task.cancel(true);
        mContext = null;
    }

    public void refill() {
        File dirReports = mContext.getExternalFilesDir("/Reports/Sent" + File.separator);
        String appName = mContext.getString(R.string.app_name);

        // getExternalFilesDir gives null when external storage is not available; the list then
        // stays as it was and no callback fires.
        if (dirReports == null)
            return;

        task = new ReportHistoryRefillTask(new ReportHistoryRefillTask.Callback() {
            @Override
            public void onProgress(int progress, int total) {
                if (mCallback != null)
                    mCallback.onProgress(progress, total);
            }

            @Override
            public void onComplete(ArrayList<Report> list) {
                // The list is swapped, not merged, so a report removed on disk disappears after
                // the next refill.
                mReportList = list;
                task = null;
                if (mCallback != null)
                    mCallback.onComplete();
            }

            @Override
            public void onError(Exception e) {
                // Failures are only printed; the task still calls onComplete afterwards, so the
                // list is replaced regardless.
                e.printStackTrace();
            }
        }).execute(dirReports.getAbsolutePath(), appName);
    }

    /**
     * All getters index into the list from the last completed refill; i must be below getCount.
     */
    public String getItemPath(int i) {
        return mReportList.get(i).getDirectoryPath();
    }
    public int getCount() {
        return mReportList.size();
    }
    public Report getItem(int i) {
        return mReportList.get(i);
    }

    public String getItemSentDate(int i) {
        return mReportList.get(i).getSentDateString();
    }

    public String getItemLocation(int i) {
        return mReportList.get(i).getLocationData().getName();
    }

    public String getItemLocationStreet(int i) {
        return mReportList.get(i).getLocationData().getStreet();
    }

    public String getItemLocationCity(int i) {
        return mReportList.get(i).getLocationData().getCity();
    }

    public interface Callback {
        public void onProgress(int progress, int total);
        public void onComplete();
    }
}
