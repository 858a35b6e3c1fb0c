/*
 * Binds a drag-reorderable list of transponders, each paired with a Long id, to rows inflated from
 * the given layout. The ids serve as stable item ids. Each row carries its pair as a tag, so click
 * and delete handlers look up the row's current index in the list rather than relying on a bound
 * position. Delete removes the row here, while a plain click is forwarded to the callback with the
 * index.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;

public class TransponderEditAdapter
        extends DragItemAdapter<Pair<Long, TransponderItem>, TransponderEditAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private ITransponderEditCallbacks mHandler;

    /**
     * grabHandleId and dragOnLongPress are read by each ViewHolder's super constructor. Stable ids
     * are enabled before the list is set, and handler may be null.
     */
    public TransponderEditAdapter(ArrayList<Pair<Long, TransponderItem>> list, int layoutId, int grabHandleId,
                                  boolean dragOnLongPress, ITransponderEditCallbacks handler) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setHasStableIds(true);
        setItemList(list);
        mHandler = handler;
    }

    @Override
    public TransponderEditAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new TransponderEditAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransponderEditAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The tag is the pair itself, so indexOf can find the row again after drags reorder the
        // list.
        Pair<Long, TransponderItem> pair = mItemList.get(position);
        holder.mTpText.setText(pair.second.toString());
        holder.itemView.setTag(pair);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Each Long must be unique within the list, since it becomes the stable id.
        return mItemList.get(position).first;
    }

    /**
     * Deletes without consulting the callback and redraws the whole list.
     */
    private void onDeleteClicked(int itemIdx) {
        mItemList.remove(itemIdx);
        notifyDataSetChanged();
    }

    public interface ITransponderEditCallbacks {
        void onItemSelected(int itemIdx);
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        private TextView mTpText;
        private ImageView mDeleteView;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mTpText = (TextView) itemView.findViewById(R.id.tp_item);
            mDeleteView = itemView.findViewById(R.id.tp_remove);

            mDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time because the position bound earlier may
                    // be stale after a drag or a delete.
                    onDeleteClicked(mItemList.indexOf(itemView.getTag()));
                }
            });
        }

        @Override
        public void onItemClicked(View view) {
            if (mHandler != null) {
                mHandler.onItemSelected(mItemList.indexOf(itemView.getTag()));
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
