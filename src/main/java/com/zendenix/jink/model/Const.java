/*
 * Holds shared constants: request codes, SimpleDateFormat patterns, string keys, fragment and
 * dialog tags, notification ids and many int codes. Each int code is a power-of-two base plus a
 * small offset, which places codes in bands that cannot overlap while offsets stay below 1<<28.
 * Within one band, two constants that share an offset are equal and cannot be told apart. Nothing
 * here holds state or runs code.
 */
package com.zendenix.jink.model;

public class Const {
    /**
     * The three request codes 0, 1 and 2 all differ, so comparing a returned int against them
     * matches at most one.
     */
    public static final int LOCATION_REQUEST = 0;
    public static final int CAMERA_REQUEST   = 1;
    public static final int CONTACT_REQUEST  = 2;

    /**
     * In SimpleDateFormat, h is the hour from 1 to 12 and aa is the AM/PM marker. In an English
     * locale 13:05 formats as "1:05 PM" here, as "1:05" with the short pattern and as "13:05" with
     * HH:mm.
     */
    public static final String TIME_PATTERN_12HR       = "h:mm aa";
    public static final String TIME_PATTERN_12HR_SHORT = "h:mm";
    public static final String TIME_PATTERN_24HR       = "HH:mm";
    /**
     * M and d are month and day without zero padding, joined by a dash and followed by the 12-hour
     * time.
     */
    public static final String DATE_TIME_FORMAT      = "M-d h:mm aa";
    /**
     * No space comes before aa, so the time reads like "1:05PM", followed by a comma and then
     * month/day.
     */
    public static final String EVENT_COMMENT_TIME_FORMAT      = "h:mmaa, M/d";


    /**
     * Only the string value acts as the key, and several values differ from their constant names
     * (KEY_VERIFY_PIN holds "PIN_VERIFY"). Renaming a constant changes nothing, but editing a
     * value makes it a different key.
     */
    public static final String KEY_KEEP_SCREEN_ON            = "KEEPING_AWAKE";
    public static final String KEY_MRJINK_MEET_SHOWED        = "KEY_MRJINK_MEET_SHOWED";
    public static final String KEY_VERIFY_PIN                = "PIN_VERIFY";
    public static final String KEY_TUTORIAL_DONE             = "TUTORIAL_DONE";
    public static final String KEY_TUTORIAL_COMPLETE         = "KEY_TUTORIAL_COMPLETE";
    public static final String KEY_APP_VERSION_CODE          = "APP_VERSION";
    public static final String KEY_RECENT_DRAWER_TUTORIAL_COMPLETE         = "KEY_RECENT_DRAWER_TUTORIAL_COMPLETE";
    public static final String KEY_FIRST_JINK_SUCCESS        = "FIRST_JINK_SUCCESS";
    public static final String KEY_FIRST_JINK_SELF_NAME_CONFIRM = "CONFIRM_NAME";
    public static final String KEY_JINK_PREFERENCE           = "JINK_PERERENCE";
    public static final String KEY_JINK_COUNTER              = "JINK_COUNTER";
    public static final String KEY_IS_GPS_WITHIN_CHINA       = "KEY_IS_GPS_WITHIN_CHINA";
    public static final String KEY_PREVIOUS_EVENT_CHECK_DATE = "KEY_PREVIOUS_EVENT_CHECK_DATE";
    public static final String KEY_LAST_USER_VIEW_LOCATION   = "KEY_LAST_USER_VIEW_LOCATION";
    public static final String KEY_LAST_USER_VIEW_ZOOM       = "KEY_LAST_USER_VIEW_ZOOM";
    //Wifi Notification
    public static final String KEY_WIFI_NOTIFICATION_HINT    = "WIFI_NOTIFICATION";
    public static final String KEY_AVATAR_UPLOAD_STATE = "KEY_AVATAR_UPLOAD_STATE";

    /**
     * Three consecutive values that separate failure, in-progress and success; none equals
     * another.
     */
    public static final int AVATAR_UPLOAD_STATE_FAIL = 0x50000007;
    public static final int AVATAR_UPLOAD_STATE_PROCESSING = 0x50000008;
    public static final int AVATAR_UPLOAD_STATE_SUCCESS = 0x50000009;

