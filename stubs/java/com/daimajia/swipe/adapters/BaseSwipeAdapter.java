/*
 * Stand-in for com.daimajia.swipe.adapters.BaseSwipeAdapter (AndroidSwipeLayout, not served by any
 * registry), written from the app's callers: a list adapter whose rows hold a SwipeLayout, made by
 * generateView once per row view and bound by fillValues for each position.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    /** The id of the SwipeLayout within the row of the position. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView == null ? generateView(position, parent) : convertView;
        fillValues(position, view);
        return view;
    }
}
