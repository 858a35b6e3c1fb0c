package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.util.ArrayList;

/**
 * Group of BootstrapCustomRadioButtons that behaves like a radio group: at most one button is
 * checked, and checking one unchecks the others and reports its view id to the callback.
 */
public class BootstrapSelectionGroup extends LinearLayout {

    public interface IGroupButtonCallback {

        void onGroupButtonSelected(int id);
    }

    private final ArrayList<BootstrapCustomRadioButton> mButtons = new ArrayList<>();
    private IGroupButtonCallback mCallback;

    public BootstrapSelectionGroup(Context context) {
        super(context);
    }

    public BootstrapSelectionGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BootstrapSelectionGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BootstrapSelectionGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        collectButtons(this);
    }

    /**
     * Every BootstrapCustomRadioButton below the group joins it, also those in nested rows.
     */
    private void collectButtons(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof BootstrapCustomRadioButton) {
                BootstrapCustomRadioButton button = (BootstrapCustomRadioButton) child;
                mButtons.add(button);
                button.setOnCheckedChangedListener(new BootstrapButton.OnCheckedChangedListener() {
                    @Override
                    public void OnCheckedChanged(BootstrapButton bootstrapButton, boolean isChecked) {
                        // Unchecking fires no callback; only the newly checked button drives the
                        // group update.
                        if (isChecked) {
                            for (BootstrapCustomRadioButton other : mButtons) {
                                if (other != bootstrapButton && other.isChecked()) {
                                    other.setChecked(false);
                                }
                            }
                            if (mCallback != null) {
                                mCallback.onGroupButtonSelected(bootstrapButton.getId());
                            }
                        }
                    }
                });
            } else if (child instanceof ViewGroup) {
                collectButtons((ViewGroup) child);
            }
        }
    }

    /**
     * Checks the button with the given view id and unchecks the rest. The check notifies the
     * callback. An unknown id leaves every button unchecked.
     */
    public void setItemChecked(int id) {
        uncheckAll();
        for (BootstrapCustomRadioButton button : mButtons) {
            if (button.getId() == id) {
                button.setChecked(true);
            }
        }
    }

    /**
     * Unchecks every button without notifying the callback.
     */
    public void uncheckAll() {
        for (BootstrapCustomRadioButton button : mButtons) {
            button.setChecked(false);
        }
    }

    /**
     * @return the view id of the checked button, or View.NO_ID if none is checked
     */
    public int getSelectedButtonId() {
        for (BootstrapCustomRadioButton button : mButtons) {
            if (button.isChecked()) {
                return button.getId();
            }
        }
        return View.NO_ID;
    }

    public void setCallback(IGroupButtonCallback callback) {
        mCallback = callback;
    }
}
