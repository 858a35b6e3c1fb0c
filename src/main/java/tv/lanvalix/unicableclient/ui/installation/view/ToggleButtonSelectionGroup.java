/*
 * Makes the ToggleButton children of a layout act as a single-choice group. After inflation it
 * collects the direct ToggleButton children and gives each one a listener that unchecks the others
 * when it becomes checked. The checked button is made unclickable, so a tap cannot uncheck it. A
 * registered callback hears about each newly checked button, whether the check came from a tap or
 * from setItemChecked.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ToggleButtonSelectionGroup extends LinearLayout {

    public interface IToggleButtonCallback {

        void onToggleButtonSelected(ToggleButton button);
    }

    /**
     * Filled only in onFinishInflate, so the group must be inflated before setItemChecked is
     * called; buttons added afterwards are not tracked.
     */
    private ArrayList<ToggleButton> mToggleButtons;
    private ToggleButton mCheckButton;
    private IToggleButtonCallback mCallback;

    public ToggleButtonSelectionGroup(Context context) {
        super(context);
    }

    public ToggleButtonSelectionGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonSelectionGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToggleButtonSelectionGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mToggleButtons = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {

            final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Uncheck events are ignored, including the ones this loop causes on the other
                    // buttons, so the loop does not recurse.
                    if (isChecked) {
                        for (ToggleButton v : mToggleButtons) {
                            if (!v.equals(buttonView)) {
                                v.setChecked(false);
                                v.setClickable(true);
                            } else {
                                v.setClickable(false);
                            }
                        }
                        if (mCallback != null) {
                            mCallback.onToggleButtonSelected((ToggleButton) buttonView);
                        }
                    }
                }
            };
            // Only direct children are inspected; children of other types stay in the layout but
            // take no part in the selection.
            if (getChildAt(i) instanceof ToggleButton) {
                ToggleButton curr = (ToggleButton) getChildAt(i);
                mToggleButtons.add(curr);
                curr.setOnCheckedChangeListener(checkListener);
            }
        }
    }

    /**
     * Checks the button with the matching id and clears the rest; if no button has that id, all
     * end up unchecked. Checking a button that was unchecked fires its listener, so the callback
     * is notified as well.
     */
    public void setItemChecked(int id) {
        for (ToggleButton v : mToggleButtons) {
            if (v.getId() == id) {
                v.setChecked(true);
                v.setClickable(false);
            } else {
                v.setChecked(false);
                v.setClickable(true);
            }
        }
    }

    public void setCallback(IToggleButtonCallback callback) {
        mCallback = callback;
    }
}
