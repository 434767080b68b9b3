/*
 * STAND-IN: the in-memory state and rules of the stand-in for the app's REST backend and Zendesk's
 * tickets API (served by BackendServer). Users with PINs, tokens, names and avatars; meets and their
 * states; chat rooms with members and mute flags; events with participants; comments; tickets.
 * Places come from places.json beside this file. A call that changes what the app reads from
 * Firebase leaves the nodes that the backend writes (FireBaseData's layout, times in ms) as writes
 * that BackendServer makes once the reply has gone out.
 */
package com.zendenix.jink.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Callers hold the lock on this object around each call.
 */
class BackendStore {

    // Meet states, as the app numbers them (MeetState)
    private static final int PENDING = 0;
    private static final int INITIATING = 20;
    private static final int MEET = 50;
    private static final int DECLINED = 70;
    private static final List<Integer> DEAD = Arrays.asList(60, 70, 80, 90, 91);

    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Meet> mMeets = new LinkedHashMap<>();
    private final Map<String, Room> mRooms = new LinkedHashMap<>();
    private final Map<String, Event> mEvents = new LinkedHashMap<>();
    private final List<Comment> mComments = new ArrayList<>();
    private final List<JsonObject> mTickets = new ArrayList<>();
    // The pushes that would have gone out, as printed
    private final List<String> mPushes = new ArrayList<>();
    private final List<Map<String, Object>> mPlaces = loadPlaces();
    private long mNextId = 1, mNextRoom = 1;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Write> mWrites = new ArrayList<>();

    /**
     * A Firebase node to write: PUT sets it, PATCH merges the value's children, DELETE removes it.
     * Most wait a little after the reply, so the app reads the reply first; a token goes at once,
     * as the app listens for it as soon as it has the reply.
     */
    static class Write {
        final String method, path;
        final Object value;
        final boolean atOnce;

        Write(String method, String path, Object value, boolean atOnce) {
            this.method = method;
            this.path = path;
            this.value = value;
            this.atOnce = atOnce;
        }
    }

    static class ApiError extends RuntimeException {
        final int code;
        final String name;
        final Object data;

        ApiError(int code, String name, String message, Object data) {
            super(message);
            this.code = code;
            this.name = name;
            this.data = data;
        }

        ApiError(int code, String name, String message) {
            this(code, name, message, null);
        }
    }

    /**
     * Request values by name: Strings, or byte[] for file parts. A list sent by the app arrives as
     * parts named "key[]".
     */
    static class Params {
        final String base;
        private final Map<String, List<Object>> mValues = new LinkedHashMap<>();

        Params(String base) {
            this.base = base;
        }

        void add(String key, Object value) {
            mValues.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        String str(String key) {
            List<Object> v = mValues.get(key);
            return v == null || !(v.get(0) instanceof String) ? null : (String) v.get(0);
        }

        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            for (Object o : mValues.getOrDefault(key + "[]", Collections.emptyList())) {
                if (o instanceof String) out.add((String) o);
            }
            return out;
        }

        byte[] bytes(String key) {
            List<Object> v = mValues.get(key);
            return v == null || !(v.get(0) instanceof byte[]) ? null : (byte[]) v.get(0);
        }

        String need(String key) {
            String v = str(key);
            if (v == null || v.isEmpty() || "null".equals(v)) {
                throw new ApiError(3301, "MISSING_PARAMETER", "missing parameter " + key);
            }
            return v;
        }
    }

    static class User {
        String id, phone, name, locale, os, version, pin, token;
        boolean active, installation;
        byte[] avatar;
        int avatarVersion;
        Date created = new Date(), updated = new Date();
    }

    static class Meet {
        String id;
        int state;
        User host, participator;
        String lat, lng, accuracy;
        Date created = new Date(), updated = new Date();
    }

    static class Room {
        String id, name, hostId;
        int type;
        // member id -> muted
        Map<String, Boolean> members = new LinkedHashMap<>();
    }

    static class Event {
        String id, hostId, title, destinationName, destinationAddress, destinationLat, destinationLng;
        long startAt, endAt;
        boolean isPublic;
        long created = System.currentTimeMillis(), updated = created;
        Set<String> participators = new LinkedHashSet<>();
        Set<String> arrived = new LinkedHashSet<>();
    }

    static class Comment {
        String id, eventId, userId, content;
        long timestamp;
    }