    /**
     * All ten key strings differ, including the two phone forms and the three avatar paths, so no
     * two of them name the same entry.
     */
    public static final String KEY_SELF_UID                       = "USER_OBJECT_ID";
    public static final String KEY_SELF_NICKNAME                  = "USER_NICKNAME";
    public static final String KEY_SELF_COUNTRY_CODE              = "COUNTRY_CODE";
    public static final String KEY_SELF_PHONE_NO_WITH_COUNTRY_CODE        = "PHONE_NUMBER";
    public static final String KEY_SELF_PHONE_NO_WITHOUT_COUNTRY_CODE     = "NO_COUNTRY_CODE_PHONE_NUMBER";
    public static final String KEY_SELF_AVATAR_PATH               = "USER_AVATAR";
    public static final String KEY_SELF_FAIL_AVATAR_PATH          = "USER_FAIL_AVATAR";
    public static final String KEY_SELF_OLD_AVATAR_PATH           = "USER_OLD_AVATAR";
    public static final String KEY_SELF_TOKEN                     = "USER_TOKEN";
    public static final String KEY_SELF_TOKEN_UPDATED_TIME        = "USER_TOKEN_UPDATED_TIME";

    //FIRST_JINK_UPDATE_NAME_SUCCESS
    public static final int ON_FIRST_JINK_UPDATE_NAME_SUCCESS = (1 << 28) + 32;
    public static final int ON_POST_FIRST_JINK_UPDATE_NAME_SUCCESS = (1 << 28) + 33;

    //MIGRATE_SYNC_BACKEND_USER_DATA
    public static final int ON_SYNC_BACKEND_USER_DATA_SUCCESS = (1 << 28) + 34;
    public static final int ON_SYNC_BACKEND_USER_DATA_FAIL = (1 << 28) + 35;
    public static final int ON_SELF_AVATAR_SAVE_SUCCESS = (1 << 28) + 36;
    public static final int ON_MESSAGE_LOAD_COMPLETE = (1 << 28) + 37;

    /**
     * The upgrade outcomes take offsets 38 to 40, right after 32 to 37 used above.
     */
    public static final int ON_UPGRADE_SUCCESS = (1 << 28) + 38;
    public static final int ON_UPGRADE_FAILED = (1 << 28) + 39;
    public static final int ON_UPGRADE_TIMEOUT = (1 << 28) + 40;

    // Fragment Tag
    public static final String TAG_FRAGMENT_LOG               = "FRAGMENT_LOG";
    public static final String TAG_FRAGMENT_MAP_INNER         = "FRAGMENT_MAP_INNER";
    public static final String TAG_FRAGMENT_MAP               = "FRAGMENT_MAP";
    public static final String TAG_FRAGMENT_ALL_CONTACT       = "FRAGMENT_ALL_CONTACT";
    public static final String TAG_FRAGMENT_WEBVIEW           = "FRAGMENT_WEBVIEW";
    public static final String TAG_FRAGMENT_CHAT_HISTORY      = "FRAGMENT_CHAT_HISTORY";
    public static final String TAG_FRAGMENT_COUNTRY_CODE      = "FRAGMENT_COUNTRY_CODE";
    public static final String TAG_FRAGMENT_PHONE             = "FRAGMENT_PHONE";
    public static final String TAG_FRAGMENT_GROUP_MEMBER      = "FRAGMENT_GROUP_MEMBER";
    public static final String TAG_FRAGMENT_EVENT_MEMBER      = "FRAGMENT_EVENT_MEMBER";
    public static final String TAG_FRAGMENT_PIN               = "FRAGMENT_PIN";
    public static final String TAG_FRAGMENT_SETTING           = "FRAGMENT_SETTING";
    public static final String TAG_FRAGMENT_FEEDBACK          = "FRAGMENT_FEEDBACK";
    public static final String TAG_FRAGMENT_SEARCH_PLACE      = "FRAGMENT_SEARCH_PLACE";
    public static final String TAG_FRAGMENT_TUTORIAL          = "FRAGMENT_TUTORIAL";
    public static final String TAG_FRAGMENT_TUTORIAL_PAGER = "FRAGMENT_TUTORIAL_PAGER";

    public static final String TAG_FRAGMENT_CREATE_EVENT      = "FRAGMENT_CREATE_EVENT";

    public static final String TAG_FRAGMENT_EVENT_DETAIL      = "FRAGMENT_EVENT_DETAIL";

