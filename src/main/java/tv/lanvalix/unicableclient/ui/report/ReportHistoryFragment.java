/*
 * Lists sent installation reports and lets the user open one, delete one or purge all of them.
 * onCreate builds a ReportHistory whose callbacks drive two progress bars and refresh the adapter.
 * onCreateView binds the views, attaches the adapter and starts a refill, and another refill
 * follows each deletion. Tapping a row hands that report to the shared InstallationReport and
 * opens ReportHistoryActivity, while a long press or the purge button asks for confirmation first.
 * waitsForDecision is shared between the long-press dialog and the item click, so a pending delete
 * question blocks opening a report.
 */
package tv.lanvalix.unicableclient.ui.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;

public class ReportHistoryFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    public static final int FRAGMENT_ID = 8;

    private static final String DIRECTORY_REPORTS = "/Reports";
    private static final String DIRECTORY_SENT = "/Sent";

    private static final int HISTORY_REPORT = 0;

    private ListView mReportsHistoryListView;
    private ReportHistoryAdapter mReportsAdapter;
    private ReportHistory mReportHistory = null;
    private Button mReportsPurgeBtn;
    /**
     * True while a delete confirmation from a long press is open; onItemClick does nothing while
     * it is set.
     */
    private boolean waitsForDecision = false;

    private ProgressBar mProgress;
    private ProgressBar mProgressBarHoriz;

    public static ReportHistoryFragment newInstance(){
       return new ReportHistoryFragment();
    }

    private void populateList() {
        mReportsAdapter = new ReportHistoryAdapter(getActivity(), mReportHistory);
        mReportsHistoryListView.setAdapter(mReportsAdapter);
        mReportsHistoryListView.setOnItemClickListener(this);
        mReportsHistoryListView.setOnItemLongClickListener(this);
    }

    private void removeAllReports() {
        // Resolves to the same Reports/Sent folder that ReportHistory reads from.
        File dir = getActivity().getExternalFilesDir(DIRECTORY_REPORTS + DIRECTORY_SENT);

        if (dir != null) {
            // Paths are gathered before the folder is emptied, because afterwards nothing would be
            // left to list. The media scanner then gets the paths of the deleted files so it can
            // drop them from the media index.
            ArrayList<File> files = getFilesToScan(dir);

            try {
                // cleanDirectory removes the contents but keeps the Sent folder itself; a failure
                // is only printed and the scan still runs.
                FileUtils.cleanDirectory(dir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Bound to the calling thread, which is the main thread when reached from the dialog,
            // so scan callbacks arriving on another thread post adapter updates back to it.
            Handler h = new Handler();

            String[] paths = CollectionUtils.collect(files, File::getAbsolutePath).toArray(new String[files.size()]);
            MediaScannerConnection.scanFile(getContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Fires once per scanned path, so the adapter is notified once per deleted
                    // file.
                    h.post(mReportsAdapter::notifyDataSetChanged);
                }
            });
        }
    }

    /**
     * Walks the tree depth first and returns only regular files, leaving directories out; an empty
     * or non-directory path yields an empty list.
     */
    private ArrayList<File> getFilesToScan(File path) {
        ArrayList<File> files = new ArrayList<>();
        if (path != null && path.isDirectory()) {
            for (File f : path.listFiles()) {
                if (f.isDirectory()) {
                    files.addAll(getFilesToScan(f));
                } else {
                    files.add(f);
                }
            }
        }
        return files;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running refill, so its onPostExecute, and with it onComplete, no longer runs.
        mReportHistory.deinit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance, with mReportHistory and its running task, survives configuration
        // changes; onCreateView runs again for the new view and rebinds the fields the callbacks
        // use.
        setRetainInstance(true);

        mReportHistory = new ReportHistory(getContext(), new ReportHistory.Callback() {

            @Override
            public void onProgress(int progress, int total) {
                // onProgress is called from the task's background thread, so view changes are
                // moved to the UI thread here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Bars stay visible until the last entry: with 3 folder entries, calls
                        // (1,3) and (2,3) show them and (3,3) hides them.
                        if (progress < total) {
                            mProgress.setVisibility(View.VISIBLE);
                            mProgressBarHoriz.setVisibility(View.VISIBLE);
                            mProgressBarHoriz.setMax(total);
                            mProgressBarHoriz.setProgress(progress);
                        } else {
                            mProgress.setVisibility(View.GONE);
                            mProgressBarHoriz.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter reads the history directly, so notifying it is enough to
                        // show the new list.
                        mReportsAdapter.notifyDataSetChanged();
                        mProgress.setVisibility(View.GONE);
                        mProgressBarHoriz.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_report, container, false);

        mProgress = view.findViewById(R.id.progress);
        mProgressBarHoriz = view.findViewById(R.id.progressBarHoriz);

        mReportsHistoryListView = (ListView) view.findViewById(R.id.reports_history_list);
        mReportsPurgeBtn = (Button) view.findViewById(R.id.purge_button);

        mReportsPurgeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive case has no break and falls through into default,
                                // so the flag is reset after Yes and No alike.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        removeAllReports();
                                        // The spinner is shown before the refill; onComplete hides
                                        // it when the rebuilt list arrives.
                                        mProgress.setVisibility(View.VISIBLE);
                                        mReportHistory.refill();
                                    default:
                                        waitsForDecision = false;
                                        break;
                                }
                            }
                        };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
                builder.setMessage(R.string.sure_continue)
                        .setPositiveButton(getString(R.string.response_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.response_no), dialogClickListener)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                AlertDialog dlg = builder.create();
                dlg.getWindow().setGravity(Gravity.TOP);
                dlg.show();
            }
        });

        // The adapter is attached before the refill starts, so onComplete always has an adapter to
        // notify.
        populateList();

        mProgress.setVisibility(View.VISIBLE);
        mReportHistory.refill();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (waitsForDecision == false) {
            // The chosen report is handed over through the shared InstallationReport instance; the
            // intent carries no extras.
            InstallationReport.getInstance().setReport(mReportHistory.getItem(position));

            Intent intent = new Intent(getContext(), ReportHistoryActivity.class);
            startActivityForResult(intent, HISTORY_REPORT);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Set first so that an item click following the unconsumed long press is ignored while the
        // question is open.
        waitsForDecision = true;
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the position captured when the long press happened.
                                String path = mReportHistory.getItemPath(position);

                                if (path != null && path.length() > 0) {
                                    File f = new File(path);
                                    // Only a report directory is removed, together with everything
                                    // in it, and then the list is refilled; an empty, missing or
                                    // plain-file path leaves the list untouched.
                                    if (f.isDirectory()) {
                                        try {
                                            FileUtils.deleteDirectory(f);
                                            mProgress.setVisibility(View.VISIBLE);
                                            f.delete();
                                            mReportHistory.refill();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            default:
                                waitsForDecision = false;
                                break;
                        }
                    }
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
        builder.setMessage(R.string.sure_delete_report)
                .setPositiveButton(getString(R.string.response_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.response_no), dialogClickListener)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing by Back or an outside touch runs no button handler, so the
                        // flag is cleared here as well.
                        waitsForDecision = false;
                    }
                });

        AlertDialog dlg = builder.create();
        dlg.getWindow().setGravity(Gravity.TOP);
        dlg.show();
        // Returning false leaves the long press unconsumed, which is why waitsForDecision guards
        // onItemClick.
        return false;
    }
}
