/*
 * A dialog preference whose widget holds red and amber threshold text views. Clicking the row goes
 * to the owner's listener. Each bind passes the stored value, or the default for id, to the
 * preference's change listener, which is expected to fill those views.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.signal.SignalLevelThreshold;

public class SignalLevelPref extends DialogPreference {
    interface ISignalLevelListener {
        void onSignalLevelPrefClicked();
    }

    /**
     * Point at the views of the most recently bound holder; they are null before the first bind.
     */
    TextView signalLevelRedTv;
    TextView signalLevelAmberTv;
    /**
     * Used only to choose the default threshold; it stays 0 unless code in this package assigns
     * it.
     */
    int id;

    ISignalLevelListener mListener;

    public void setListener(ISignalLevelListener listener) {
        mListener = listener;
    }

    public SignalLevelPref(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SignalLevelPref(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SignalLevelPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalLevelPref(Context context) {
        super(context);
        init();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        signalLevelRedTv = (TextView) holder.findViewById(R.id.signal_level_red);
        signalLevelAmberTv = (TextView) holder.findViewById(R.id.signal_level_amber);

        // Replaces the row click listener that super just bound, so a click reaches mListener
        // instead of the preference's own click handling.
        holder.itemView.setOnClickListener(v -> {
            if(null != mListener)
                mListener.onSignalLevelPrefClicked();
        });

        // A change listener must be set before the first bind, or this throws
        // NullPointerException; the stored string is read from the default shared preferences
        // under this preference's key.
        getOnPreferenceChangeListener().onPreferenceChange(this,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(),SignalLevelThreshold.getDefaultValueForId(id)));
    }

    private void init(){
        setWidgetLayoutResource(R.layout.pref_signal_level);
    }
}
