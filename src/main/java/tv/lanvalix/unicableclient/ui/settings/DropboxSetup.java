/*
 * Links, shows and unlinks a Dropbox account from settings. The login button starts the PKCE OAuth
 * flow, and each onResume reads either the credential stored in preferences or the one the flow
 * just returned. It then initializes the shared Dropbox and Picasso clients and fetches the
 * account details asynchronously. initUI switches between the login button and the account fields
 * plus unlink button, depending on whether DropboxClientFactory reports a stored credential. The
 * click handler, initDropbox and the lookup callbacks all share bStarted.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.users.FullAccount;

import java.util.Arrays;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.dropbox.DbxRequestConfigFactory;
import tv.lanvalix.unicableclient.dropbox.DropboxClientFactory;
import tv.lanvalix.unicableclient.dropbox.GetCurrentAccountTask;
import tv.lanvalix.unicableclient.dropbox.PicassoClient;

/**
 * Fragment for linking, showing and unlinking the Dropbox account.
 *
 */

public class DropboxSetup extends PreferenceFragment {
    public static final int FRAGMENT_ID = 4;;
    private static final boolean USE_SLT = true;

    /**
     * Bound in onCreateView; initUI shows either the login button alone or the other four views.
     */
    Button mLoginButton;
    TextView mEmail;
    TextView mName;
    TextView mType;
    Button mUnlinkButton;
    /**
     * Set when the OAuth flow starts and cleared once the account lookup finishes or fails, or when
     * the user comes back without a credential; blocks a second login while it is set.
     */
    boolean bStarted = false;

    public static DropboxSetup newInstance() {
        return new DropboxSetup();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so it also picks up the result of an OAuth flow when the user
        // comes back to the app, and reloads account details each time a credential is stored.
        initDropbox();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settings_list_dropbox, container, false);

        mLoginButton = v.findViewById(R.id.buttonLogin);
        mEmail = v.findViewById(R.id.email_text);
        mName = v.findViewById(R.id.name_text);
        mType = v.findViewById(R.id.type_text);
        mUnlinkButton = v.findViewById(R.id.buttonUnlink);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first press starts OAuth; later presses show a toast until the account
                // lookup or a return without a credential resets the flag.
                if(bStarted == false) {
                    bStarted = true;
                    // These scopes define what the issued credential may do; a call needing a
                    // scope missing here fails even after a successful link.
                    List<String> scopes = Arrays.asList(
                            "account_info.read", "files.content.read", "files.content.write", "files.metadata.read");
                    // Leaves the app for authorization; the credential is collected later in
                    // onResume through Auth.getDbxCredential.
                    Auth.startOAuth2PKCE(getActivity(),
                            getString(R.string.dropbox_app_key),
                            DbxRequestConfigFactory.getRequestConfig(), scopes);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.dropbox_login_in_progress),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mUnlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The "no" button shares this listener and so does nothing.
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            DropboxClientFactory.unlink(getActivity());
                            // Re-evaluates hasToken so the layout reflects the state after
                            // unlinking.
                            initUI();
                        }
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.SatPalTheme_LanvalixDialogStyle)
                        .setTitle(getString(R.string.dropbox))
                        .setMessage(getString(R.string.dropbox_unlink_question))
                        .setPositiveButton(getString(R.string.response_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.response_no), dialogClickListener)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                // getWindow is available after create; the dialog is placed at the top of the
                // screen.
                dialog.getWindow().setGravity(Gravity.TOP);
                dialog.show();
            }
        });

        // Sets the initial visibility; the account fields stay empty until loadData completes.
        initUI();

        return v;
    }

    @Override public void onAttach(Context ctx){
        super.onAttach(ctx);
    }

    private void initUI(){
        if(hasToken()){
            mLoginButton.setVisibility(View.GONE);
            mEmail.setVisibility(View.VISIBLE);
            mName.setVisibility(View.VISIBLE);
            mType.setVisibility(View.VISIBLE);
            mUnlinkButton.setVisibility(View.VISIBLE);
        } else {
            mLoginButton.setVisibility(View.VISIBLE);
            mEmail.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            mType.setVisibility(View.GONE);
            mUnlinkButton.setVisibility(View.GONE);
        }
    }

    private void initDropbox() {
        // Mode 0 is private; this file keeps the credential JSON under "credential" and the last
        // seen user id under "user-id".
        SharedPreferences prefs = getActivity().getSharedPreferences("dropbox-sample", 0);
        if(prefs != null) {
            // A null value means nothing is stored yet, so the only source left is a just-finished
            // OAuth flow.
            String accessToken = DropboxClientFactory.getPrefCredentials(getActivity());
            if (accessToken == null) {
                DbxCredential credential = Auth.getDbxCredential();
                if (credential != null) {
                    // The fresh credential is written as its JSON string before the clients are
                    // initialized from it.
                    prefs.edit().putString("credential", credential.toString()).apply();
                    initAndLoadData(credential);
                } else {
                    // No stored credential and no OAuth result means the user came back without
                    // finishing the login, so the login button is re-enabled.
                    bStarted = false;
                }
            } else {
                try {
                    // A stored string that cannot be parsed throws IllegalStateException from
                    // onResume instead of falling back to the login screen.
                    DbxCredential credential = DbxCredential.Reader.readFully(accessToken);
                    initAndLoadData(credential);
                } catch (JsonReadException e) {
                    throw new IllegalStateException("Credential data corrupted: " + e.getMessage());
                }
            }

            // Save to SharedPreferences
            String uid = Auth.getUid();
            String storedUid = prefs.getString("user-id", null);
            if (uid != null && !uid.equals(storedUid)) {
                prefs.edit().putString("user-id", uid).apply();
            }
        }
    }

    /**
     * The client must be initialized first, because both PicassoClient.init and loadData take it
     * from DropboxClientFactory.getClient().
     */
    private void initAndLoadData(DbxCredential credential) {
        DropboxClientFactory.init(credential);
        PicassoClient.init(getActivity(), DropboxClientFactory.getClient());
        loadData();
    }

    protected boolean hasToken() {
        // False while the fragment is detached, as well as when no credential is stored.
        return getActivity() != null && DropboxClientFactory.getPrefCredentials(getActivity()) != null;
    }

    protected void loadData() {
        // The lookup runs asynchronously. On success, initUI runs before the texts are filled so
        // the account fields are visible. On error, only a log entry is written and the flag is
        // cleared, so the UI keeps its current state.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                initUI();
                mEmail.setText(result.getEmail());
                mName.setText(result.getName().getDisplayName());
                mType.setText(result.getAccountType().name());
                bStarted = false;
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
                bStarted = false;
            }
        }).execute();
    }
}
