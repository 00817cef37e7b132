/*
 * A base ListView adapter for lists of cloud objects. It inflates the given layout only when no
 * row is being recycled, then hands the row and its object to the subclass's bindView.
 */
package com.quavatra.forum.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.avos.avoscloud.AVObject;

import java.util.List;

/**
 * Rows of the objects in the list given, each made from the layout given and filled by bindView.
 */
public abstract class AVObjectListAdapter extends BaseAdapter {
    /**
     * The list is held by reference, not copied. Changes made through it show once
     * notifyDataSetChanged runs.
     */
    protected final List<AVObject> list;
    private final int layout;

    protected AVObjectListAdapter(List<AVObject> list, int layout) {
        this.list = list;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public AVObject getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows skip inflation, and bindView runs every time either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        bindView(convertView, getItem(position));
        return convertView;
    }

    /**
     * A recycled row still shows its previous object, so bindView must set every view and listener
     * it uses.
     */
    protected abstract void bindView(View row, AVObject item);
}