    /**
     * The Firebase writes of the last call, in their order; the list is emptied.
     */
    List<Write> takeWrites() {
        List<Write> out = new ArrayList<>(mWrites);
        mWrites.clear();
        return out;
    }

    private void firebase(String method, String path, Object value) {
        mWrites.add(new Write(method, path, value, false));
    }

    String pinOf(String userId) {
        User u = mUsers.get(userId);
        return u == null ? null : u.pin;
    }

    /**
     * Answers one backend call; null means no such route (404). A byte[] is sent as it is.
     */
    Object call(String method, List<String> path, Params p) {
        String root = path.isEmpty() ? "" : path.get(0);
        String second = path.size() > 1 ? path.get(1) : null;
        boolean post = "POST".equals(method);
        if ("users".equals(root) && post && second != null) {
            switch (second) {
                case "signup": return signup(p);
                case "verify": return verify(p);
                case "resend": return resend(p);
                case "get_user_by_phone": return path.size() > 2 ? userByPhone(p, path.get(2)) : migrate(p);
                case "signout": return signout(p);
                case "check_contacts": return checkContacts(p);
                case "upgrade_jink": return path.size() > 2 ? upgrade(p, path.get(2)) : null;
                default: return null;
            }
        }
        if ("users".equals(root) && second != null && "GET".equals(method)) {
            if (path.size() == 2) return getUser(p, second);
            if (path.size() == 3 && "avatar".equals(path.get(2))) return avatar(second);
        }
        if ("users".equals(root) && path.size() == 2 && "PUT".equals(method)) return updateUser(p, second);
        if ("meet".equals(root) && post && second != null) {
            switch (second) {
                case "invite": return invite(p);
                case "reply_invite": return replyInvite(p);
                case "resume": return meetJson(liveMeet(p), p.base);
                case "finish_meet": return finishMeet(p);
                case "auto_meet": return autoMeet(p);
                default: return null;
            }
        }
        if ("chats".equals(root) && post) {
            if (second == null) return createRoom(p);
            switch (second) {
                case "mute": return muteRoom(p);
                case "leave": return leaveRoom(p);
                case "invite": return roomInvite(p);
                case "send_chat_push": return chatPush(p);
                default: return null;
            }
        }
        if ("events".equals(root)) {
            if (post && second == null) return saveEvent(p, new Event());
            if ("PUT".equals(method) && path.size() == 2) return editEvent(p, second);
            if (post && "retrieve".equals(second)) return retrieveEvents(p);
            if (post && "invite".equals(second) && path.size() == 3) return eventInvite(p, path.get(2));
            if (post && "broadcast_arrive".equals(second) && path.size() == 3) return arrive(p, path.get(2));
        }
        if ("comments".equals(root) && post && second == null) return addComment(p);
        if ("places".equals(root) && "search".equals(second) && "GET".equals(method)) return searchPlaces(p);
        return null;
    }

    // ---- users ----

    private Object signup(Params p) {
        String phone = e164(p.need("phone"));
        User u = userByPhone(phone);
        if (u == null) {
            u = new User();
            u.id = String.valueOf(mNextId++);
            u.phone = phone;
            mUsers.put(u.id, u);
        }
        u.locale = p.str("locale");
        u.os = p.str("os");
        u.pin = newPin();
        u.updated = new Date();
        printPin(u, "SMS");
        return userJson(u, p.base, false);
    }

