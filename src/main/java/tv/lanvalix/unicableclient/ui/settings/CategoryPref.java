/*
 * A preference category that uses the separator layout from every constructor and hides its row
 * once bound. Its child preferences are still grouped, but no header is drawn.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import tv.lanvalix.unicableclient.R;

public class CategoryPref extends PreferenceCategory {
    public CategoryPref(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.settings_separator);
    }

    public CategoryPref(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.settings_separator);
    }

    public CategoryPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.settings_separator);
    }

    public CategoryPref(Context context) {
        super(context);
        setLayoutResource(R.layout.settings_separator);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // GONE rather than INVISIBLE, so the hidden header takes no space in the list; the
        // separator layout is still inflated and bound first.
        holder.itemView.setVisibility(View.GONE);
    }
}
