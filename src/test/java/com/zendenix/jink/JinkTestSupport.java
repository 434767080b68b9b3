package com.zendenix.jink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import com.zendenix.jink.components.threading.JinkThreadManager;
import com.zendenix.jink.map.contact.AllContactAdapter;
import com.zendenix.jink.map.recent.RecentDrawerDataManager;
import com.zendenix.jink.model.ContactGroup;
import com.zendenix.jink.model.ContactInfo;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.onboarding.OnboardingPhoneFragment;
import com.zendenix.jink.stub.server.BackendServer;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.net.BindException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared by the job tests: the backend stand-in on the port that the build's settings
 * (jink.backend.host) name, waiting on the main looper, and a new user brought through the app's
 * own tutorial, sign-up and PIN screens to the map.
 */
public final class JinkTestSupport {
    private static final AtomicInteger sPhoneCounter = new AtomicInteger((int) (System.nanoTime() % 1000000));
    private static BackendServer sServer;

    private JinkTestSupport() {
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The stand-in server, started once per class loader. Another Robolectric sandbox may already
     * serve the port; then this one talks to that server and has no handle on it.
     */
    public static BackendServer server() {
        if (sServer == null) {
            try {
                sServer = BackendServer.start(URI.create(System.getProperty("jink.backend.host")).getPort());
            } catch (BindException e) {
                return null;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /**
     * A plain call to the stand-in server, as another device or the backend's own reader would
     * make it; returns the body (throws on 4xx/5xx).
     */
    public static String call(String method, String pathAndQuery) throws IOException {
        server();
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("jink.backend.host") + pathAndQuery)
                .openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /**
     * Starts each test as a new app process would: the app's process-wide worker pool and recent
     * drawer list are dropped (an earlier user's recent items would reach this user's pickers).
     * Map renders of an earlier test wait for that test's main looper forever; left in place (in
     * the pool or its static queue) they fill the workers, and the next MainActivity's
     * setThreadManager() trips over them.
     */
    public static void newProcess() {
        try {
            Field pool = JinkThreadManager.class.getDeclaredField("sInstance");
            pool.setAccessible(true);
            pool.set(null, null);
            Field queue = JinkThreadManager.class.getDeclaredField("mRunnableWorkQueue");
            queue.setAccessible(true);
            ((java.util.Collection<?>) queue.get(null)).clear();   // shared by every pool
            Field current = ThreadUtils.class.getDeclaredField("mJinkThreadManager");
            current.setAccessible(true);
            current.set(null, null);
            Field recent = RecentDrawerDataManager.class.getDeclaredField("sInstance");
            recent.setAccessible(true);
            recent.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; replies from OkHttp's threads and Firebase
     * reach it through the looper. Fails after about ten seconds.
     */
    public static void await(Condition condition, String what) throws Exception {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.holds());
    }

    /**
     * Waits until a Firebase node holds the expected value (numbers as longs), or any value when
     * expected is null; returns the value.
     */
    public static Object awaitFirebase(String path, Object expected) throws Exception {
        AtomicReference<Object> value = new AtomicReference<>();
        Firebase node = new Firebase(System.getProperty("jink.firebase.url")).child(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        };
        node.addValueEventListener(listener);
        try {
            await(() -> value.get() != null && (expected == null || expected.equals(
                    value.get() instanceof Number ? (Object) ((Number) value.get()).longValue() : value.get())),
                    "Firebase " + path + " " + expected);
        } finally {
            node.removeEventListener(listener);
        }
        return value.get();
    }

    /**
     * Another person's phone, signed up on the server (and verified when asked): the server's
     * user (id, and token once verified).
     */
    public static JSONObject signUpOther(String national, boolean verify) throws Exception {
        JSONObject user = new JSONObject(call("POST", "/users/signup?phone="
                + URLEncoder.encode("+886" + national, "UTF-8"))).getJSONObject("data");
        String id = user.getString("id");
        return !verify ? user : new JSONObject(call("POST", "/users/verify?id=" + id
                + "&verifyCode=" + server().pinOf(id))).getJSONObject("data");
    }

    /**
     * The other user opens a 1-to-1 chat with this user (POST /chats; the backend writes the room's
     * nodes); their device has written their name. Returns the room id.
     */
    public static String chatFrom(String other, String token) throws Exception {
        new Firebase(System.getProperty("jink.firebase.url")).child("users").child(other).child("name").setValue("Ann");
        return new JSONObject(call("POST", "/chats?user_id=" + other + "&token=" + token + "&type=0&participators%5B%5D="
                + URLEncoder.encode(Utils.getDataHelper().getCurrentUserPhone(), "UTF-8")))
                .getJSONObject("data").getString("room_id");
    }

    /**
     * A contact in the phone's address book, as the app read it.
     */
    public static void addDeviceContact(String name, String phone) throws Exception {
        await(() -> Utils.getDataHelper().getAllContacts() != null, "address book read");
        ContactInfo info = new ContactInfo();
        info.name = name;
        info.phoneNumbers = new ArrayList<>(Arrays.asList(phone));
        ContactGroup group = new ContactGroup();
        group.title = name.substring(0, 1);
        group.contactInfoList.add(info);
        Utils.getDataHelper().getAllContacts().add(group);
    }

    /**
     * Taps the contact with this phone in a contact picker's list.
     */
    public static void pick(ExpandableListView list, String phone) {
        AllContactAdapter adapter = (AllContactAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (phone.equals(adapter.getChild(g, c).getPhone())) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no contact " + phone);
    }

    /**
     * The messages of a chat's list, in order, and their contents.
     */
    public static List<MessageTable> messages(ExpandableListView list) {
        List<MessageTable> out = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                out.add((MessageTable) adapter.getChild(g, c));
            }
        }
        return out;
    }

    public static List<String> contents(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        for (MessageTable message : messages(list)) {
            out.add(message.getContent());
        }
        return out;
    }

    /**
     * A phone number that no other test has signed up, as the phone screen takes it (Taiwan, +886).
     */
    public static String newNationalNumber() {
        return String.format("91%07d", sPhoneCounter.incrementAndGet() % 10000000);
    }

    /**
     * Launches MainActivity as a new user, runs through the tutorial, signs up a new phone number
     * and enters the PIN the server issued, then waits until the map is open and the session
     * start has run.
     */
    public static MainActivity launchSignedIn() throws Exception {
        newProcess();
        return signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), newNationalNumber());
    }

    public static MainActivity signIn(final MainActivity activity, String nationalNumber) throws Exception {
        signUp(activity, nationalNumber);
        return enterPin(activity);
    }

    /**
     * The first half of signIn: through the tutorial (if shown) and the phone screen to the PIN
     * screen; the user then exists on the server (USER_OBJECT_ID).
     */
    public static void signUp(final MainActivity activity, String nationalNumber) throws Exception {
        server();
        final FragmentManager fm = activity.getSupportFragmentManager();
        idle();
        if (fm.findFragmentByTag("FRAGMENT_TUTORIAL") != null) {
            activity.tutorialDone();
            idle();
        }
        await(() -> fm.findFragmentByTag("FRAGMENT_PHONE") != null, "phone screen");
        // As the country picker hands it on, so the app also stores the country code (+886).
        ((OnboardingPhoneFragment) fm.findFragmentByTag("FRAGMENT_PHONE")).setCountryCode("886,TW");
        ((TextView) activity.findViewById(R.id.phone_number_edittext)).setText(nationalNumber);
        activity.findViewById(R.id.phone_number_next_button).performClick();
        await(() -> fm.findFragmentByTag("FRAGMENT_PIN") != null, "PIN screen");
    }

    /**
     * The second half of signIn: enters the PIN the server issued and waits for the map.
     */
    public static MainActivity enterPin(final MainActivity activity) throws Exception {
        BackendServer server = server();
        final FragmentManager fm = activity.getSupportFragmentManager();
        ((TextView) activity.findViewById(R.id.pin_textview))
                .setText(server.pinOf(Utils.getDataHelper().getCurrentUserId()));
        activity.findViewById(R.id.pin_next_button).performClick();
        await(() -> fm.findFragmentByTag("FRAGMENT_MAP") != null, "map");
        await(() -> Utils.getDataHelper().getToken().length() > 0, "token stored");
        return activity;
    }
}
