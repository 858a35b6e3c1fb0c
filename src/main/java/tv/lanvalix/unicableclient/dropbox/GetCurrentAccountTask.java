/*
 * With no parameters, the account details are fetched on a worker thread. They go to onComplete on
 * the main thread, or any thrown exception goes to onError.
 */
package tv.lanvalix.unicableclient.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Fetches the linked account.
 */
public class GetCurrentAccountTask extends DropboxTask<Void, FullAccount> {
    private final Callback mCallback;

    public interface Callback {
        void onComplete(FullAccount result);

        void onError(Exception e);
    }

    public GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCallback = callback;
    }

    @Override
    FullAccount call(Void[] params) throws Exception {
        // Any params given to execute are unused, because the credential inside the client decides
        // which account is returned.
        return mDbxClient.users().getCurrentAccount();
    }

    @Override
    void onResult(FullAccount result) {
        mCallback.onComplete(result);
    }

    @Override
    void onFailure(Exception e) {
        mCallback.onError(e);
    }
}