    private Object verify(Params p) {
        User u = mUsers.get(p.need("id"));
        if (u == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no such user");
        if (u.pin == null || !u.pin.equals(p.str("verifyCode"))) {
            throw new ApiError(3407, "VERIFY_FAIL", "wrong PIN");
        }
        u.pin = null;
        u.active = true;
        u.token = UUID.randomUUID().toString().replace("-", "");
        if (p.str("locale") != null) u.locale = p.str("locale");
        u.updated = new Date();
        mWrites.add(new Write("PUT", "users/" + u.id + "/token", u.token, true));
        return userJson(u, p.base, true);
    }

    private Object resend(Params p) {
        User u = userByPhone(e164(p.need("phone")));
        if (u == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no user with this phone");
        if (u.pin == null) u.pin = newPin();
        printPin(u, "voice".equals(p.str("type")) ? "voice call" : "SMS");
        return userJson(u, p.base, false);
    }

    /**
     * Moves a user of an older app version over: the verified user of this phone, with a token.
     */
    private Object migrate(Params p) {
        User u = userByPhone(e164(p.need("phone")));
        if (u == null || !u.active) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no user with this phone");
        if (u.token == null) u.token = UUID.randomUUID().toString().replace("-", "");
        mWrites.add(new Write("PUT", "users/" + u.id + "/token", u.token, true));
        return userJson(u, p.base, true);
    }

    private Object userByPhone(Params p, String selfId) {
        authed(p, selfId);
        User u = userByPhone(e164(p.need("phone")));
        if (u == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no user with this phone");
        return userJson(u, p.base, false);
    }

    private Object signout(Params p) {
        User u = authed(p, p.str("id"));
        u.token = null;
        u.updated = new Date();
        return map("id", u.id);
    }

    private Object checkContacts(Params p) {
        User self = actor(p);
        Set<String> phones = new LinkedHashSet<>();
        for (String phone : p.list("phone")) phones.add(normalize(phone));
        List<Object> found = new ArrayList<>();
        for (User u : mUsers.values()) {
            if (u != self && phones.contains(u.phone)) {
                found.add(map("id", u.id, "name", u.name, "phone", u.phone, "active", u.active,
                        "avatar", map("avatar", map("url", avatarUrl(u, p.base)))));
            }
        }
        return found;
    }

    private Object upgrade(Params p, String userId) {
        User u = authed(p, userId);
        if (p.str("version") != null) u.version = p.str("version");
        u.updated = new Date();
        return userJson(u, p.base, false);
    }

    private Object getUser(Params p, String userId) {
        authed(p, p.str("id"));
        User u = mUsers.get(userId);
        if (u == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no such user");
        return userJson(u, p.base, false);
    }

    /**
     * Image loaders fetch this URL bare, so it needs no token. No avatar: 404.
     */
    private Object avatar(String userId) {
        User u = mUsers.get(userId);
        return u == null ? null : u.avatar;
    }

    private Object updateUser(Params p, String userId) {
        User u = authed(p, userId);
        if (p.str("name") != null) u.name = p.str("name");
        if (p.str("installation") != null) u.installation = Boolean.parseBoolean(p.str("installation"));
        if (p.str("locale") != null) u.locale = p.str("locale");
        if (p.str("os") != null) u.os = p.str("os");
        if (p.str("version") != null) u.version = p.str("version");
        if (p.bytes("avatar") != null) {
            u.avatar = p.bytes("avatar");
            u.avatarVersion++;
            firebase("PUT", "users/" + u.id + "/avatar", avatarUrl(u, p.base));
        }
        u.updated = new Date();
        return userJson(u, p.base, false);
    }

    // ---- meets ----

    private Object invite(Params p) {
        User host = authed(p, p.str("user_id"));
        User other = userByPhone(e164(p.need("phone")));
        if (other == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no user with this phone");
        if (other == host) throw new ApiError(3401, "INVALID_INVITATION", "cannot invite yourself");
        for (Meet m : mMeets.values()) {
            boolean pair = (m.host == host && m.participator == other)
                    || (m.host == other && m.participator == host);
            if (pair && !DEAD.contains(m.state)) {
                throw new ApiError(3402, "EVENT_ALREADY_EXIST", "meet exists", meetJson(m, p.base));
            }
        }
        Meet m = new Meet();
        m.id = String.valueOf(mNextId++);
        m.state = PENDING;
        m.host = host;
        m.participator = other;
        m.lat = p.str("lat");
        m.lng = p.str("lng");
        m.accuracy = p.str("accuracy");
        mMeets.put(m.id, m);
        Map<String, Object> node = map("state", m.state, "host", host.id, "participator", other.id,
                "chatroom", privateRoomId(host, other));
        firebase("PUT", "meets/" + m.id, node);
        firebase("PUT", "users/" + host.id + "/meets/" + m.id, node);
        firebase("PUT", "users/" + other.id + "/meets/" + m.id, node);
        return meetJson(m, p.base);
    }

    /**
     * The meet named by "id" that the caller takes part in and that has not ended.
     */
    private Meet liveMeet(Params p) {
        User u = authed(p, p.str("user_id"));
        Meet m = mMeets.get(p.need("id"));
        if (m == null || DEAD.contains(m.state)) throw new ApiError(3406, "MEET_NOT_EXIST", "meet not found");
        if (m.host != u && m.participator != u) throw new ApiError(3302, "INVALID_PARAMETER", "not in this meet");
        m.updated = new Date();
        return m;
    }

    private Object replyInvite(Params p) {
        Meet m = liveMeet(p);
        if (m.participator != mUsers.get(p.str("user_id"))) {
            throw new ApiError(3302, "INVALID_PARAMETER", "only the invited user replies");
        }
        if (m.state == PENDING) setMeetState(m, "1".equals(p.str("isAccept")) ? INITIATING : DECLINED, null);
        return meetJson(m, p.base);
    }

    private Object finishMeet(Params p) {
        Meet m = liveMeet(p);
        int state = Integer.parseInt(p.need("meet_state"));
        if (!DEAD.contains(state)) throw new ApiError(3302, "INVALID_PARAMETER", "not an end state");
        setMeetState(m, state, null);
        return meetJson(m, p.base);
    }

    private Object autoMeet(Params p) {
        Meet m = liveMeet(p);
        if (m.state < MEET) setMeetState(m, MEET, System.currentTimeMillis());
        return meetJson(m, p.base);
    }

    /**
     * The users' meet entries take the state first: the app ends a meet on its own entry, and
     * follows a running meet on meets/{id}.
     */
    private void setMeetState(Meet m, int state, Long metTime) {
        m.state = state;
        firebase("PUT", "users/" + m.host.id + "/meets/" + m.id + "/state", state);
        firebase("PUT", "users/" + m.participator.id + "/meets/" + m.id + "/state", state);
        firebase("PATCH", "meets/" + m.id, metTime == null ? map("state", state) : map("state", state, "met_time", metTime));
    }

    // ---- chat rooms ----

    private Object createRoom(Params p) {
        User self = actor(p);
        List<User> others = usersByPhones(p.list("participators"), self);
        if (others.isEmpty()) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no participator is a user");
        int type = Integer.parseInt(p.need("type"));
        Room room;
        if (type == 0) {
            // 1:1 rooms have the id the app derives itself (StringUtils.createChatroomId)
            User other = others.get(0);
            String id = privateRoomId(self, other);
            room = mRooms.get(id);
            if (room == null) {
                room = new Room();
                room.id = id;
                room.members.put(other.id, false);
            }
        } else {
            room = new Room();
            room.id = sha1("group," + self.id + "," + (mNextRoom++) + "," + System.nanoTime());
            for (User u : others) room.members.put(u.id, false);
        }
        Set<String> before = mRooms.containsKey(room.id) ? new LinkedHashSet<>(room.members.keySet()) : null;
        room.type = type;
        room.name = p.str("name");
        room.hostId = self.id;
        room.members.putIfAbsent(self.id, false);
        mRooms.put(room.id, room);
        if (before == null) {
            long now = System.currentTimeMillis();
            firebase("PUT", "chatrooms/" + room.id, map("name", room.name, "type", room.type, "created_at", now,
                    "updated_at", now, "members", memberStates(room, room.members.keySet())));
            for (String uid : room.members.keySet()) addRoomEntry(room, uid);
        } else {
            addMembers(room, before);
        }
        return roomJson(room);
    }

    /**
     * Firebase's member states: the host active, the others pending until they open the room.
     */
    private static Map<String, Object> memberStates(Room room, Set<String> uids) {
        Map<String, Object> states = new LinkedHashMap<>();
        for (String uid : uids) states.put(uid, uid.equals(room.hostId) ? "active" : "pending");
        return states;
    }

    private void addRoomEntry(Room room, String uid) {
        firebase("PUT", "users/" + uid + "/chatrooms/" + room.id,
                map("read_time", 0L, "notification", !room.members.get(uid)));
    }

    /**
     * The members that the room has gained since it had those before.
     */
    private void addMembers(Room room, Set<String> before) {
        Set<String> added = new LinkedHashSet<>(room.members.keySet());
        added.removeAll(before);
        if (added.isEmpty()) return;
        firebase("PATCH", "chatrooms/" + room.id + "/members", memberStates(room, added));
        for (String uid : added) addRoomEntry(room, uid);
    }

    private Room memberRoom(Params p, User u) {
        Room room = mRooms.get(p.need("chatroom_id"));
        if (room == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no such chat room");
        if (!room.members.containsKey(u.id)) throw new ApiError(3302, "INVALID_PARAMETER", "not in this chat room");
        return room;
    }

    private Object muteRoom(Params p) {
        User u = actor(p);
        Room room = memberRoom(p, u);
        room.members.put(u.id, Boolean.parseBoolean(p.need("status")));
        return roomJson(room);
    }

    private Object leaveRoom(Params p) {
        User u = actor(p);
        Room room = memberRoom(p, u);
        room.members.remove(u.id);
        firebase("DELETE", "chatrooms/" + room.id + "/members/" + u.id, null);
        return roomJson(room);
    }

    private Object roomInvite(Params p) {
        User u = actor(p);
        Room room = memberRoom(p, u);
        if (room.type == 0) throw new ApiError(3302, "INVALID_PARAMETER", "a 1:1 chat takes no one else");
        Set<String> before = new LinkedHashSet<>(room.members.keySet());
        for (User other : usersByPhones(p.list("participators"), u)) room.members.putIfAbsent(other.id, false);
        addMembers(room, before);
        return roomJson(room);
    }

    /**
     * No push service here: prints who would get the notification (members but the sender, unmuted).
     */
    private Object chatPush(Params p) {
        User u = authed(p, p.str("user_id"));
        Room room = memberRoom(p, u);
        List<String> to = new ArrayList<>();
        for (Map.Entry<String, Boolean> member : room.members.entrySet()) {
            if (!member.getKey().equals(u.id) && !member.getValue()) to.add(member.getKey());
        }
        String push = "Push to users " + to + " from " + u.id + " in " + room.id + " (type "
                + p.str("type") + "): " + p.str("message");
        mPushes.add(push);
        System.out.println(push);
        return map("chatroom_id", room.id, "recipients", to);
    }

    // ---- events and comments ----

    private Object saveEvent(Params p, Event e) {
        User u = actor(p);
        boolean created = e.id == null;
        if (created) {
            e.id = String.valueOf(mNextId++);
            e.hostId = u.id;
        }
        e.title = p.str("title");
        e.startAt = Long.parseLong(p.need("start_at"));
        e.endAt = p.str("end_at") == null ? e.startAt : Long.parseLong(p.str("end_at"));
        e.isPublic = Boolean.parseBoolean(p.str("is_public"));
        e.destinationName = p.str("destination_name");
        e.destinationAddress = p.str("destination_address");
        e.destinationLat = p.str("destination_lat");
        e.destinationLng = p.str("destination_lng");
        e.updated = System.currentTimeMillis();
        mEvents.put(e.id, e);
        if (created) {
            for (User other : usersByPhones(p.list("participators"), u)) e.participators.add(other.id);
            Set<String> all = new LinkedHashSet<>(Collections.singleton(e.hostId));
            all.addAll(e.participators);
            firebase("PUT", "events/" + e.id, map("info", eventInfo(e), "participants", participants(e, all)));
            // The host's own entry too: the app opens a new event once its node arrives there.
            for (String uid : all) firebase("PUT", "users/" + uid + "/events/" + e.id, map("inviter", e.hostId));
        } else {
            // An edit sends only the people it adds, if any.
            firebase("PATCH", "events/" + e.id + "/info", eventInfo(e));
            addParticipants(e, u, p);
        }
        return eventJson(e);
    }

    private static Map<String, Object> eventInfo(Event e) {
        return map("title", e.title, "host_id", e.hostId, "start_at", e.startAt * 1000, "end_at", e.endAt * 1000,
                "create_at", e.created, "update_at", e.updated, "destination_name", e.destinationName,
                "destination_address", e.destinationAddress, "destination_location",
                e.destinationLat == null || e.destinationLng == null ? null : e.destinationLat + "," + e.destinationLng,
                "is_public", e.isPublic);
    }

    /**
     * Firebase's participants: present 1 for the host, who goes, and 0 (no answer yet) for the rest.
     */
    private Map<String, Object> participants(Event e, Set<String> uids) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String uid : uids) {
            out.put(uid, map("present", uid.equals(e.hostId) ? 1 : 0, "name", mUsers.get(uid).name));
        }
        return out;
    }

    /**
     * The people of the request's participators who were not in the event, each with its entry.
     */
    private void addParticipants(Event e, User inviter, Params p) {
        Set<String> added = new LinkedHashSet<>();
        for (User other : usersByPhones(p.list("participators"), inviter)) {
            if (!other.id.equals(e.hostId) && e.participators.add(other.id)) added.add(other.id);
        }
        if (added.isEmpty()) return;
        firebase("PATCH", "events/" + e.id + "/participants", participants(e, added));
        for (String uid : added) firebase("PUT", "users/" + uid + "/events/" + e.id, map("inviter", inviter.id));
    }

    private Event event(String eventId) {
        Event e = mEvents.get(eventId);
        if (e == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no such event");
        return e;
    }

    private Event memberEvent(String eventId, User u) {
        Event e = event(eventId);
        if (!e.hostId.equals(u.id) && !e.participators.contains(u.id)) {
            throw new ApiError(3302, "INVALID_PARAMETER", "not in this event");
        }
        return e;
    }

    private Object editEvent(Params p, String eventId) {
        Event e = event(eventId);
        if (!e.hostId.equals(actor(p).id)) throw new ApiError(3302, "INVALID_PARAMETER", "only the host edits");
        return saveEvent(p, e);
    }

    private Object eventInvite(Params p, String eventId) {
        User u = actor(p);
        Event e = memberEvent(eventId, u);
        addParticipants(e, u, p);
        return eventJson(e);
    }

    private Object retrieveEvents(Params p) {
        User u = actor(p);
        List<String> ids = new ArrayList<>();
        for (Event e : mEvents.values()) {
            if (e.hostId.equals(u.id) || e.participators.contains(u.id)) ids.add(e.id);
        }
        return ids;
    }

    private Object arrive(Params p, String eventId) {
        User u = actor(p);
        Event e = memberEvent(eventId, u);
        e.arrived.add(u.id);
        System.out.println("User " + u.id + " arrived at event " + e.id + "; told " + p.list("friends"));
        return map("id", e.id, "arrived", new ArrayList<>(e.arrived));
    }

    /**
     * Answers all comments of the event; the one just added has current true.
     */
    private Object addComment(Params p) {
        User u = actor(p);
        Event e = memberEvent(p.need("event_id"), u);
        Comment c = new Comment();
        c.id = String.valueOf(mNextId++);
        c.eventId = e.id;
        c.userId = u.id;
        c.content = p.need("content");
        c.timestamp = System.currentTimeMillis();
        mComments.add(c);
        List<Object> out = new ArrayList<>();
        for (Comment other : mComments) {
            if (other.eventId.equals(e.id)) {
                out.add(map("id", other.id, "event_id", other.eventId, "user_id", other.userId,
                        "content", other.content, "timestamp", other.timestamp, "current", other == c));
            }
        }
        return out;
    }

    // ---- places ----

    /**
     * Places whose name holds the term (all for an empty term), nearest first when lat and lng come.
     */
    private Object searchPlaces(Params p) {
        String term = p.str("term") == null ? "" : p.str("term").trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> place : mPlaces) {
            if (String.valueOf(place.get("name")).toLowerCase(Locale.ROOT).contains(term)) found.add(place);
        }
        String lat = p.str("lat"), lng = p.str("lng");
        if (lat != null && lng != null) {
            double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
            found.sort(Comparator.comparingDouble(place -> {
                Map<?, ?> c = (Map<?, ?>) place.get("coordinate");
                double dLat = ((Number) c.get("lat")).doubleValue() - la;
                double dLng = (((Number) c.get("lng")).doubleValue() - ln) * Math.cos(Math.toRadians(la));
                return dLat * dLat + dLng * dLng;
            }));
        }
        return found.size() > 20 ? found.subList(0, 20) : found;
    }

    private static List<Map<String, Object>> loadPlaces() {
        try (InputStream in = BackendStore.class.getResourceAsStream("places.json")) {
            Reader reader = in != null ? new InputStreamReader(in, StandardCharsets.UTF_8) : Files.newBufferedReader(
                    new File("stubs/server/com/zendenix/jink/stub/server/places.json").toPath(), StandardCharsets.UTF_8);
            try (Reader r = reader) {
                return new Gson().fromJson(r, new TypeToken<List<Map<String, Object>>>() {}.getType());
            }
        } catch (IOException e) {
            System.out.println("No places file: " + e);
            return new ArrayList<>();
        }
    }

    // ---- Zendesk tickets ----

    JsonObject addTicket(JsonObject ticket) {
        // The id counts up from 1 and the fields sent are kept without any check. Zendesk's
        // tickets API refuses a new ticket that has no comment, answering 422. Here any object
        // under "ticket" is stored as it came.
        ticket.addProperty("id", mTickets.size() + 1);
        // A status sent with the ticket is always replaced by "new" here. Zendesk keeps a status
        // given when the ticket is created.
        ticket.addProperty("status", "new");
        // The time carries milliseconds. Zendesk's ticket times are ISO 8601 to the second, as in
        // 2009-07-20T22:55:29Z.
        ticket.addProperty("created_at", date(new Date()));
        mTickets.add(ticket);
        System.out.println("Ticket " + ticket);
        return ticket;
    }

    // ---- helpers ----

    /**
     * For calls the app sends after auth(token): the token must be the one of this user.
     */
    private User authed(Params p, String userId) {
        User u = userId == null ? null : mUsers.get(userId);
        String token = p.str("token");
        if (u == null || u.token == null || !u.token.equals(token)) {
            throw new ApiError(3309, "TOKEN_FAIL", "invalid token");
        }
        return u;
    }

    /**
     * For calls the app sends without auth(): the user is user_id, and a token, if one comes, must
     * be that user's.
     */
    private User actor(Params p) {
        User u = mUsers.get(p.need("user_id"));
        if (u == null) throw new ApiError(3304, "OBJECT_NOT_FOUND", "no such user");
        String token = p.str("token");
        if (token != null && !token.equals(u.token)) throw new ApiError(3309, "TOKEN_FAIL", "invalid token");
        return u;
    }

    private User userByPhone(String phone) {
        for (User u : mUsers.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    private List<User> usersByPhones(List<String> phones, User self) {
        List<User> out = new ArrayList<>();
        for (String phone : phones) {
            User u = userByPhone(normalize(phone));
            if (u != null && u != self && !out.contains(u)) out.add(u);
        }
        return out;
    }

    /**
     * The E.164 form of a valid number, or else error 3303 (the app's "phone incorrect").
     */
    private static String e164(String phone) {
        String n = normalize(phone);
        if (n == null) throw new ApiError(3303, "INVALID_FORMAT", "bad phone number");
        return n;
    }

    private static String normalize(String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phone, null);
            return util.isValidNumber(number) ? util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    private String newPin() {
        return String.format(Locale.ROOT, "%04d", mRandom.nextInt(10000));
    }

    private static void printPin(User u, String how) {
        System.out.println("PIN for " + u.phone + " (user " + u.id + ", by " + how + "): " + u.pin);
    }

    private static String avatarUrl(User u, String base) {
        return u.avatar == null ? "" : base + "/users/" + u.id + "/avatar?v=" + u.avatarVersion;
    }

    private static Map<String, Object> userJson(User u, String base, boolean withToken) {
        return map("id", u.id, "phone", u.phone, "name", u.name, "locale", u.locale, "os", u.os,
                "version", u.version, "active", u.active, "installation", u.installation,
                "avatar", map("url", avatarUrl(u, base)), "token", withToken ? u.token : null,
                "created_at", date(u.created), "updated_at", date(u.updated));
    }

    private static Map<String, Object> meetJson(Meet m, String base) {
        return map("id", m.id, "meet_state", m.state,
                "host", userJson(m.host, base, false), "participator", userJson(m.participator, base, false),
                "created_at", date(m.created), "updated_at", date(m.updated));
    }

    private static Map<String, Object> roomJson(Room r) {
        List<Object> members = new ArrayList<>();
        for (Map.Entry<String, Boolean> m : r.members.entrySet()) {
            members.add(map("id", m.getKey(), "mute", m.getValue()));
        }
        return map("room_id", r.id, "name", r.name, "type", r.type, "host", r.hostId, "members", members);
    }

    private static Map<String, Object> eventJson(Event e) {
        return map("id", e.id, "host", e.hostId, "title", e.title, "start_at", e.startAt, "end_at", e.endAt,
                "is_public", e.isPublic, "destination_name", e.destinationName,
                "destination_address", e.destinationAddress, "destination_lat", e.destinationLat,
                "destination_lng", e.destinationLng, "participators", new ArrayList<>(e.participators));
    }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /**
     * The id of two users' 1:1 room, as the app derives it (StringUtils.createChatroomId).
     */
    private static String privateRoomId(User a, User b) {
        boolean aFirst = Long.parseLong(a.id) < Long.parseLong(b.id);
        return sha1(aFirst ? a.id + "," + b.id : b.id + "," + a.id);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
