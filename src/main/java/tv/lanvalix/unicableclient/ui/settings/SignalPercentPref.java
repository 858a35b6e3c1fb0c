/*
 * A dialog preference whose widget shows a percent summary text view. Clicking the row goes to the
 * owner's listener. Each bind passes the stored value, or the default for id from
 * SignalPercentLevels, to the preference's change listener, which is expected to update the
 * summary.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.signal.SignalPercentLevels;

public class SignalPercentPref extends DialogPreference {
    interface ISignalLevelListener {
        void onSignalLevelPrefClicked();
    }

    /**
     * Refreshed on every bind, so it always points at the latest holder's view.
     */
    TextView signalPercentSummary;
    /**
     * Selects the default percent levels; it is 0 unless set from within this package.
     */
    int id;

    ISignalLevelListener mListener;

    public void setListener(ISignalLevelListener listener) {
        mListener = listener;
    }

    public SignalPercentPref(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SignalPercentPref(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SignalPercentPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalPercentPref(Context context) {
        super(context);
        init();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        signalPercentSummary = (TextView) holder.findViewById(R.id.signal_percent_summary);

        // Takes over the row's click from the listener super just installed, sending it to
        // mListener; a null listener leaves clicks without effect.
        holder.itemView.setOnClickListener(v -> {
            if(null != mListener)
                mListener.onSignalLevelPrefClicked();
        });

        // Throws NullPointerException if no change listener was set before binding; the value
        // falls back to the default for id when the key is absent.
        getOnPreferenceChangeListener().onPreferenceChange(this,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(),SignalPercentLevels.getDefaultValueForId(id)));
    }

    private void init(){
        setWidgetLayoutResource(R.layout.pref_signal_percent);
    }
}