    /**
     * Unlike the other fragment tags, this value keeps its TAG_ prefix; only the string itself
     * matters for matching.
     */
    public static final String TAG_FRAGMENT_EDIT_EVENT      = "TAG_FRAGMENT_EDIT_EVENT";


    // Dialog Tag
    public static final String TAG_DIALOG_ALERT                 = "DIALOG_ALERT";
    public static final String TAG_DIALOG_PHONE_NUMBER_FORMAT_ERROR    = "DIALOG_PHONE_NUMBER_FORMAT_ERROR";
    public static final String TAG_DIALOG_ERR_GENERIC_SERVER    = "DIALOG_ERR_GENERIC_SERVER";
    public static final String TAG_DIALOG_ERR_INCORRECT_PHONE   = "DIALOG_ERR_INCORRECT_PHONE";
    public static final String TAG_DIALOG_ERR_ZENDESK           = "DIALOG_ERR_ZENDESK";
    public static final String TAG_DIALOG_NO_NETWORK            = "DIALOG_NO_NETWORK";
    public static final String TAG_DIALOG_MAINTAINING           = "DIALOG_MAINTAINING";
    public static final String TAG_DIALOG_SIGNOUT               = "DIALOG_SIGNOUT";
    public static final String TAG_DIALOG_APP_UPDATE_AVAILABLE  = "DIALOG_APP_UPDATE_AVAILABLE";
    public static final String TAG_DIALOG_FIRST_CONFIRM_NAME  = "DIALOG_FIRST_CONFIRM_NAME";
    public static final String TAG_DIALOG_WIFI_ENABLE_HINT  = "DIALOG_WIFI_ENABLE_HINT";
    public static final String TAG_DIALOG_NO_NETWORK_MIGRATION  = "DIALOG_NO_NETWORK_MIGRATION";

    /**
     * Kept as a String, so it compares by text with equals and not as a number.
     */
    public static final String MR_JINK_OBJECTID                   = "2";
    /**
     * Declared long, so it can be passed where a long count is expected without a cast.
     */
    public static final long   LOAD_MESSAGE_HISTORY_COUNT         = 30;

    public static final float  GEOFENCE_RADIUS            = 1000.0f;
    /**
     * Notification ids run from 0 to 5 with none repeated; giving two kinds the same id would make
     * them indistinguishable wherever they are keyed by id.
     */
    public static final int    INVITE_NOTIFICATION_ID      = 1;
    public static final int    EVENT_ALARM_NOTIFICATION_ID = 2;
    public static final int    EVENT_GEOFENCE_NOTIFICATION_ID = 3;
    public static final int    EVENT_ARRIVE_NOTIFICATION_ID = 4;
    public static final int    DESTROY_MESSAGE_NOTIFICATION_ID = 5;
    public static final int    MESSAGE_NOTIFICATION_ID = 0;
    /**
     * The quoted 'Z' is literal text, not a zone field, so this pattern neither writes nor reads
     * an offset. The formatter's own time zone decides what the digits mean.
     */
    public static final String GENERAL_TIME_FORMAT                = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // 2 hours in milliseconds
    public static final int MAP_AVATAR_APPEAR_TIME                = 7200000;

    /**
     * (1<<30) is 1,073,741,824, so this is 1,073,741,825.
     */
    public static final int MAP_STOP_TIMER                        = (1<<30) + 1;
    public static final int MAP_UPDATE_USER_STATE                 = (1<<30) + 2;
    public static final int MAP_SYNC_DATA                         = (1<<30) + 3;

    /**
     * The base (1<<30)+(1<<28) is 1,342,177,280. Offsets 1 to 6 are used across three groups, with
     * 3 to 5 going to the migrate codes below.
     */
    public static final int PROGRESS_DIALOG_ANIMATION_START       = (1<<30) + (1<<28) + 1;
    public static final int PROGRESS_DIALOG_ANIMATION_DONE        = (1<<30) + (1<<28) + 2;

    public static final int FIREBASE_CONNECTION_CHANGED           = (1<<30) + (1<<28) + 6;

