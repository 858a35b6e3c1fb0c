/*
 * A preference that adds a button as its widget and forwards button clicks to a listener given by
 * the owner. Every constructor sets the same widget layout through init.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import tv.lanvalix.unicableclient.R;

public class SignalDefaults extends Preference {
    /**
     * Package-private, so only code in this package can implement it.
     */
    interface ISignalLevelListener {
        void onDefaultsClicked();
    }

    ISignalLevelListener mListener;

    public void setListener(ISignalLevelListener listener) {
        mListener = listener;
    }

    public SignalDefaults(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SignalDefaults(Context context,
                          AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SignalDefaults(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalDefaults(Context context) {
        super(context);
        init();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The click listener is set again on each bind because holders are recycled; mListener is
        // read at click time, so a listener set after binding still takes effect, and a null
        // listener ignores clicks.
        Button btn = (Button) holder.findViewById(R.id.signal_defaults);
        btn.setOnClickListener(v -> {
            if(null != mListener)
                mListener.onDefaultsClicked();
        });
    }

    private void init(){
        setWidgetLayoutResource(R.layout.pref_signal_defaults);
    }
}
