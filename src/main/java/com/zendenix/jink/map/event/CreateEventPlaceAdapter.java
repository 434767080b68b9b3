/*
 * Feeds a list of places to a list view, one row per place showing its name and address. Rows are
 * reused: the first inflation caches the two text views in a holder stored as the view's tag.
 * `setPlaceList` swaps the backing list without notifying the view, while `clearData` empties it
 * and notifies.
 */
package com.zendenix.jink.map.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendenix.jink.R;

import java.util.ArrayList;

/**
 * <code>CreateEventPlaceAdapter</code> is used to create place adapter
 */
public class CreateEventPlaceAdapter extends BaseAdapter {

    ArrayList<CreateEventPlace> mPlaceList = new ArrayList<>();
    LayoutInflater mLayoutInflater = null;

    public CreateEventPlaceAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setPlaceList(ArrayList<CreateEventPlace> placeList)
    {
        // Stores the caller's list itself, so `clearData` later empties that same list. No change
        // notification is sent here.
        mPlaceList = placeList;
    }

    public void clearData()
    {
        mPlaceList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlaceList.size();
    }

    @Override
    public CreateEventPlace getItem(int position) {
        return mPlaceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CreateEventPlaceItemHolder holder;
        // Inflation and view lookup happen only for a new row. Recycled rows get their holder back
        // from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_create_event_place, parent, false);
            holder = new CreateEventPlaceItemHolder();
            holder.name = (TextView) convertView.findViewById(R.id.create_event_place_title_textview);
            holder.address = (TextView) convertView.findViewById(R.id.create_event_place_address_textview);
            convertView.setTag(holder);
        } else {
            holder = (CreateEventPlaceItemHolder) convertView.getTag();
        }

        holder.address.setText(getItem(position).getAddress());
        holder.name.setText(getItem(position).getLocationName());

        return convertView;
    }

    private class CreateEventPlaceItemHolder {
        TextView name;
        TextView address;
    }
}