    public static final int MIGRATE_UNRECOVERABLE_ERROR         = (1<<30) + (1<<28) + 3;
    public static final int MIGRATE_RETRABLE_TIMEOUT            = (1<<30) + (1<<28) + 4;
    public static final int MIGRATE_RETRABLE_ERROR              = (1<<30) + (1<<28) + 5;
    /**
     * Back in the (1<<28) band; offsets here run 2, 3, 5, 6, 4, so file order does not follow
     * value.
     */
    public static final int    ON_VERIFY_PIN_SUCCESS               = (1<<28) + 2;
    public static final int    ON_VERIFY_PIN_FAILED                = (1<<28) + 3;
    public static final int    ON_RESEND_PIN_SUCCESS               = (1<<28) + 5;
    public static final int    ON_RESEND_PIN_FAILED                = (1<<28) + 6;
    public static final int    ON_LOCAL_USER_DATA_UPDATED          = (1<<28) + 4;
    ////////////////////////////////////////////PLACE
    public static final int ON_MAP_CLUSTER_COMPLETE = (1<<28) + 48;
    public static final int ON_PLACE_DATA_PARSE_COMPLETE = (1<<28) + 52;

    //////////////////////////////////////////CONTACTS
    public static final int ON_BACKEND_SELF_CREATED = (1<<28) + 0;
    public static final int ON_ADDRESS_CONTACTS_LOADED = (1<<28) + 1;
    public static final int ON_MIGRATE_SELF_SUCCESS = (1<<28) + 7;
    public static final int ON_MIGRATE_SELF_FAILURE = (1<<28) + 8;
    public static final int ON_CHECK_CONTACT_COMPLETE = (1<<28) + 41;
    public static final int ON_CREATE_EVENT_CONTACT_LOADED = (1<<28) + 49;
    public static final int    ON_ALL_CONTACT_LOAD_COMPLETE        = (1<<28) + 64;

    ///////////////////////////////////////////////////////////////////
    public static final int    ON_ZENDESK_SEND_SUCCESS             = (1<<28) + 23;
    public static final int ON_UPDATE_AVATAR_FAILED = (1<<28) + 24;
    public static final int ON_UPDATE_AVATAR_SUCCESS = (1<<28) + 25;

    // Zendesk
    public static final int ACTION_RETRY_ZENDESK_SEND   = (1<<29) + (1<<28) + 9;

    ///////////////////////////////////////Backend-Event
    public static final int    ON_NEW_MEET                   = (1<<28) + 65;
    public static final int    ON_BACKEND_MEET_CREATED         = (1<<28) + 9;
    public static final int ON_REPLY_INVITE_SUCCESS = (1<<28) + 16;
    public static final int    ON_REPLY_INVITE_FAILED              = (1<<28) + 17;
    public static final int    ON_BACKEND_MEET_FINISHED         = (1<<28) + 18;             // Backend: other event ends
    public static final int    ON_SIGNOUT_SUCCESS                  = (1<<28) + 20;
    public static final int ON_DELETE_MEET                 = (1<<28) + 67;            // Delete event

    ////////////////Chat Room
    public static final int ON_BACKEND_CHAT_ROOM_CREATE_SUCCESS = (1<<28) + 70;
    public static final int ON_CHAT_ROOM_INFO_LOADED = (1<<28) + 71;
    public static final int ON_CHAT_ROOM_USER_CHANGED = (1<<28) + 73;
    public static final int ON_SELF_INFO_UPDATED = (1<<28) + 72;

    ///////////////////////Receive Local User Operation Action
    public static final int    ACTION_UPDATE_USER_DATA             = (1<<29) + (1<<28) + 1;
    public static final int    ACTION_NOTIFY_MEET_STATE_CHANGED = (1<<29) + (1<<28) + 6;

    ///////////////////////Receive Firebase Meet Data Action
    public static final int    ON_RECEIVE_MEET_STATE_CHANGE      = (1<<29) + 1;
    public static final int    ON_RECEIVE_INVITE_LOCATION          = (1<<29) + 2;
    public static final int    ON_RECEIVE_LOCATION_CHANGE          = (1<<29) + 3;             // Other's LocationChange
    public static final int ON_RECEIVE_MEET_DELETE = (1<<29) + 5;         //Other delete a meet
    public static final int ON_RECEIVE_MEET_MET = (1<<29) + 6;         //Other Meet
    public static final int    ON_RECEIVE_MEET_PAUSE               = (1<<29) + 7;             // Other pause the meet
    public static final int    ON_BACKEND_MEET_RESUMED           = (1<<29) + 8;             // Backend: other event resumed
    public static final int    ON_RECEIVE_OTHER_APPSTATE_CHANGE    = (1<<29) + 9;             // Other App offline and online
    public static final int    ON_RECEIVE_TOKEN_CHANGE             = (1<<29) + 17;
    public static final int    ON_RECEIVE_CHAT_MESSAGE             = (1<<29) + 18;
    public static final int    ON_RECEIVE_OTHER_NAME_CHANGE        = (1<<29) + 19;
    public static final int    ON_RECEIVE_OTHER_AVATAR_CHANGE      = (1<<29) + 20;

