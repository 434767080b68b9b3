package com.zendenix.jink.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendenix.jink.model.gson.GsonChatRoom;
import com.zendenix.jink.model.gson.GsonComment;
import com.zendenix.jink.model.gson.GsonMeet;
import com.zendenix.jink.model.gson.GsonUser;
import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.stub.server.BackendServer;
import com.zendenix.jink.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend calls that DataHelper makes for the signed-in user (its id and token filled in)
 * create a chat room, a meet, an event and a comment on the stand-in backend, and the replies
 * are read through the app's reply classes.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelperBackendTest {

    private final Map<Integer, Object> mResults = new HashMap<>();

    @Test
    public void signedInUserCreatesRoomMeetEventAndComment() throws Exception {
        BackendServer server = JinkTestSupport.server();
        Utils.setDataHelper(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper(),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        mResults.put(message.what, message.obj);
                        return true;
                    }
                }));
        DataHelper helper = Utils.getDataHelper();
        signIn(helper, server, "+886912000002");
        GsonUser self = signIn(helper, server, "+886912000001");
        helper.writeData("USER_OBJECT_ID", self.getId());
        helper.writeData("USER_TOKEN", self.getToken());
        ArrayList<String> friend = new ArrayList<>(Arrays.asList("+886912000002"));

        helper.backendAddNewChat(null, friend, 0);
        assertNotNull(((GsonChatRoom) await(268435526)).getRoomId());

        helper.backendAddNewMeet("+886912000002");
        GsonMeet meet = (GsonMeet) await(268435465);
        assertNotNull(meet.getId());
        assertEquals(self.getId(), meet.getHost().getId());

        helper.backendCreateEvent(null, "Dinner", friend, System.currentTimeMillis() + 3600000L);
        String eventId = (String) await(268435509);

        helper.backendAddEventComment(eventId, "see you");
        ArrayList<GsonComment> comments = new Gson().fromJson((String) await(268435544),
                new TypeToken<ArrayList<GsonComment>>() {}.getType());
        GsonComment comment = comments.get(comments.size() - 1);
        assertTrue(comment.isCurrent());
        assertEquals(eventId, comment.getEventId());
        assertEquals(self.getId(), comment.getUserId());
        assertEquals("see you", comment.getContent());
    }

    private GsonUser signIn(DataHelper helper, BackendServer server, String phone) throws Exception {
        helper.backendRegisterUser(phone);
        GsonUser user = (GsonUser) await(268435456);
        helper.backendVerifyUser(user.getId(), server.pinOf(user.getId()));
        return (GsonUser) await(268435458);
    }

    /**
     * Replies come on OkHttp's thread and reach the handler through the main looper.
     */
    private Object await(int what) throws InterruptedException {
        for (int i = 0; i < 1000 && !mResults.containsKey(what); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no message " + what + " in " + mResults, mResults.get(what));
        return mResults.remove(what);
    }
}
