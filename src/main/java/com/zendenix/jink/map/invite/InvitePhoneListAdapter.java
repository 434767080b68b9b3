/*
 * Adapter for the list of a contact's phone numbers on the invite detail screen, followed by one
 * extra Cancel row. It reads the presenter's ContactInfo list, which is the same instance the
 * presenter stripped of symbols. The row equal to the presenter's current phone is marked with a
 * check.
 */
package com.zendenix.jink.map.invite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.model.ContactInfo;

public class InvitePhoneListAdapter extends BaseAdapter
{
    /**
     * Row types must stay within 0 to getViewTypeCount() - 1 so that ListView can recycle rows by
     * type.
     */
    private static final int CANCEL_VIEW            =  0;
    private static final int PHONE_TEXT_VIEW        =  1;

    // Layout Inflater
    private LayoutInflater mInflater;
    private InviteDetailPresenterImpl mPresenter;
    private ContactInfo mUserContactInfo;

    public InvitePhoneListAdapter(Context context, InviteDetailPresenterImpl presenter)
    {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mPresenter = presenter;
        // This is read only once here, so the presenter's initData must have run; before that,
        // getUserContactInfo returns null.
        this.mUserContactInfo = mPresenter.getUserContactInfo();
    }

    @Override
    public int getCount()
    {
        // One extra row is added for Cancel: two numbers give three rows, with Cancel at position
        // 2.
        return mUserContactInfo.phoneNumbers.size()+1;
    }

    @Override
    public String getItem(int position)
    {
        if(position == mUserContactInfo.phoneNumbers.size())
        {
            return "Cancel";
        }
        else
        {
            return mUserContactInfo.phoneNumbers.get(position);
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        if(position == mUserContactInfo.phoneNumbers.size())
        {
            return CANCEL_VIEW;
        }
        else
        {
            return PHONE_TEXT_VIEW;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        InviteDetailViewHolder holder;

        if(convertView == null)
        {
            holder = new InviteDetailViewHolder();
            switch (getItemViewType(position))
            {
                case PHONE_TEXT_VIEW:
                {
                    // The row is inflated with a null parent, so the layout params of the item
                    // layout's root are not applied.
                    convertView = mInflater.inflate(R.layout.invite_detail_list_item, null);
                    holder.phoneTextView = (TextView) convertView.findViewById(R.id.invite_detail_list_item_phone_textview);
                    holder.checkItem = (ImageButton) convertView.findViewById(R.id.invite_detail_list_item_check_imageview);
                    break;
                }

                case CANCEL_VIEW:
                {
                    convertView = mInflater.inflate(R.layout.invite_detail_list_item_cancel, null);
                    break;
                }
            }

            // Cancel rows also get a holder; its fields stay null and are never read, because the
            // cancel case below does nothing.
            convertView.setTag(holder);
        }
        else
        {
            // ListView only passes back a recycled view of the same type, so this holder matches
            // the row's type.
            holder = (InviteDetailViewHolder) convertView.getTag();
        }

        switch (getItemViewType(position))
        {
            case PHONE_TEXT_VIEW:
            {
                // This is an exact string match: if the presenter's number was rewritten, for
                // example to E.164, a list entry without the plus shows no check.
                if(getItem(position).equals(mPresenter.getPhone()))
                {
                    holder.checkItem.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.checkItem.setVisibility(View.GONE);
                }
                holder.phoneTextView.setText(getItem(position));
                break;
            }

            case CANCEL_VIEW:
            {
                break;
            }
        }
        return convertView;
    }

    static class InviteDetailViewHolder
    {
        TextView phoneTextView;
        ImageButton checkItem;
    }
}