    /////////////////////////////CALLBACK RUNNABLE
    public static final int RUNNABLE_SEARCH_PLACE_COMPLETE = Integer.MIN_VALUE + (1<<28) + 1;
    public static final int RUNNABLE_GROUP_MEMBER_COMPLETE = Integer.MIN_VALUE + (1<<28) + 2;
    public static final int RUNNABLE_EVENT_MEMBER_COMPLETE = Integer.MIN_VALUE + (1<<28) + 4;
    /**
     * Offset 3 is declared after 4; the order here carries no meaning.
     */
    public static final int RUNNABLE_CHAT_ROOM_USER_LOADED = Integer.MIN_VALUE + (1<<28) + 3;

    /////////////////////ACTION UI Handler;
    public static final int ACTION_PAUSE_MEET = (1<<29) + (1<<28) + 4;
    public static final int ACTION_FINISH_MEET = (1<<29) + (1<<28) + 2;
    public static final int ACTION_EXPIRE_MEET = (1<<29) + (1<<28) + 3;
    public static final int ACTION_ADD_MESSAGE_TO_HISTORY = (1<<29) + (1<<28) + 5;
    public static final int ACTION_MESSAGE_SEND_RETURN = (1<<29) + (1<<28) + 19;
    public static final int ACTION_INVITE_PENDING_EXPIRED = (1<<29) + (1<<28) + 18;
    public static final int ACTION_NOTIFY_SELF_UPDATED = (1<<29) + (1<<28) + 16;
    public static final int ACTION_REDIRECT_TO_CHATROOM = (1<<29) + (1<<28) + 17;

    ////////////////// Event Callback
    public static final int ACTION_SEARCH_PLACE_COMPLETE = (1<<29) + (1<<28) + 20;
    public static final int ACTION_EVENT_STARTED = (1<<29) + (1<<28) + 21;
    public static final int ACTION_EVENT_EXPIRED = (1<<29) + (1<<28) + 22;

    //////////////Event CallBack
    public static final int ON_EVENT_DATA_LOADED = (1 << 28) + 50;
    public static final int ON_EVENT_DETAIL_PARTICIPATOR_LOADED = (1 << 28) + 51;
    public static final int ON_EVENT_CREATE_SUCCESS = (1 << 28) + 53; // 创建一个event
    public static final int ON_NEW_EVENT = (1 << 28) + 84;
    public static final int ON_EVENT_EDIT_SUCCESS = (1 << 28) + 85; // 编辑event成功
    public static final int ON_EVENT_DATA_INFO_CHANGE = (1 << 28) + 86;
    public static final int ON_EVENT_DATA_PARTICIAPTOR_CHANGE = (1 << 28) + 87;
    public static final int ON_BACKEND_EVENT_INVITE_SUCCESS = (1 << 28) + 54;
    public static final int ON_BACKEND_RETRIEVE_EVENT_SUCCESS = (1 << 28) + 55;

    ////////////chatroom
    public static final int ON_CHAT_ROOM_MUTE_COMPLETE = (1<<28) + 80;
    public static final int ON_CHAT_ROOM_INVITE_SUCCESS = (1<<28) + 82;
    public static final int ON_NEW_CHAT = (1<<28) + 69;
    public static final int ON_CHAT_ROOM_CREATED = (1<<28) + 83;
    public static final int ON_CHAT_ROOM_LEAVE_COMPLETE = (1<<28) + 81;

/////////////EVENT COMMENT
    public static final int ON_EVENT_ADD_COMMENT_COMPLETE = (1<<28) + 88;
    public static final int ON_EVENT_NEW_COMMENT = (1<<28) + 89;

}
