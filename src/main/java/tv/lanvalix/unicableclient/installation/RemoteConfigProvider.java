/*
 * Keeps one shared instance that records when the last online check ran. checkDb ignores a null
 * context; otherwise it advances that timestamp only once a full day has passed.
 */
package tv.lanvalix.unicableclient.installation;

import android.content.Context;

import java.sql.Timestamp;

public class RemoteConfigProvider {
    private static final String TAG = "RemoteConfigProvider";
    private static final RemoteConfigProvider ourInstance = new RemoteConfigProvider();

    private Timestamp mLastCheck = new Timestamp(0);

    private static final int ONLINE_CHECK_INTERVAL_SEC = 1 * 24 * 3600;

    public static RemoteConfigProvider getInstance() {
        return ourInstance;
    }

    public void checkDb(Context ctx) {
        if (ctx == null)
            return;

        Long tsLong = System.currentTimeMillis();
        // mLastCheck starts at epoch zero, so the first call passes. Integer seconds must exceed
        // 86,400: a gap of 86,400,999 ms gives 86,400 and does not pass, while 86,401,000 ms
        // passes.
        if ((tsLong - mLastCheck.getTime())/1000 > ONLINE_CHECK_INTERVAL_SEC) {
            mLastCheck = new Timestamp(tsLong);
        }
    }
}
