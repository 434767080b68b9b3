/*
 * Turns a ParseException into structured error data. The constructor keeps the exception and, only
 * for code 141, parses its message as a JSON object. isCloudCodeError then decides, in each of the
 * six field accessors, whether to read that object or return a fixed fallback. The extra payload
 * can also be read as a meet record or as the other user in it. getExtraAsEventTable stores meetId
 * and convertToUserTable copies it into each user, so that id is only filled when the meet is read
 * first.
 */
package com.zendenix.jink.model;

import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;
import com.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendError {
    /**
     * Cloud Code 返回的错误描述采用如下结构：
     * {
     *      "code": 3000, // Error ID，具体定义见Code的定义
     *      "name": "PARSE_GO_BAD", // Error Name，具体定义见Code的定义
     *      "type": "ParseError", // 错误描述类型
     *      "message": "", // 错误描述
     *      "extra": {...} // 其他需要返回的数据，通常用于描述本次事件的object数据
     * }
     */
    private static final int CODE_PARSE_SCRIPT_FAILED = 141;

    private ParseException mException;
    private JSONObject     mJSONObj;
    /**
     * Written only by getExtraAsEventTable and null until then; convertToUserTable copies whatever
     * it holds at that moment.
     */
    private String         meetId;

    public BackendError(ParseException pe) {
        try {
            // Stored before the parse, so getMessage can still fall back to it when parsing fails.
            // A null pe throws NullPointerException at getCode, which the JSONException handler
            // does not catch.
            mException = pe;
            if (pe.getCode() == CODE_PARSE_SCRIPT_FAILED) {
                mJSONObj = new JSONObject(pe.getMessage());
            }
        } catch (JSONException e) {
            // On a malformed message mJSONObj stays null, so isCloudCodeError is false and every
            // accessor returns its non-cloud fallback.
            e.printStackTrace();
        }
    }

    public boolean isCloudCodeError() {
        return (mException.getCode() == CODE_PARSE_SCRIPT_FAILED) && (mJSONObj != null);
    }

    public int getCodeId() {
        // Example: a cloud error whose JSON lacks "code" gives -1, and any other error gives 3000,
        // the id of PARSE_GO_BAD.
        return isCloudCodeError() ? mJSONObj.optInt("code", -1) : Code.PARSE_GO_BAD.getId();
    }

    public Code getCode() {
        Code code;
        if (isCloudCodeError()) {
            int codeId = mJSONObj.optInt("code", -1);
            // An id with no matching constant, such as 9999, and a missing code (-1) both end at
            // UNKNOWN.
            code       = Code.find(codeId);
        } else {
            code = Code.PARSE_GO_BAD;
        }

        return code;
    }

    public String getName() {
        // Code does not override toString, so these return constant names such as "PARSE_GO_BAD".
        return isCloudCodeError() ? mJSONObj.optString("name", Code.UNKNOWN.toString()) : Code.PARSE_GO_BAD.toString();
    }

    public String getType() {
        return isCloudCodeError() ? mJSONObj.optString("type", "UnknownError") : "ParseError";
    }

    public String getMessage() {
        return isCloudCodeError() ? mJSONObj.optString("message", "UnknownErrorMessage") : mException.getMessage();
    }

    public Object getExtra() {
        // Outside cloud errors this is a fresh Object rather than null. Like the null from a
        // missing "extra", it fails every instanceof JSONObject check below, so the converters
        // return null.
        return isCloudCodeError() ? mJSONObj.opt("extra") : new Object();
    }

    //将extra返回的参数转换成Event类
    public MeetTable getExtraAsEventTable() {
        if (getExtra() instanceof JSONObject) {
            JSONObject       json = (JSONObject) getExtra();
            // The pattern has no milliseconds or zone. DateFormat.parse(String) reads only a
            // leading match, so trailing text is ignored, and the UTC setting fixes how the fields
            // are read.
            SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            MeetTable event = new MeetTable();

            try {
                String hostId        = (String) ((JSONObject) json.get("host")).get("objectId");
                String participatorId = (String) ((JSONObject) json.get("participator")).get("objectId");
                // meetId is written before the state and dates are parsed, so a later failure
                // still leaves it holding this id.
                meetId = json.get("objectId").toString();
                // Going through toString lets eventState arrive as either a JSON number or a
                // numeric string.
                int  state     = Integer.valueOf(json.get("eventState").toString());
                Date createdAt = sdf.parse((String) json.get("createdAt"));
                Date updatedAt = sdf.parse((String) json.get("updatedAt"));
                event.setObjectId(meetId);
                event.setParticipator(participatorId);
                event.setHost(hostId);
                event.setCreatedAt(createdAt);
                event.setUpdatedAt(updatedAt);
                event.setState(state);
                return event;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }

        // Reached when extra is not an object or when any lookup or date parse fails.
        return null;
    }
    //返回非本人的用户
    public UserTable optUserTableFromExtra() {
        UserTable user = null;

        if (optHostFromExtra() instanceof JSONObject && optParticipatorFromExtra() instanceof JSONObject) {
            String     myObjectId  = Utils.getDataHelper().getCurrentUserId();
            JSONObject jsonHost    = (JSONObject) optHostFromExtra();
            JSONObject jsonPartner = (JSONObject) optParticipatorFromExtra();
            UserTable  userHost    = convertToUserTable(jsonHost);
            UserTable  userPartner = convertToUserTable(jsonPartner);

            user = userPartner;
            // Example: if the current user id equals the host's objectId, the participator is
            // returned. Any other host id, or a null one, returns the host.
            if (userHost.getObjectId() == null || !userHost.getObjectId().equals(myObjectId)) {
                user = userHost;
            }
        }

        return user;
    }

    private Object optHostFromExtra() {
        return getExtra() instanceof JSONObject ? ((JSONObject) getExtra()).opt("host") : new Object();
    }

    private Object optParticipatorFromExtra() {
        return getExtra() instanceof JSONObject ? ((JSONObject) getExtra()).opt("participator") : new Object();
    }

    private UserTable convertToUserTable(JSONObject json) {
        UserTable user = new UserTable();

        try {
            // All four reads come before any setter, so one missing field leaves user with nothing
            // set, including a null objectId, which optUserTableFromExtra then treats as a host to
            // return.
            String phone    = (String) json.get("phone");
            String objectId = (String) json.get("objectId");
            String name     = (String) json.get("name");
            boolean isActive = (Boolean) json.get("active");
            user.setName(name);
            user.setPhone(phone);
            user.setObjectId(objectId);
            user.setMeetId(meetId);
            // updatedAt is the time of this conversion, not a value taken from the JSON.
            user.setUpdatedAt(new Date());
            if(isActive){
                user.setActive(true);
            }else {
                user.setActive(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return user;
    }

    public static enum Category {
        UNKNOWN,
        OTHER_ERROR,
        GENERIC_SERVER_ERROR,
        GENERIC_LOGIC_ERROR,
        INDIVIDUAL_CASE_ERROR
    }

    /**
     * Each constant pairs a numeric id, matched against the JSON "code" field, with a Category.
     */
    public static enum Code {
        UNKNOWN(-1, Category.UNKNOWN),
        MAINTAINING(2000, Category.OTHER_ERROR), // Server is maintaining
        APP_UPDATE_AVAILABLE(2050, Category.OTHER_ERROR), // APP_UPDATE

        PARSE_GO_BAD(3000, Category.GENERIC_SERVER_ERROR), // Parse-Server encountered an error
        PARSE_NETWORK_ERROR(3001, Category.GENERIC_SERVER_ERROR),
        FIREBASE_GO_BAD(3100, Category.GENERIC_SERVER_ERROR), // Firebase encountered an error
        TWILIO_GO_BAD(3200, Category.GENERIC_SERVER_ERROR), // Twilio encountered an error
        NEXMO_GO_BAD(3210, Category.GENERIC_SERVER_ERROR), // Nexmo encountered an error
        CLOUD_CODE_GO_BAD(3300, Category.GENERIC_LOGIC_ERROR), // CloudCode has encountered an error
        MISSING_PARAMETER(3301, Category.GENERIC_LOGIC_ERROR),
        INVALID_PARAMETER(3302, Category.GENERIC_LOGIC_ERROR),
        INVALID_FORMAT(3303, Category.GENERIC_LOGIC_ERROR),
        //所请求的资源不存在
        OBJECT_NOT_FOUND(3304, Category.GENERIC_LOGIC_ERROR),
        OBJECT_ABSENT(3305, Category.GENERIC_LOGIC_ERROR),
        INCONSISTENT_DATA(3306, Category.GENERIC_LOGIC_ERROR),

        //此活动邀请无效
        INVALID_INVITATION(3401, Category.INDIVIDUAL_CASE_ERROR),
        //已有双方正在建立的Event存在
        EVENT_ALREADY_EXIST(3402, Category.INDIVIDUAL_CASE_ERROR),
        //操作未能执行
        OPERATION_INCOMPLETED(3403, Category.INDIVIDUAL_CASE_ERROR),

        PUSH_NOTIFY_FAIL(3404, Category.INDIVIDUAL_CASE_ERROR),
        REPLY_INVITE_FAIL(3405, Category.INDIVIDUAL_CASE_ERROR),
        EVENT_NOT_EXIST(3406, Category.INDIVIDUAL_CASE_ERROR),
        VERIFY_FAIL(3407, Category.INDIVIDUAL_CASE_ERROR);

        private int mID;
        private Category mCategory;

        private Code(int id, Category category) {
            mID = id;
            mCategory = category;
        }

        public int getId() {
            return mID;
        }

        public Category getCategory() {
            return mCategory;
        }

        /**
         * Linear scan over values(). The first matching id wins, and an unmatched id gives UNKNOWN
         * rather than null.
         */
        public static Code find(int id) {
            for (Code c : Code.values()) {
                if (c.getId() == id) {
                    return c;
                }
            }
            return Code.UNKNOWN;
        }

        /**
         * Matches the exact, case-sensitive constant name, so "parse_go_bad" gives UNKNOWN.
         */
        public static Code find(String codeName) {
            for (Code c : Code.values()) {
                if (c.toString().equals(codeName)) {
                    return c;
                }
            }
            return Code.UNKNOWN;
        }
    }
}
