/*
 * Square layout that shows a photo and, when selected, a highlight background on the photo plus a
 * visible check icon. It inflates its children itself and keeps a selection flag and an integer
 * position. setSelected redraws the state, and setPosition drops the selection when the position
 * changes. Both values and the children's states are saved into the layout's own SavedState and
 * restored in an order that keeps the selection.
 */
package tv.lanvalix.unicableclient.ui.installation.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.lanvalix.unicableclient.R;

public class SelectableImageLayout extends RelativeLayout {

	private static final String TAG = "SelectableImageLayout";
	private boolean mSelected;
	private int mPosition;
	private ImageView mPhotoImage;
	private ImageView mIconImage;

	public SelectableImageLayout(Context context) {
		super(context);
		init();
	}

	public SelectableImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SelectableImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public SelectableImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@Override
	public boolean isSelected() {
		// Returns this class's own flag rather than the View selected state, which setSelected
		// below does not pass to the superclass.
		return mSelected;
	}

	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;
		setViewState();
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		// Moving to a different position unselects first: a layout selected at 3 and moved to 5
		// ends up unselected, while setPosition(3) again keeps it selected.
		if (mPosition != position) {
			setSelected(false);			
		}
		mPosition = position;
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The children from selectable_image are added to this view itself, so the lookups below
		// find them right away.
		inflater.inflate(R.layout.selectable_image, this);
		mPhotoImage = (ImageView) findViewById(R.id.thumb_image);
		mIconImage  = (ImageView) findViewById(R.id.thumb_selected);
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		
		ss.selected = mSelected;
		ss.position = mPosition;
		//noinspection unchecked,rawtypes
		ss.childrenStates = new SparseArray();
		// Children save into this private array, so their ids do not clash in the shared container
		// when several of these layouts exist in one hierarchy.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).saveHierarchyState(ss.childrenStates);
		}

        return ss;
    }
	
	@Override
    public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        // Order matters: setPosition precedes setSelected, so a change of position cannot clear
        // the restored selection.
        setPosition(ss.position);
        setSelected(ss.selected);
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
	
	@Override
	protected void onFinishInflate() {	
		super.onFinishInflate();

		// Repeats the lookups from init once inflation from XML has completed.
		mPhotoImage = (ImageView) findViewById(R.id.thumb_image);
		mIconImage  = (ImageView) findViewById(R.id.thumb_selected);
	}

	private void setViewState() {
        // Needs mPhotoImage and mIconImage, looked up in init after the children are inflated.
        mPhotoImage.setBackground(mSelected ? getResources().getDrawable(R.drawable.image_selection) : null);
        // INVISIBLE rather than GONE, so the icon keeps its space and the layout does not shift
        // when the selection toggles.
        mIconImage.setVisibility(mSelected ? VISIBLE : INVISIBLE);
	}
		
	public void setImageBitmap(Bitmap photoImage) {
        mPhotoImage.setImageBitmap(photoImage);
        mPhotoImage.getLayoutParams();
	}
	
	// Uses the width spec for both dimensions to keep the layout square.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
    static class SavedState extends BaseSavedState {
    	boolean selected;
    	int position;
    	@SuppressWarnings("rawtypes")
		SparseArray childrenStates;
    	
    	SavedState(Parcelable superState) {
        	super(superState);
        }

        @SuppressWarnings("unchecked")
        private SavedState(Parcel in, ClassLoader classLoader) {
            super(in);
            // The flag is stored as an int, 1 for selected and 0 otherwise, matching
            // writeToParcel, and the fields must be read in the same order they are written.
            selected = (in.readInt() == 1);
            position = in.readInt();
            childrenStates = in.readSparseArray(classLoader);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(selected ? 1 : 0);
			out.writeInt(position);
			out.writeSparseArray(childrenStates);
        }

		public static final ClassLoaderCreator<SavedState> CREATOR
				= new ClassLoaderCreator<SavedState>() {

					@Override
					public SavedState createFromParcel(Parcel source) {
						return null;
					}

					// This overload receives a class loader, builds the state, and passes the
					// loader on to readSparseArray for the children's entries.
					@Override
					public SavedState createFromParcel(Parcel source, ClassLoader loader) {
						return new SavedState(source, loader);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
    }
}
