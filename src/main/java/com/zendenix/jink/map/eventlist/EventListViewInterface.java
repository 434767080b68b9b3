package com.zendenix.jink.map.eventlist;

import android.view.View;

import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;

/**
 * Callbacks from event list cards to the hosting screen, implemented by EventListFragment. Cards
 * deliver them only when a callback has been set on their ViewDelegator.
 */
public interface EventListViewInterface {

    /**
     * 事件卡片 >> 刪除按鈕被點擊
     * @param view 被點擊的 view
     * @param event 事件卡片所屬之事件
     */
    void onDeleteClick(View view, MeetTable event);

    /**
     * 事件卡片 >> 電話按鈕被點擊
     * @param view 被點擊的 view
     * @param user 事件卡片所屬之使用者
     *             <p>以此使用者動作</p>
     */
    void onPhoneClick(View view, UserTable user);

    /**
     * 事件卡片 >> 地圖被點擊
     * @param view 被點擊的 view
     * @param user 事件卡片所屬之使用者
     *             <p>以此使用者位置查詢</p>
     */
    void onMapClick(View view, UserTable user);

    /**
     * pending刪除事件
     */
    void onPendingToDelete(MeetTable event);

    /**
     * InviteCardView >> reply event invite
     * @param event invite event
     * @param accept if true, accept invite, and false to reject to invite
     */
    void onReplyClick(View view, MeetTable event, boolean accept);

    /**
     * 點擊自己的設定
     */
    void onSettingClick(View v);

    /**
     * 點擊自己的頭像
     */
    void onAvatarClick(View v);
}
