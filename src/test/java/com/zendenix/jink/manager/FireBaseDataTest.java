package com.zendenix.jink.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendenix.jink.JinkTestSupport;
import com.zendenix.jink.model.MessageStatus;
import com.zendenix.jink.model.MessageType;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message written through Firebase reaches the room's message listener as the handler
 * message the activity stores (J19/J20), and the server's confirmation marks it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FireBaseDataTest {

    @Test
    public void sentMessageArrivesThroughRoomListener() throws Exception {
        JinkTestSupport.server();
        final List<Object> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 536870930) {
                    received.add(message.obj);
                }
                return true;
            }
        });
        Utils.setDataHelper(RuntimeEnvironment.getApplication(), handler);
        DataHelper helper = Utils.getDataHelper();
        helper.writeData("USER_OBJECT_ID", "u1");

        helper.firebaseAddChatroomMessageListener("room1", 0L);
        MessageTable sent = new MessageTable();
        sent.setContent("hello");
        sent.setSender("u1");
        sent.setReceiver("room1");
        sent.setType(MessageType.MESSAGE);
        sent.setLocalTimeStamp(1000L);
        sent.setStatus(MessageStatus.IN_PROGRESS);
        helper.firebaseSendNewMessage(sent);

        // The client hands its events to the main looper from its own thread.
        long deadline = System.currentTimeMillis() + 5000;
        while ((received.isEmpty() || helper.getSingleMessageById(sent.getId()).getStatus() != MessageStatus.SUCCESS)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // As written here, and once more if the server's time differs from the local estimate.
        Object[] payload = (Object[]) received.get(received.size() - 1);
        MessageTable message = (MessageTable) payload[0];
        assertNotNull(sent.getId());
        assertEquals(sent.getId(), message.getId());
        assertEquals("hello", message.getContent());
        assertEquals("u1", message.getSender());
        assertEquals("room1", message.getReceiver());
        assertEquals(MessageType.MESSAGE, message.getType());
        assertEquals(1000L, message.getLocalTimeStamp());
        assertTrue(message.getServerTimeStamp() > 0);
        assertEquals(MessageStatus.SUCCESS, helper.getSingleMessageById(sent.getId()).getStatus());
        // The sender's location at sending time, "lat,lng,accuracy".
        assertEquals(3, ((String) payload[1]).split(",").length);
    }
}
