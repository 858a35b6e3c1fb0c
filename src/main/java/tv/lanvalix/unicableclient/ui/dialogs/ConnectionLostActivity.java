/*
 * Shows the connection-lost layout in the language the user chose, and closes the activity when
 * its OK button is tapped.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;

/**
 * Dialog-styled screen that tells the user the link to the ODU was lost.
 */
public class ConnectionLostActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context context) {
        // The base context is wrapped here, before onCreate, so the layout's strings resolve in
        // the language stored by LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_lost);
        findViewById(R.id.connection_lost_ok).setOnClickListener(v -> finish());
    }
}
