/*
 * An abstract list adapter whose subclasses supply the row views, while this class owns the item
 * list and its editing methods. A list passed to the constructor is stored as is, not copied, so
 * edits here also change the caller's list. When no list is given, setup creates an empty one
 * lazily before most accesses. None of the mutators call notifyDataSetChanged, so callers must do
 * that after changing items.
 */
package com.zendenix.jink.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemAdapter<T> extends BaseAdapter {
    private Context mContext;
    private List<T> mItems;

    public ItemAdapter(Context context) {
        mContext = context;
    }

    public ItemAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Called at the start of every accessor except getItem, so a list-less adapter behaves as
     * empty instead of failing.
     */
    private void setup() {
        if (mItems == null) {
            mItems = new ArrayList<T>();
        }
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mContext);
    }

    public Context getContext() {
        return mContext;
    }

    public T get(int index) {
        setup();
        return mItems.get(index);
    }

    /**
     * Returns the live backing list, so changes made through it bypass this adapter.
     */
    public List<T> get() {
        setup();
        return mItems;
    }

    public boolean add(T item) {
        setup();
        return mItems.add(item);
    }

    public void add(int location, T item) {
        setup();
        mItems.add(location, item);
    }

    public boolean addAll(List<? extends T> items) {
        setup();
        return mItems.addAll(items);
    }

    public void addAll(int location, List<? extends T> items) {
        setup();
        // Out-of-range positions fall back to appending
        if (location < 0 || location > mItems.size()) {
            mItems.addAll(items);
        } else {
            mItems.addAll(location, items);
        }
    }

    public T set(int location, T item) {
        setup();
        return mItems.set(location, item);
    }

    public T remove(int location) {
        setup();
        return mItems.remove(location);
    }

    /**
     * Removes only the first equal element, and does nothing if there is no match.
     */
    public void remove(T item) {
        setup();
        mItems.remove(item);
    }

    public boolean removeAll(List<? extends T> items) {
        setup();
        return mItems.removeAll(items);
    }

    public void clear() {
        setup();
        mItems.clear();
    }

    @Override
    public int getCount() {
        setup();
        return mItems.size();
    }

    /**
     * Skips setup, so it relies on the list already existing, which holds whenever getCount has
     * run.
     */
    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Uses the position as the id, so ids shift whenever items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
