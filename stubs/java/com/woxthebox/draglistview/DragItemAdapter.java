/*
 * Stand-in for com.woxthebox:draglistview's DragItemAdapter (not served by any registry): only the
 * members that the app's TransponderEditAdapter calls, written from those calls. Drags are run by
 * the DragListView that the adapter is set on.
 */
package com.woxthebox.draglistview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list whose items the user reorders by dragging.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mItemList;
    /** Set by DragListView.setAdapter; starts the drag of a holder. */
    ItemTouchHelper mTouchHelper;

    /**
     * @return an id that stays with the item while it moves
     */
    public abstract long getUniqueItemId(int position);

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemView.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the item at fromPosition to toPosition, shifting those between.
     */
    void changeItemPosition(int fromPosition, int toPosition) {
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Row holder: a touch on the grab handle (or a long press on the row, if so chosen) starts a
     * drag; a tap calls onItemClicked, a long press without drag onItemLongClicked.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        @SuppressLint("ClickableViewAccessibility")
        public ViewHolder(View itemView, int handleResId, final boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            if (handle != null && !dragOnLongPress) {
                handle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            return startDrag();
                        }
                        return false;
                    }
                });
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return dragOnLongPress ? startDrag() : onItemLongClicked(v);
                }
            });
        }

        private boolean startDrag() {
            RecyclerView.Adapter<?> adapter = getBindingAdapter();
            if (adapter instanceof DragItemAdapter && ((DragItemAdapter<?, ?>) adapter).mTouchHelper != null) {
                ((DragItemAdapter<?, ?>) adapter).mTouchHelper.startDrag(this);
                return true;
            }
            return false;
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
