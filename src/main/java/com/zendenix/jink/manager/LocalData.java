/*
 * Provides the app's local persistence layer, built on an ORMLite database, shared preferences and
 * an in-memory Cache. precacheAllData loads users, meets, events and chatrooms into the Cache
 * maps, and the createOrUpdate and delete methods keep those maps in step with the tables, while
 * messages and event comments are read from the database on each call. Lookups by id try the cache
 * first and fall back to a database query whose result is not cached. Each SQLException is
 * reported through sendErrorCode to the Handler given at construction, which also receives
 * message-load results and avatar-save notices. Current-user details, avatar file paths and the
 * avatar upload state live in shared preferences through SharedPrefData.
 */
package com.zendenix.jink.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.zendenix.jink.components.location.AppState;
import com.zendenix.jink.components.sqlite.DBHelper;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.model.gson.GsonMeet;
import com.zendenix.jink.utils.BitmapKit;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.MessageTimeComparator;
import com.zendenix.jink.utils.StorageUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.GeneralCallback;
import com.zendenix.jink.model.Const;
import com.zendenix.jink.model.ErrorConstants;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each instance builds its own Cache, so two instances over the same database hold separate caches
 * that only match after each has run precacheAllData.
 */
class LocalData {

    private DBHelper mDBHelper;   // ORMLite database helper
    /**
     * Holds the cached rows in plain HashMaps with no locking; only the location field is guarded,
     * by mLocationLock.
     */
    private Cache mCache;

    /**
     * Guards only mCache.location: cacheLocation takes the write lock and getLocation the read
     * lock, so readers can overlap each other but never a writer.
     */
    private ReadWriteLock mLocationLock;

    // In-memory cache of the database data
    class Cache {
        /**
         * Keyed by getObjectId(); getUserByPhone and getUserByMeetId scan these values linearly
         * before querying the database.
         */
        private HashMap<String, UserTable> users;
        /**
         * Keyed by the meet's object id, which removePreviousMeets also parses as a long to
         * compare meet ages.
         */
        private HashMap<String, MeetTable> meets;
        private HashMap<String, EventTable> events;
        /**
         * Keyed by getId(), the value checkIfChatroomExists returns and getChatroomById looks up.
         */
        private HashMap<String, ChatRoomTable> chatrooms;
        /**
         * Last location passed to cacheLocation; left untouched by clear() and by the clearAll
         * methods, so it survives a data wipe.
         */
        private Location location;

        public Cache() {
            users = new HashMap<String, UserTable>();
            meets = new HashMap<String, MeetTable>();
            events = new HashMap<String, EventTable>();
            chatrooms = new HashMap<String, ChatRoomTable>();
        }

        /**
         * Empties the four entity maps so precacheAllData can reload them from scratch; the cached
         * location is kept.
         */
        public void clear() {
            users.clear();
            meets.clear();
            events.clear();
            chatrooms.clear();
        }
    }

    /**
     * Wraps shared preferences; holds the current user's id, nickname, phone, avatar paths and
     * avatar upload state under the string keys used below.
     */
    private SharedPrefData mSharePrefData;

    /**
     * Target for every outgoing Message: the message list from getMessageById, avatar-saved
     * notices and the error codes from sendErrorCode; the constructor stores it as given.
     */
    protected Handler mActivityHandler;

    /**
     * Public Constructor, context can be Activity / Service Context
     *
     * @param context
     */
    public LocalData(Context context, Handler activityHandler) {
        Utils.printLog("OnCreate", "creating new LocalData");
        // The helper supplies the per-table DAOs that every database method below goes through.
        mDBHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        mActivityHandler = activityHandler;
        mCache = new Cache();
        mSharePrefData = new SharedPrefData(context);
        // A reentrant read/write lock lets several getLocation calls read at once while
        // cacheLocation shuts them out.
        mLocationLock = new ReentrantReadWriteLock();
    }

    //============================================================================================
    // CHATROOM CACHE

