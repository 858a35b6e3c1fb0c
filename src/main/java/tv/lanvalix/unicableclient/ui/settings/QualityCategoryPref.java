/*
 * A preference category whose title is always the localized "quality" string plus " (dB)",
 * whatever title was set. On bind, it walks its row's view tree and clears the start padding of
 * every nested container.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import tv.lanvalix.unicableclient.R;

public class QualityCategoryPref extends PreferenceCategory {
    public QualityCategoryPref(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public QualityCategoryPref(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QualityCategoryPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QualityCategoryPref(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        setZeroPaddingToLayoutChildren(holder.itemView);
    }


    @Override
    public String getTitle() {
        // Overriding getTitle means a title from XML or setTitle is never shown; if the string
        // resource reads "Quality", the title is "Quality (dB)".
        return getContext().getString(R.string.quality) + " (dB)";
    }

    /**
     * Recurses depth-first; leaf views return at once, and only containers with at least one child
     * get start padding 0. Top, end and bottom padding are kept, and the reset repeats once per
     * child with the same result.
     */
    private void setZeroPaddingToLayoutChildren(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) view;

        int childCount = viewGroup.getChildCount();

        for(int index = 0; index < childCount; index++) {
            setZeroPaddingToLayoutChildren(viewGroup.getChildAt(index));
            viewGroup.setPaddingRelative(0,
                    viewGroup.getPaddingTop(),
                    viewGroup.getPaddingEnd(),
                    viewGroup.getPaddingBottom());
        }
    }
}
