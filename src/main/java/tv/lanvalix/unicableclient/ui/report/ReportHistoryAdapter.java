/*
 * Feeds the ReportHistory list to a ListView, one row per report, with its sent date and a
 * location label. It reads only through ReportHistory's index getters, so the row count follows
 * the history's last completed refill, and notifyDataSetChanged must be called after the list
 * changes.
 */
package tv.lanvalix.unicableclient.ui.report;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tv.lanvalix.unicableclient.R;

public class ReportHistoryAdapter extends BaseAdapter {
    private Activity mContext;
    private ReportHistory mReportHistory;

    public ReportHistoryAdapter(Activity activity, ReportHistory history) {
        mContext = activity;
        mReportHistory = history;
    }

    @Override
    public int getCount() {
        return mReportHistory.getCount();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when reports are removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View retView = view;
        TextView sentDate, location;

        if (retView == null) {
            retView = mContext.getLayoutInflater().inflate(R.layout.reports_history_item, null);
        }

        sentDate = (TextView) retView.findViewById(R.id.sent_date);
        location = (TextView) retView.findViewById(R.id.location);

        sentDate.setText(mReportHistory.getItemSentDate(position));

        // Falls back from location name to street to city and takes the first non-empty one; a
        // report with only a city shows the city.
        if (!mReportHistory.getItemLocation(position).isEmpty())
            location.setText(mReportHistory.getItemLocation(position));
        else if (!mReportHistory.getItemLocationStreet(position).isEmpty())
            location.setText(mReportHistory.getItemLocationStreet(position));
        else
            location.setText(mReportHistory.getItemLocationCity(position));

        return retView;
    }
}
