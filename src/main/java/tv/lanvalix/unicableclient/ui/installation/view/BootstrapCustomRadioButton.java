package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.api.defaults.ButtonMode;

/**
 * Bootstrap button that acts as a radio button inside a BootstrapSelectionGroup: the checked state
 * is the button's selected state, and a touch or click checks it; it is never unchecked by the
 * user, only by the group.
 */
public class BootstrapCustomRadioButton extends BootstrapButton implements Checkable {

    public BootstrapCustomRadioButton(Context context) {
        super(context);
        setButtonMode(ButtonMode.RADIO);
    }

    public BootstrapCustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonMode(ButtonMode.RADIO);
    }

    public BootstrapCustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonMode(ButtonMode.RADIO);
    }

    /**
     * A touch in radio mode selects the button on its own; a click (accessibility, code) does the
     * same here.
     */
    @Override
    public boolean performClick() {
        setChecked(true);
        return super.performClick();
    }

    /**
     * Selecting fires the OnCheckedChangedListener that the group installs, also when the state
     * does not change.
     */
    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setChecked(true);
    }
}