    public String checkIfChatroomExists(ArrayList<String> userPhoneList) {
        // Finds a cached chatroom whose active and pending members together are exactly the users
        // with the given phone numbers. Phones are first mapped to user object ids; if any phone
        // has no user, null comes back and no room is searched. Only cached rooms are checked, so
        // a room must have been loaded by precacheAllData or saved by createOrUpdateChatroom to be
        // found.
        ArrayList<String> userIdList = convertPhoneListToId(userPhoneList);

        if (userIdList != null) {
            ArrayList<String> chatRoomUserList = new ArrayList<String>();

            // For each room, the comma-separated active and pending id strings are merged into one
            // reused list. Example: phones map to [u1, u2]; a room with active "u1" and pending
            // "u2" gives [u1, u2], size 2 with both ids present, so its id is returned.
            for (ChatRoomTable chatRoomTable : mCache.chatrooms.values()) {
                chatRoomUserList.clear();
                if (chatRoomTable.getActiveUsers() != null) {
                    chatRoomUserList.addAll(Arrays.asList(chatRoomTable.getActiveUsers().split(",")));
                }
                if (chatRoomTable.getPendingUsers() != null) {
                    chatRoomUserList.addAll(Arrays.asList(chatRoomTable.getPendingUsers().split(",")));
                }

                // A room matches when the merged size equals the id count and every requested id
                // appears, in any order. With an empty phone list, the first room whose active and
                // pending fields are both null matches; HashMap order decides which room comes
                // first when several match.
                if (chatRoomUserList.size() == userIdList.size()) {
                    boolean isMatch = true;
                    for (String userId : userIdList) {
                        if (!chatRoomUserList.contains(userId)) {
                            isMatch = false;
                            break;
                        }
                    }

                    if (isMatch) {
                        return chatRoomTable.getId();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps each phone to its user's object id through getUserByPhone, keeping input order; returns
     * null as soon as one phone has no user, so callers get all ids or none.
     */
    private ArrayList<String> convertPhoneListToId(ArrayList<String> userPhoneList) {
        ArrayList<String> userIdList = new ArrayList<String>();
        for (String phone : userPhoneList) {
            UserTable userTable = getUserByPhone(phone);

            // If user phone cannot be found in database
            if (userTable == null) {
                return null;
            } else {
                userIdList.add(userTable.getObjectId());
            }
        }

        return userIdList;
    }

    //============================================================================================
    // CACHE MANAGER

    // Store all database data into local cache
    public void precacheAllData() {
        // Clearing first drops entries for rows deleted since the last load. Types load in the
        // order users, meets, events, chatrooms; if a query throws, every type after it stays
        // empty until the next successful call, and the error code goes to the handler.
        mCache.clear();

        try {
            // Precache all users
            List<UserTable> allUsers = mDBHelper.getUserDao().queryForAll();
            for (UserTable user : allUsers) {
                cacheUser(user);
            }

            // precache all meets
            List<MeetTable> allMeets = mDBHelper.getMeetDao().queryForAll();
            for (MeetTable meet : allMeets) {
                cacheMeet(meet);
            }

            // preacache events
            List<EventTable> allEvents = mDBHelper.getEventDao().queryForAll();
            for (EventTable event : allEvents) {
                cacheEvent(event);
            }

            // precache chatrooms
            List<ChatRoomTable> allChatrooms = mDBHelper.getChatRoomDao().queryForAll();
            for (ChatRoomTable chatroom : allChatrooms) {
                cacheChatroom(chatroom);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }
    }

    //============================================================================================
    // USER CONTROL

    public boolean createOrUpdateUser(UserTable userTable) {
        try {
            // createOrUpdate inserts or updates by the DAO's id field; the cache is refreshed only
            // when at least one row changed, so a save that changes nothing returns false and
            // leaves the cache as it was.
            Dao.CreateOrUpdateStatus result = mDBHelper.getUserDao().createOrUpdate(userTable);

            if (result.getNumLinesChanged() > 0) {
                cacheUser(userTable);
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }

        return false;
    }

    private void cacheUser(UserTable user) {
        // A later put with the same object id replaces the earlier entry, so the cache holds one
        // object per user.
        mCache.users.put(user.getObjectId(), user);
    }

    // Get user by object id
    public UserTable getUserById(String uid) {
        if (uid == null) return null;

        UserTable userTable = null;

        // Check in cache manager
        userTable = mCache.users.get(uid);

        // On a cache miss the objectId column is queried; the row found is returned but not
        // cached, so later misses query again. A query error is reported and gives null.
        if (userTable == null) {
            try {
                List<UserTable> list = mDBHelper.getUserDao().queryForEq("objectId", uid);
                if (list.size() > 0) {
                    userTable = list.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
                return null;
            }
        }

        return userTable;
    }

    public UserTable getUserByMeetId(String meetId) {
        // Check in cache manager
        for (UserTable user : mCache.users.values()) {
            // meetId must not be null, since equals is called on it; the first cached user whose
            // meet id matches wins, in HashMap order.
            if (meetId.equals(user.getMeetId())) {
                return user;
            }
        }

        try {
            // Reached only when no cached user matches; the row found here is not added to the
            // cache.
            List<UserTable> list = mDBHelper.getUserDao().queryForEq("meetId", meetId);
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return null;
    }

    // Get user by phone number
    public UserTable getUserByPhone(String phone) {
        // Check in cache manager
        for (UserTable user : mCache.users.values()) {
            // phone must not be null, since equals is called on it; the first cached user with
            // that phone wins.
            if (phone.equals(user.getPhone())) {
                return user;
            }
        }

        try {
            // Database fallback on the phone column; its result is not cached, and a query error
            // gives null after reporting.
            List<UserTable> list = mDBHelper.getUserDao().queryForEq("phone", phone);
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return null;
    }

    // Get all local saved users
    public Collection<UserTable> getAllUsers() {
        // Returns a new list, so callers can change it without touching the cache.
        ArrayList<UserTable> users = new ArrayList<UserTable>();

        // Also add all recently chat users
        users.addAll(mCache.users.values());

        return users;
    }

    // Get all users ordered by time update
    public ArrayList<UserTable> getAllSortedUsers() {
        // Copies the cached users and sorts them with UserDateComparator, latest message time
        // first; each comparison runs two database queries through getLastMessageTimeWithUser, so
        // sorting cost grows with the number of users.
        ArrayList<UserTable> users = new ArrayList<UserTable>();

        // Also add all recently chat users
        users.addAll(mCache.users.values());

        // Sort recent chat user by message recent chat time
        Collections.sort(users, new UserDateComparator());

        return users;
    }

    public int getRecentUserCount() {
        // Counts cached users only; rows added to the database without going through the cache are
        // not counted.
        return mCache.users.size();
    }

    // Sort the recent chat user by their message time
    private class UserDateComparator implements Comparator<UserTable> {
        /**
         * Multiplier applied to every result: 1 gives newest-first, while -1 would reverse both
         * the time order and where null users land.
         */
        private final int ORDER = 1;

        /**
         * Null users sort after non-null ones; when both are present, their latest message times,
         * looked up with each user's object id as the chatroom id, decide the order.
         */
        public int compare(UserTable u1, UserTable u2) {
            // Compare null case with all local user
            int r1 = compareNull(u1, u2);

            if (r1 == 0) {
                // getLastMessageTimeWithUser returns 0 when there is no message, so a user without
                // messages sorts after users with any positive message time.
                long lastMessage1 = getLastMessageTimeWithUser(u1.getObjectId());
                long lastMessage2 = getLastMessageTimeWithUser(u2.getObjectId());

                r1 = compareTime(lastMessage1, lastMessage2);
            }

            return r1;
        }

        private int compareTime(long d1, long d2) {
            // Descending order: compareTime(200, 100) gives -1, placing the user with time 200
            // first; equal times give 0 and keep both where the sort leaves them.
            return (d1 > d2 ? -1 : (d1 < d2 ? 1 : 0)) * ORDER;
        }

        // utility: compare for possible null values
        private int compareNull(UserTable u1, UserTable u2) {
            // u1 null gives 1, moving it after u2; u2 null gives -1; both present gives 0 so
            // compare goes on to the message times.
            return (u1 == null ? 1 : (u2 == null ? -1 : 0)) * ORDER;
        }
    }

    //============================================================================================
    // EVENT CONTROL

    public boolean createOrUpdateEvent(EventTable eventTable) {
        try {
            // Same contract as createOrUpdateUser: cached and true only when a row changed, false
            // on no change or error.
            Dao.CreateOrUpdateStatus result = mDBHelper.getEventDao().createOrUpdate(eventTable);

            if (result.getNumLinesChanged() > 0) {
                cacheEvent(eventTable);
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }

        return false;
    }

    private void cacheEvent(EventTable event) {

        // Keyed by the event's object id, the same key delEventById removes and getEventById
        // reads.
        mCache.events.put(event.getObjectId(), event);
    }

    public Collection<EventTable> getAllEvents() {
        // Returns a copy, so checkExpireEvents or a caller may change the cache while this list is
        // in use.
        ArrayList<EventTable> events = new ArrayList<EventTable>();
        events.addAll(mCache.events.values());

        return events;
    }

    public EventTable getEventById(String eventId) {
        EventTable eventTable = null;

        // Check in cache manager
        eventTable = mCache.events.get(eventId);

        // On a cache miss the object_id column is queried; the row found is returned without being
        // cached, and a query error gives null.
        if (eventTable == null) {
            try {
                List<EventTable> list = mDBHelper.getEventDao().queryForEq("object_id", eventId);
                if (list.size() > 0) {
                    eventTable = list.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
                return null;
            }
        }

        return eventTable;
    }

    public List<EventTable> getAllRunningEvents() {
        List<EventTable> list = new ArrayList<EventTable>();

        // Milliseconds since the epoch, compared against the end_at column.
        long currentTime = new Date().getTime();

        try {
            Dao<EventTable, Integer> eventDao = mDBHelper.getEventDao();
            // Read from the database, not the cache; keeps events whose end_at is at or after now,
            // so an event ending exactly now still counts. On error the empty list created above
            // is returned.
            list = eventDao.queryBuilder().where().ge("end_at", currentTime).query();
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return list;
    }

    public boolean isEventExists(String eventId) {
        try {
            Dao<EventTable, Integer> eventDao = mDBHelper.getEventDao();

            // A null id skips the query and gives false; an error also gives false after
            // reporting.
            if (eventId != null) {
                List<EventTable> list = eventDao.queryForEq("object_id", eventId);
                return list.size() > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return false;
    }

    // Save event chat message
    public void createOrUpdateComment(EventCommentTable eventCommentTable) {
        try {
            // Comments are written straight to the database and are not cached.
            mDBHelper.getEventCommentDao().createOrUpdate(eventCommentTable);
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }
    }

    // Get all comments of an event
    public List<EventCommentTable> getEventComments(String eventId) {
        List<EventCommentTable> list;

        try {
            Dao<EventCommentTable, Integer> eventCommentDao = mDBHelper.getEventCommentDao();
            // Returns every comment of the event as the database returns them; a query error gives
            // an empty list rather than null.
            list = eventCommentDao.queryBuilder().where().
                    eq("event_id", eventId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
            return new ArrayList<EventCommentTable>();
        }

        return list;
    }

    // get event comment unread count
    public int getEventUnreadCount(String eventId) {
        // Counts comments on a known event that were not sent by the current user and have a
        // time_stamp at or after the event's message read time. Example: read time 1000 and other
        // users' comments at 900, 1000 and 1500 give 2, since the bound is inclusive. An unknown
        // event or a query error gives 0.
        EventTable eventTable = getEventById(eventId);

        if (eventTable != null) {
            try {
                Dao<EventCommentTable, Integer> eventCommentDao = mDBHelper.getEventCommentDao();

                List<EventCommentTable> list = eventCommentDao.queryBuilder().where().
                        eq("event_id", eventTable.getObjectId()).and().
                        not().eq("sender", getCurrentUserId()).and().
                        ge("time_stamp", eventTable.getMessageReadTime()).query();
                return list.size();
            } catch (SQLException e) {
                e.printStackTrace();
                sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
            }
        }

        return 0;
    }

    // Get comment by id
    public EventCommentTable getSingleCommentById(String id) {
        EventCommentTable eventCommentTable = null;
        try {
            Dao<EventCommentTable, Integer> eventCommentDao = mDBHelper.getEventCommentDao();

            // Returns the first comment whose id column equals the argument, or null when none
            // matches or the query fails.
            eventCommentTable = eventCommentDao.queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }
        return eventCommentTable;
    }

    // clear Event comment for a particular event
    public void clearEventComments(String eventId) {
        try {
            Dao<EventCommentTable, Integer> eventCommentDao = mDBHelper.getEventCommentDao();

            DeleteBuilder<EventCommentTable, Integer> deleteBuilder = eventCommentDao.deleteBuilder();

            // Removes every comment of the event in one DELETE statement; no cache is involved.
            deleteBuilder.where().eq("event_id", eventId);

            deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }
    }

    // Check if event should be expired
    public void checkExpireEvents() {
        // Compared with each cached event's getEndAt(); an event ending exactly now is kept,
        // matching the inclusive bound in getAllRunningEvents. Only cached events are checked, so
        // uncached rows are not expired here.
        long currentTime = new Date().getTime();
        // Iterate over a copy since expired events are removed from the cache
        for (EventTable eventTable : new ArrayList<EventTable>(mCache.events.values())) {
            if (eventTable.getEndAt() < currentTime) {
                delEventById(eventTable.getObjectId());
            }
        }
    }

    // Remove event from local database
    public boolean delEventById(String eventId) {
        try {
            // The cache entry goes before the database delete, so it is gone even when no row
            // matches or the delete throws.
            mCache.events.remove(eventId);

            Dao<EventTable, Integer> eventDao = mDBHelper.getEventDao();

            DeleteBuilder<EventTable, Integer> deleteBuilder = eventDao.deleteBuilder();
            deleteBuilder.where().eq("object_id", eventId);
            int count = deleteBuilder.delete();

            // Comments are cleared only when an event row was actually deleted, and true is
            // returned only in that case.
            if (count > 0) {
                clearEventComments(eventId);
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_DELETE_DATA_FAIL);
        }
        return false;
    }

    //============================================================================================
    // MEET CONTROL

    public boolean createOrUpdateMeet(MeetTable meetTable) {
        try {
            // Same contract as createOrUpdateUser: the meet is cached and true returned only when
            // a row changed.
            Dao.CreateOrUpdateStatus result = mDBHelper.getMeetDao().createOrUpdate(meetTable);

            if (result.getNumLinesChanged() > 0) {
                cacheMeet(meetTable);
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }

        return false;
    }

    public MeetTable createMeet(GsonMeet gsonMeet) {
        // Builds a pending, active, unpaused meet with pause count 0 from the Gson object, stamps
        // created and updated times with one shared Date, and saves it through the DataHelper from
        // Utils.getDataHelper() rather than through this instance directly.
        DataHelper helper = Utils.getDataHelper();
        MeetTable createdMeet = Utils.convertGsonToDAO(gsonMeet);
        createdMeet.setState(MeetState.PENDING);
        Date currentDate = new Date();
        createdMeet.setCreatedAt(currentDate);
        createdMeet.setUpdatedAt(currentDate);
        createdMeet.setPauseCount(0);
        createdMeet.setPaused(false);
        createdMeet.setActive(true);
        // Saved before the participant lookup, so when the IllegalStateException below is thrown
        // the meet row is already stored.
        helper.createOrUpdateMeet(createdMeet);

        // Create a firebase listener
        helper.firebaseMeetListen(gsonMeet.getId());

        // Add user in a new meet during a new meet
        UserTable user = helper.getUserById(gsonMeet.getParticipator().getId());

        // This should never happen
        if (user == null) {
            throw new IllegalStateException("User should be created at this point.");
        }

        // Removes this user's other meets whose object id is numerically smaller than the new
        // one's, so the new meet itself survives.
        helper.removePreviousMeets(user.getObjectId(), createdMeet.getObjectId());

        // The user gets the same timestamp as the meet for activity, update, meet start and meet
        // update, and points at the meet through meetId; the save also goes through the helper.
        user.setLastActivityTime(currentDate);
        user.setUpdatedAt(currentDate);
        user.setMeetId(gsonMeet.getId());
        user.setMeetStartTime(currentDate);
        user.setMeetUpdateTime(currentDate);
        helper.createOrUpdateUser(user);

        return createdMeet;
    }

    private void cacheMeet(MeetTable meet) {
        // Keyed by the meet's object id; an update replaces the earlier cached object.
        mCache.meets.put(meet.getObjectId(), meet);
    }

    public void setMeetAppState(String meetId, AppState appState) {
        // The app state is set on the cached or loaded object and put back in the cache but not
        // written to the database, so precacheAllData drops it. An unknown meet id does nothing.
        MeetTable meetTable = getMeetById(meetId);

        if (meetTable != null) {
            meetTable.setAppState(appState);
            cacheMeet(meetTable);
        }

    }

    // Remove meet from local cache and database
    public boolean delMeetByObjectId(String objectId) {
        try {
            // Remove from local cache first
            mCache.meets.remove(objectId);

            Dao<MeetTable, Integer> meetDao = mDBHelper.getMeetDao();

            DeleteBuilder<MeetTable, Integer> deleteBuilder = meetDao.deleteBuilder();
            deleteBuilder.where().eq("objectId", objectId);
            int count = deleteBuilder.delete();

            // True only when a meet row was deleted and a user still pointed at it through meetId;
            // that user's meet fields are then cleared. A deleted meet with no linked user gives
            // false.
            if (count > 0) {
                // clean user data
                UserTable userTable = getUserByMeetId(objectId);
                if (userTable != null) {
                    removeUserMeetData(userTable);
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_DELETE_DATA_FAIL);
        }

        return false;
    }

    public void removePreviousMeets(String objectId, String meetId) {
        // Iterates over a copy because delMeetByObjectId removes entries from mCache.meets during
        // the loop.
        Collection<MeetTable> meetTables = new ArrayList<MeetTable>();
        meetTables.addAll(mCache.meets.values());

        for (MeetTable meet : meetTables) {
            // objectId here is a user id matched against host or participator, so both must be
            // non-null for every cached meet.
            if (meet.getHost().equals(objectId) || (meet.getParticipator().equals(objectId))) {
                // Found a meet with the same user but a earlier time - Remove it since we should only have ONE meet
                if (Long.parseLong(meet.getObjectId()) < Long.parseLong(meetId)) {
                    // Ids are compared as numbers: meet "100" against new meet "205" gives 100 <
                    // 205, so meet 100 is deleted. A non-numeric id makes parseLong throw
                    // NumberFormatException.
                    delMeetByObjectId(meet.getObjectId());
                }
            }
        }
    }

    // Return true if any meet is running, or pending with the current user as host
    public boolean checkForDestroyNotifcation() {
        // Walks the live cached meets; a running meet returns true at once whoever hosts it, a
        // pending one only when the current user is its host.
        Collection<MeetTable> meetTables = getAllMeets();

        for(MeetTable meet : meetTables) {
            if (meet.getState().isRunning()) {
                return true;
            }

            if (meet.getState().isPending() && meet.getHost().equals(getCurrentUserId())) {
                return true;
            }

        }

        return false;
    }

    /**
     * Clears the user's meetId and meetUpdateTime, refreshes the cache and writes the row;
     * meetStartTime is left unchanged. The cache is updated before the write, so it holds the
     * change even if the update throws.
     */
    private void removeUserMeetData(UserTable user) {
        try {
            Dao<UserTable, Integer> UserDao = mDBHelper.getUserDao();

            user.setMeetId(null);
            user.setMeetUpdateTime(null);

            // You have updated user info, so cache must be renewed
            cacheUser(user);

            UserDao.update(user);
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_UPDATE_DATA_FAIL);
        }
    }

    // Get meet information by its object id
    public MeetTable getMeetById(String meetId) {
        if (meetId == null) return null;

        MeetTable meetTable = null;

        // Check in cache manager
        meetTable = mCache.meets.get(meetId);

        // On a cache miss the objectId column is queried; the row found is not cached, and a query
        // error gives null.
        if (meetTable == null) {
            try {
                List<MeetTable> list = mDBHelper.getMeetDao().queryForEq("objectId", meetId);
                if (list.size() > 0) {
                    meetTable = list.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
                return null;
            }
        }

        return meetTable;
    }

    // Get meet information by the id of its host or participator
    public MeetTable getMeetByUserId(String userId) {
        // Check in cache manager
        for (MeetTable meet : mCache.meets.values()) {
            // Returns the first cached meet with the user as participator or host, in HashMap
            // order; both fields must be non-null.
            if (meet.getParticipator().equals(userId) || meet.getHost().equals(userId)) {
                return meet;
            }
        }

        try {
            // Database fallback matching participator OR host; the first row is returned and not
            // cached.
            List<MeetTable> list = mDBHelper.getMeetDao().queryBuilder().where().eq("participator", userId).or().eq("host", userId).query();

            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return null;
    }

    public Collection<MeetTable> getAllMeets() {
        // Returns the map's live values view, not a copy: later cache changes show through it, and
        // removing from it removes from the cache.
        return mCache.meets.values();
    }

    public List<MeetTable> getRunningMeets() {
        List<MeetTable> list = new ArrayList<MeetTable>();
        // Filters the cached meets only; running meets saved only to the database are missed.
        for (MeetTable meet : mCache.meets.values()) {
            if (meet.getState().isRunning()) {
                list.add(meet);
            }
        }

        return list;
    }

    public int getMetCount() {
        int count = 0;
        for (MeetTable meet : mCache.meets.values()) {
            // Counts cached meets whose state reports isMeet(), from the cache alone.
            if (meet.getState().isMeet()) {
                count++;
            }
        }

        return count;
    }

    public int getPauseMeetCount() {
        int count = 0;

        for (MeetTable meet : mCache.meets.values()) {
            // Counts meets that are both running and paused; a paused meet in any other state is
            // not counted.
            if (meet.getState().isRunning() && meet.isPaused()) {
                count++;
            }
        }

        return count;
    }

    public MeetState getMeetStateById(String meetId) {
        // Reads only the cache: a null id or an uncached meet gives MeetState.UNKNOWN even if the
        // row exists in the database.
        if (meetId != null && mCache.meets.get(meetId) != null) {
            return mCache.meets.get(meetId).getState();
        }

        return MeetState.UNKNOWN;
    }

    //============================================================================================
    // MESSAGE CONTROL

    // Save NEW message
    // Return false only if an existing message was updated
    public boolean createOrUpdateMessage(MessageTable messageTableObj) {
        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // Saving a message with a new id sets isCreated, giving true; re-saving a stored
            // message that changes sets isUpdated without isCreated, giving false.
            Dao.CreateOrUpdateStatus dbStatus = messageDao.createOrUpdate(messageTableObj);

            return dbStatus.isCreated() || !dbStatus.isUpdated();

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }

        return true;
    }


    // Get message by id
    public MessageTable getSingleMessageById(String id) {
        MessageTable messageTable = null;
        try {
            Dao<MessageTable, Integer> messageTableDao = mDBHelper.getMessageDao();

            // Returns the first message whose id column matches, or null when none matches or the
            // query fails.
            messageTable = messageTableDao.queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }
        return messageTable;
    }

    // Get list of messages by UserId where caller and receiver is the user
    public void getMessageById(String userId) {
        // Returns nothing: the list is posted to mActivityHandler with what set to
        // Const.ON_MESSAGE_LOAD_COMPLETE and the list as obj. A null userId posts an empty list; a
        // query error posts only the error code.
        try {
            Utils.printLog("Message", "query for userId " + userId);


            List<MessageTable> list = new ArrayList<MessageTable>();

            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // Given object id for user
            if (userId != null) {
                // Matches messages where the user is either sender or receiver.
                list = messageDao.queryBuilder().where().eq("sender", userId).or().eq("receiver", userId).query();
            }

            Utils.printLog("Message", "message size = " + list.size());

            // Communicate back to Activity using Handler
            Message message = new Message();
            message.what = Const.ON_MESSAGE_LOAD_COMPLETE;
            message.obj = list;

            mActivityHandler.sendMessage(message);

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }
    }

    // Get list of messages by UserId where caller and receiver is the user
    public boolean hasMessageWithUser(String userId) {
        try {
            List<MessageTable> list = new ArrayList<MessageTable>();
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // Given object id for user
            if (userId != null) {
                // True as soon as any message has the user as sender or receiver; a null id or a
                // query error gives false.
                list = messageDao.queryBuilder().where().eq("sender", userId).or().eq("receiver", userId).query();

                return list.size() > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return false;
    }

    public long getLastMessageTimeFromUser(String userId) {
        try {
            List<MessageTable> list = new ArrayList<MessageTable>();

            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // Given object id for user
            if (userId != null) {
                // Sorted newest first by serverTimeStamp, so element 0 holds the latest time; 0 is
                // returned when the user sent nothing, the id is null or the query fails.
                list = messageDao.queryBuilder().orderBy("serverTimeStamp", false).where().eq("sender", userId).query();
            }

            if (list.size() > 0) {
                return list.get(0).getServerTimeStamp();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return 0;
    }

    // Load latest 30 messages of a chatroom
    public List<MessageTable> loadInitialMessages(String chatroomId) {
        List<MessageTable> list = new ArrayList<MessageTable>();
        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // Given object id for user
            if (chatroomId != null) {
                // Sorted newest first by localTimeStamp so the limit keeps the most recent
                // Const.LOAD_MESSAGE_HISTORY_COUNT messages, which are then re-sorted with
                // MessageTimeComparator for the caller. A null chatroom id gives an empty list.
                list = messageDao.queryBuilder().limit(Const.LOAD_MESSAGE_HISTORY_COUNT).orderBy("localTimeStamp", false).where().eq("receiver", chatroomId).query();
                Collections.sort(list, new MessageTimeComparator());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return list;
    }

    // Load older message segment
    public List<MessageTable> loadSegmentMessagesHistory(String chatroomId, long timeStamp) {
        List<MessageTable> list = new ArrayList<MessageTable>();
        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // Given object id for user
            if (chatroomId != null && timeStamp != 0) {
                Utils.printLog("Message", "query for chatroomId " + chatroomId + " with timestamp less than " + timeStamp);
                // Keeps only messages strictly older than timeStamp, so calling again with the
                // oldest loaded time returns the next older page without repeating the boundary
                // message. A timeStamp of 0 skips the query and gives an empty list.
                list = messageDao.queryBuilder().limit(Const.LOAD_MESSAGE_HISTORY_COUNT).orderBy("localTimeStamp", false).where().eq("receiver", chatroomId).and().lt("localTimeStamp", timeStamp).query();
                Collections.sort(list, new MessageTimeComparator());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return list;
    }

    // Load new messages for the caller's current view
    public List<MessageTable> loadNewMessages(String chatroomId, long timeStamp) {
        List<MessageTable> list = new ArrayList<MessageTable>();

        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            if (chatroomId != null && timeStamp != 0) {
                // Keeps messages strictly newer than timeStamp, with no limit on how many.
                list = messageDao.queryBuilder().orderBy("localTimeStamp", false).where().eq("receiver", chatroomId).and().gt("localTimeStamp", timeStamp).query();

                // Since these messages are shown in caller's view, mark all as read message
                updateMessageRead(chatroomId, list.isEmpty() ? timeStamp : list.get(0).getLocalTimeStamp());

                // The sort comes after the read update because list.get(0) must still be the
                // newest message in descending order when its localTimeStamp is taken. Example:
                // after 200, new messages at 300 and 250 mark everything up to 300 as read.
                Collections.sort(list, new MessageTimeComparator());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return list;
    }

    // Mark messages as read message, using localTimeStamp as query parameter instead time stamp
    public void updateMessageRead(String chatRoomId, long timeStamp) {
        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // A null room or a zero timestamp skips the update entirely.
            if (chatRoomId != null && timeStamp != 0) {
                UpdateBuilder<MessageTable, Integer> updateBuilder = messageDao.updateBuilder();
                updateBuilder.updateColumnValue("read", true);
                // Inclusive bound on localTimeStamp and no sender filter, so the current user's
                // own messages are marked read too.
                updateBuilder.where().eq("receiver", chatRoomId).and().le("localTimeStamp", timeStamp);
                updateBuilder.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }
    }

    // Check if message already exists or not
    public boolean isMessageExists(String messageId) {
        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            if (messageId != null) {
                // True when a row with that id exists; a null id or a query error gives false.
                List<MessageTable> list = messageDao.queryForEq("id", messageId);
                return list.size() > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return false;
    }

    // Query the most recent message timestamp
    public long getLastMessageTimeWithUser(String chatroomId) {
        if (chatroomId == null) {
            return 0;
        }

        try {
            List<MessageTable> list = new ArrayList<MessageTable>();

            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            // Given object id for user
            if (chatroomId != null) {
                // The argument is matched against receiver, newest localTimeStamp first, so
                // element 0 is the latest. No messages, a null id or an error give 0.
                list = messageDao.queryBuilder().orderBy("localTimeStamp", false).where().eq("receiver", chatroomId).query();
            }

            if (list.size() > 0) {
                return list.get(0).getLocalTimeStamp();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }

        return 0;
    }

    // Marks all messages still in progress as failed
    public void markAllSendingMessageToFailed() {

        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();

            UpdateBuilder<MessageTable, Integer> updateBuilder = messageDao.updateBuilder();

            // A single UPDATE moves each IN_PROGRESS message to FAILED; rows in other states are
            // untouched.
            updateBuilder.where().eq("status", MessageStatus.IN_PROGRESS);
            updateBuilder.updateColumnValue("status", MessageStatus.FAILED);

            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
        }
    }

    // Check number of received messages from database that is not yet read.
    public int getUnreadMessageCount(String chatroomId) {
        if (chatroomId == null) {
            return 0;
        }

        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();
            // Counts messages in the room that are unread and not sent by the current user, so the
            // user's own messages do not count.
            List<MessageTable> list = messageDao.queryBuilder().where().
                    eq("receiver", chatroomId).and().not().eq("sender", getCurrentUserId()).and().
                    eq("read", false).query();

            return (list != null) ? list.size() : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }

        return 0;
    }

    // Delete all messages for the caller from local storage
    public void clearChatRoomMessages(String chatroomId) {
        try {
            Dao<MessageTable, Integer> messageDao = mDBHelper.getMessageDao();
            DeleteBuilder<MessageTable, Integer> deleteBuilder = messageDao.deleteBuilder();

            // Deletes every message whose receiver is this room id; the chatroom row itself stays.
            deleteBuilder.where().eq("receiver", chatroomId);
            deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }

    }

    //============================================================================================
    // CHATROOM
    private void cacheChatroom(ChatRoomTable group) {

        // Keyed by getId(); a later save of the same room replaces the cached object.
        mCache.chatrooms.put(group.getId(), group);
    }

    // Save chatroom
    // Return false if an existing chatroom was updated or the save failed
    public boolean createOrUpdateChatroom(ChatRoomTable chatRoomTable) {
        try {
            Dao<ChatRoomTable, Integer> chatRoomDao = mDBHelper.getChatRoomDao();

            // If createOrUpdate throws, the cache is not touched and false is returned.
            Dao.CreateOrUpdateStatus dbStatus = chatRoomDao.createOrUpdate(chatRoomTable);
            // Cached like events and meets, so lists read from the cache (the recent drawer)
            // see rooms saved since the last precacheAllData.
            cacheChatroom(chatRoomTable);

            // True when a row was created or nothing changed.
            return dbStatus.isCreated() || !dbStatus.isUpdated();

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_CREATE_DATA_FAIL);
        }

        return false;
    }

    // Get chatroom by its id
    public ChatRoomTable getChatroomById(String chatroomId) {
        if (chatroomId == null) return null;
        ChatRoomTable table = null;

        // Check in cache manager
        table = mCache.chatrooms.get(chatroomId);

        // On a cache miss the id column is queried; the row found is not cached, and a query error
        // gives null.
        if (table == null) {
            try {
                List<ChatRoomTable> list = mDBHelper.getChatRoomDao().queryForEq("id", chatroomId);

                if (list.size() > 0) {
                    table = list.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                sendErrorCode(e, ErrorConstants.DB_QUERY_DATA_FAIL);
                return null;
            }
        }

        return table;
    }

    // Remove a chatroom from cache and database completely
    public boolean deleteChatroomById(String chatroomId) {
        try {
            // The cache entry goes first, so it is removed even when no row matches or the delete
            // throws.
            mCache.chatrooms.remove(chatroomId);

            Dao<ChatRoomTable, Integer> chatRoomDao = mDBHelper.getChatRoomDao();

            DeleteBuilder<ChatRoomTable, Integer> deleteBuilder = chatRoomDao.deleteBuilder();
            deleteBuilder.where().eq("id", chatroomId);
            int count = deleteBuilder.delete();

            // The room's messages are not deleted here; clearChatRoomMessages does that
            // separately.
            if (count > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_DELETE_DATA_FAIL);
        }
        return false;
    }

    // Mark all chat room as show on recent tab
    public void markAllChatRoomToShow() {

        try {
            Dao<ChatRoomTable, Integer> chatRoomDao = mDBHelper.getChatRoomDao();

            UpdateBuilder<ChatRoomTable, Integer> updateBuilder = chatRoomDao.updateBuilder();

            // Rows holding false or NULL are set to true; cached ChatRoomTable objects are not
            // changed by this database update.
            updateBuilder.where().eq("is_shown_on_recent", false).or().isNull("is_shown_on_recent");
            updateBuilder.updateColumnValue("is_shown_on_recent", true);

            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
            sendErrorCode(e, ErrorConstants.DB_DELETE_DATA_FAIL);
        }
    }

    // get all chat rooms
    public Collection<ChatRoomTable> getAllChatRooms() {
        // Returns the live values view of the chatroom map, not a copy.
        return mCache.chatrooms.values();
    }

    //============================================================================================
    // DB OPEARATION


    // Clear all contents from the database
    public void clearAllTables() {
        // The cache is cleared before the tables are emptied.
        mCache.meets.clear();
        mCache.users.clear();
        mCache.events.clear();
        mCache.chatrooms.clear();

        // The cached location and shared preferences stay; clearAllData wipes the preferences as
        // well.
        mDBHelper.clearAllTable();
    }

    public void clearAllData() {
        // The cache is emptied with the tables. commit() writes the shared preferences
        // synchronously before returning.
        mCache.meets.clear();
        mCache.users.clear();
        mCache.events.clear();
        mCache.chatrooms.clear();

        // The cached location is kept here too.
        mDBHelper.clearAllTable();

        mSharePrefData.getSharedPrefs().edit().clear().commit();
    }

    public void clearAllMeets() {
        // Only meets are cleared; users keep their meetId fields, so getUserByMeetId can still
        // find them.
        mCache.meets.clear();

        mDBHelper.clearMeetTable();
    }

    //============================================================================================
    // LOCATION OPEARATION
    public void cacheLocation(Location location) {
        // Replaces the cached location under the write lock, blocking until no reader holds the
        // read lock.
        this.mLocationLock.writeLock().lock();
        mCache.location = location;
        this.mLocationLock.writeLock().unlock();
    }

    public Location getLocation() {
        this.mLocationLock.readLock().lock();
        Location location;

        if (mCache.location != null) {
            location = mCache.location;

        } else {
            // Without a cached location, a fixed fallback parsed by LocationUtils is returned
            // instead of null, as a new object on each call.
            location = LocationUtils.convertStringToLocation("0, 0, 999");
        }

        this.mLocationLock.readLock().unlock();
        return location;
    }

    // Set the current user name if either nickname/phone is correct
    public void setCurrentUserName(String username) {
        // Null or empty names are ignored, so the earlier nickname stays.
        if (username != null && !username.isEmpty()) {
            writeData("USER_NICKNAME", username);
        }
    }

    public String getCurrentUserName() {
        String userName = readString("USER_NICKNAME");
        // Falls back to the stored phone number when no nickname is saved.
        if (userName == null || userName.isEmpty()) {
            userName = readString("PHONE_NUMBER");
        }

        return userName;
    }

    public String getCurrentUserId() {
        return readString("USER_OBJECT_ID");
    }

    public String getCurrentUserPhone() {
        return readString("PHONE_NUMBER");
    }

    // Store user table locally
    public void setCurrentUserTable(UserTable userTable) {
        // Stores only name and avatar bytes; id and phone are not written here.
        setCurrentUserName(userTable.getName());
        setCurrentUserAvatar(userTable.getAvatar());
    }

    // Get user table information locally
    public UserTable getCurrentUserTableWithoutAvatar() {
        // Built from preferences and the cached location, not from the user table row; the avatar
        // file is not read.
        UserTable user = new UserTable();
        user.setObjectId(getCurrentUserId());
        user.setName(getCurrentUserName());
        user.setPhone(getCurrentUserPhone());

        if (this.getLocation() != null) {
            user.setLocation(LocationUtils.convertLocationToString(this.getLocation()));
        }

        return user;
    }

    // Get user table information locally
    public UserTable getCurrentUserTable() {
        UserTable user = getCurrentUserTableWithoutAvatar();
        // Adds the decoded avatar bitmap, which is null when no path is stored.
        user.setAvatar(getCurrentUserAvatar());
        return user;
    }

    // Save the avatar bytes to a file and notify the activity
    public void setCurrentUserAvatar(byte[] avatar) {
        if (avatar != null) {
            try {
                // The path is stored and the activity notified only inside the callback, once the
                // file is saved; a NullPointerException raised during the save is swallowed, so
                // nothing is stored then.
                StorageUtils.saveAvatarFile(avatar, new StorageUtils.SaveFileCallback() {
                    @Override
                    public void done(File avatarFile) {
                        String path = avatarFile.getAbsolutePath();
                        writeData("USER_AVATAR", path);

                        // Call Activity to update avatar image
                        mActivityHandler.obtainMessage(Const.ON_SELF_AVATAR_SAVE_SUCCESS).sendToTarget();
                    }
                });
            } catch (NullPointerException ex) {
                // Please ignore this exception
            }

        }
    }

    public void setCurrentUserAvatar(Bitmap bitmap) {
        // Defaults to the USER_AVATAR key with no callback.
        setCurrentUserAvatar(bitmap, null, "USER_AVATAR");
    }

    public void setCurrentUserAvatar(Bitmap bitmap, GeneralCallback callback) {
        // Defaults to the USER_AVATAR key.
        setCurrentUserAvatar(bitmap, callback, "USER_AVATAR");
    }

    public void setCurrentUserAvatar(Bitmap bitmap, String keyavatar) {
        // Saves under the given key with no callback.
        setCurrentUserAvatar(bitmap, null, keyavatar);
    }

    // Save local user avatar file
    public void setCurrentUserAvatar(Bitmap bitmap, GeneralCallback callback, final String keyavatar) {
        // A null bitmap does nothing and the callback is not invoked.
        if (bitmap != null) {

            StorageUtils.SaveFileCallback saveFileCallback = new StorageUtils.SaveFileCallback() {
                @Override
                public void done(File avatarFile) {
                    String path = avatarFile.getAbsolutePath();

                    // The preference key matches the file kind, so getCurrentUserAvatar,
                    // getCurrentUserNewAvatar and getCurrentUserOldAvatar each find the matching
                    // path.
                    writeData(keyavatar, path);

                    if (callback != null) callback.callback();
                }
            };

            try {
                // Set user avatar
                if (keyavatar.equals("USER_AVATAR")) {
                    StorageUtils.saveAvatarFile(bitmap, saveFileCallback);
                }
                // Save the old avatar file
                else if (keyavatar.equals("USER_OLD_AVATAR")) {
                    StorageUtils.saveAvatarFile(bitmap, saveFileCallback, StorageUtils.getOldAvatarFile());
                }
                // In case of avatar upload failure then create avatar file
                else if (keyavatar.equals("USER_FAIL_AVATAR")) {
                    StorageUtils.saveAvatarFile(bitmap, saveFileCallback, StorageUtils.getFailAvatarFile());
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public Bitmap getCurrentUserAvatar() {
        String fullPath = readString("USER_AVATAR");
        // When the stored upload state is AVATAR_UPLOAD_STATE_FAIL, the fail-avatar path replaces
        // the normal one.
        if (getAvatarUploadState() == Const.AVATAR_UPLOAD_STATE_FAIL) fullPath = readString("USER_FAIL_AVATAR");

        if (fullPath != null) {
            // Decodes the file from disk on each call; null is returned when no path is stored.
            return BitmapKit.decodeFile(fullPath);
        }

        return null;    // If no avatar then return null
    }

    public Bitmap getCurrentUserNewAvatar() {
        String fullPath = readString("USER_AVATAR");

        if (fullPath != null) {
            // Reads the USER_AVATAR path regardless of the upload state.
            return BitmapKit.decodeFile(fullPath);
        }

        return null;    // If no avatar then return null
    }

    public Bitmap getCurrentUserOldAvatar() {
        String fullPath = readString("USER_OLD_AVATAR");

        if (fullPath != null) {
            // Reads the path written under USER_OLD_AVATAR.
            return BitmapKit.decodeFile(fullPath);
        }

        return null;    // If no avatar then return null
    }

    ///////////////////////////// SHARED DATA ///////////////////////////////

    public boolean writeData(String key, Object value){
        // Dispatches on the runtime type: writeData("k", 5) autoboxes to Integer and calls
        // writeInteger. Any other type, or null, writes nothing and returns false.
        if (value instanceof String) {
            return mSharePrefData.writeString(key, (String)value);

        }else if (value instanceof Integer) {
            return mSharePrefData.writeInteger(key, ((Integer)value).intValue());

        }else if (value instanceof Long){
            return mSharePrefData.writeLong(key, ((Long)value).longValue());

        }else if (value instanceof Boolean) {
            return mSharePrefData.writeBoolean(key, ((Boolean)value).booleanValue());
        }

        return false;
    }

    public void clearData(String key) {
        // Same effect as deleteKey.
        mSharePrefData.deleteKey(key);
    }

    public String readString(String key){
        return mSharePrefData.readString(key);
    }

    public String readString(String key, String defVal) {
        return mSharePrefData.readString(key, defVal);
    }

    public int readInt(String key){
        return mSharePrefData.readInt(key);
    }

    public int readInt(String key, int defVal){
        return mSharePrefData.readInt(key, defVal);
    }

    public long readLong(String key){
        return mSharePrefData.readLong(key);
    }

    public long readLong(String key, long defVal){
        return mSharePrefData.readLong(key, defVal);
    }

    public boolean readBoolean(String key){
        return mSharePrefData.readBoolean(key);
    }

    public boolean readBoolean(String key, boolean defVal){
        return mSharePrefData.readBoolean(key, defVal);
    }

    public void deleteKey(String key){
        mSharePrefData.deleteKey(key);
    }

    //============================================================================================
    // UTILITES

    public int getAvatarUploadState() {
        // Defaults to AVATAR_UPLOAD_STATE_SUCCESS when the key has never been written, so
        // getCurrentUserAvatar then reads the normal path.
        return mSharePrefData.readInt("KEY_AVATAR_UPLOAD_STATE", Const.AVATAR_UPLOAD_STATE_SUCCESS);
    }

    public void setAvatarUploadState(int state) {
        mSharePrefData.writeInteger("KEY_AVATAR_UPLOAD_STATE", state);
    }

    /**
     * Reports a database failure to mActivityHandler: what holds the error code and obj a
     * one-element String array with the exception message. Every SQLException catch above calls
     * this after printing the stack trace.
     */
    protected void sendErrorCode(SQLException e, int errorCase) {
        Message message = new Message();
        String[] results = new String[1];
        results[0] = e.getMessage();
        message.obj = results;
        message.what = errorCase;
        mActivityHandler.sendMessage(message);
    }

}
