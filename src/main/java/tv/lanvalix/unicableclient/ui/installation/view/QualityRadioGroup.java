/*
 * Radio group that maps three child buttons, found by fixed ids, onto a QualityLevel and reports
 * each change to one registered callback. A user tap and a call to setLevel both run through the
 * checked-change listener set in init, which stores the level and then notifies the callback. The
 * level and the children's states are saved into the group's own SavedState and restored from it,
 * rather than through the shared per-id container.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import tv.lanvalix.unicableclient.R;

public class QualityRadioGroup extends RadioGroup {

    public interface QualitySelectedCallback {
        void onQualityLevelSelected(QualityLevel level);
    }

    public enum QualityLevel {
        Undefined,
        Poor,
        Satisfactory,
        Excellent
    }

    /**
     * Stays Undefined until a button is checked or setLevel is given another value.
     */
    private QualityLevel mLevel = QualityLevel.Undefined;
    private QualitySelectedCallback mListener;

    public QualityRadioGroup(Context context) {
        super(context);
        init();
    }

    public QualityRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QualityLevel getLevel() {
        return mLevel;
    }

    /**
     * Undefined matches no case, so the stored level changes but the checked button stays as it
     * was. The other levels check a button, which also fires the listener set in init and so
     * notifies the callback.
     */
    public void setLevel(QualityLevel level) {
        mLevel = level;

        switch (mLevel) {
            case Poor:
                check(R.id.quality_poor);
                break;
            case Satisfactory:
                check(R.id.quality_satisfactory);
                break;
            case Excellent:
                check(R.id.quality_excellent);
                break;
        }
    }

    private void init() {
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id other than the three buttons, such as -1 when the check is cleared, keeps
                // the previous level, yet the callback below still runs with it.
                switch (checkedId) {
                    case R.id.quality_poor:
                        mLevel = QualityLevel.Poor;
                        break;
                    case R.id.quality_satisfactory:
                        mLevel = QualityLevel.Satisfactory;
                        break;
                    case R.id.quality_excellent:
                        mLevel = QualityLevel.Excellent;
                        break;
                    default:
                        break;
                }
                if (mListener != null) mListener.onQualityLevelSelected(mLevel);
            }
        });
    }

    /**
     * Only one callback is kept, so registering another replaces it.
     */
    public void registerCallbackListener(QualitySelectedCallback listener) {
        mListener = listener;
    }

    public void unregisterCallbackListener() {
        mListener = null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.qualityLevel = mLevel;

        //noinspection unchecked,rawtypes
        ss.childrenStates = new SparseArray();
        // Each child writes into this private array under its own id, so two groups with the same
        // button ids do not overwrite each other's entries.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(ss.childrenStates);
        }

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // The level is applied first, and restoring the children afterwards sets each button's own
        // saved state.
        setLevel(ss.qualityLevel);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(ss.childrenStates);
        }
    }

    // Children states are kept in SavedState instead of the shared container.
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);

    }

    static class SavedState extends BaseSavedState {
        QualityLevel qualityLevel;

        @SuppressWarnings("rawtypes")
        SparseArray childrenStates;

        @SuppressWarnings("unchecked")
        public SavedState(Parcel in) {
            super(in);
            // Fields are read in the order writeToParcel writes them: the level as a Serializable,
            // then the children's array.
            qualityLevel = (QualityLevel) in.readSerializable();
            childrenStates = in.readSparseArray(RadioButton.class.getClassLoader());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(qualityLevel);
            out.writeSparseArray(childrenStates);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
