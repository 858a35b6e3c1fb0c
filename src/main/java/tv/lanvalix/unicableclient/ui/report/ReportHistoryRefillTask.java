/*
 * Builds the list of sent reports on a background thread from a reports folder. Each subfolder is
 * one report location: every XML file inside is parsed into a Report, given that folder's paths
 * for logo, map and photos, and collected. Progress is reported straight from the background
 * thread for each folder entry. The finished list, sorted newest first, goes to onComplete on the
 * UI thread, preceded by onError when any step failed.
 */
package tv.lanvalix.unicableclient.ui.report;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.xmlpull.v1.XmlPullParserException;

import tv.lanvalix.unicableclient.installation.report.Report;
import tv.lanvalix.unicableclient.installation.report.ReportXmlParser;

public class ReportHistoryRefillTask extends AsyncTask<String, Integer, Void> {
    private ArrayList<Report> mReportList = new ArrayList<Report>();
    /**
     * Holds the last failure seen, whether from one XML file or from the whole walk; later
     * failures overwrite earlier ones.
     */
    private Exception mException = null;
    private final Callback mCallback;

    public interface Callback {
        public void onProgress(int progress, int total);
        public void onComplete(ArrayList<Report> list);
        public void onError(Exception e);
    }

    public ReportHistoryRefillTask(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(String... str) {
        // Expects the folder path and the app name; with fewer arguments the walk is skipped and
        // onComplete receives an empty list.
        if (str.length < 2)
            return null;

        String path = str[0];
        String appName = str[1];

        try {
            refill(new File(path), appName);
        } catch (Exception e) {
            mException = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // onError only reports; onComplete still runs, so reports parsed before a failure are
        // delivered.
        if (mCallback != null && mException != null)
            mCallback.onError(mException);

        if (mCallback != null)
            mCallback.onComplete(mReportList);
    }

    /**
     * Adds every .jpg in the folder as a photo except names containing report_logo or
     * location_map, since those are set separately as the logo and map paths.
     */
    private void addPhotos(Report report, File folder) {
        File[] photoList = folder.listFiles((FileFilter) new WildcardFileFilter("*.jpg"));

        for (File f : photoList) {
            if (f.getName().contains("report_logo") || f.getName().contains("location_map"))
                continue;

            report.addPhotoPath(f.getAbsolutePath());
        }
    }

    private void refill(File dir, String appName) {
        /* fill list with Reports parsed from Xml files */
        mReportList.clear();

        // A missing folder yields an empty list.
        if (dir == null || !dir.exists())
            return;

        File[] reportList = dir.listFiles();

        // Progress counts every entry, including plain files that are skipped, so the total is the
        // folder's entry count.
        for (int i = 0; i < reportList.length; i++) {
            if (mCallback != null)
                mCallback.onProgress(i+1, reportList.length);

            File file = reportList[i];
            if (file.isDirectory()) {

                File[] projectList = file.listFiles((FileFilter) new WildcardFileFilter("*.xml"));

                // A folder with two XML files yields two reports sharing the same directory, logo,
                // map and photos.
                for(File f : projectList) {
                    ReportXmlParser reportParser = new ReportXmlParser(file.getAbsolutePath(),
                                                                    f.getName(), appName);
                    try {
                        Report report = reportParser.parse();
                        // A null parser result is dropped silently, and a parse or read error
                        // skips only that file.
                        if (report != null) {
                            report.setDirectoryPath(file.getAbsolutePath());
                            report.setLogoFilePath(file.getAbsolutePath() + File.separator + "report_logo.jpg");
                            report.setMapFilePath(file.getAbsolutePath() + File.separator + "location_map.jpg");
                            addPhotos(report, file);
                            mReportList.add(report);
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        mException = e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mException = e;
                    }
                }
            }
        }

        // Newest sent date comes first. When the dates match, or either fails to parse against
        // dd-MM-yyyy HH:mm, directory paths decide in reverse string order, so ".../Sent/2" comes
        // before ".../Sent/10".
        Collections.sort(mReportList, (r1, r2) -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            int ret = 0;
            try {
                Date date1 = dateFormat.parse (r1.getSentDateString());
                Date date2 = dateFormat.parse (r2.getSentDateString());
                ret = date2.compareTo(date1);
            } catch (ParseException e) {
            }
            if (ret == 0) {
                ret = r2.getDirectoryPath().compareTo(r1.getDirectoryPath());
            }
            return ret;
        });
    }
}
