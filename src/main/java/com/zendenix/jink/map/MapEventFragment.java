/*
 * Builds the whole map screen once and reuses that view for the fragment's life. A MapEventHandler
 * drives the map and calls back through MapEventViewInterface. A RecentDrawerPresenter owns the
 * horizontal recent list, and the drawer callbacks here are forwarded to it. onCreate has a fixed
 * order: register the handler with MainActivity, wrap the MapView in a TouchableWrapper, build the
 * presenter, wire the buttons, set up the map and cluster manager, then load the drawer. Lifecycle
 * calls are passed on to the MapView, and onDestroy stops the handler's two timers first.
 */
package com.zendenix.jink.map;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.components.dialog.DefaultDialogFragment;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.map.component.MapEventViewInterface;
import com.zendenix.jink.map.component.MapUser;
import com.zendenix.jink.map.component.MapUserRenderer;
import com.zendenix.jink.map.component.OnMapTouchListener;
import com.zendenix.jink.map.component.TouchableWrapper;
import com.zendenix.jink.map.recent.RecentDrawerPresenter;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.utils.LocationUtils;

import java.util.ArrayList;

/**
 * The root screen (tag FRAGMENT_MAP): the map with the users' markers, the recent drawer and the
 * buttons to start a meet or a chat, create an event, open the settings and centre on the user.
 * Map logic lives in MapEventHandler, drawer logic in RecentDrawerPresenter; this class shows
 * what they ask for.
 */
public class MapEventFragment extends AbstractJinkFragment implements MapEventViewInterface,
        OnMapTouchListener {

    /**
     * Zoom used when centring on the user, as the renderer does for the user's own icon.
     */
    private static final int MAP_USER_ZOOM = 15;

    /**
     * Created first in onCreate, because setUpMap and the centre button call into it.
     */
    private MapEventHandler mMapEventHandler = null;
    /**
     * The drawer callbacks below use it without a null check. They must therefore not arrive
     * before onCreate has built it, unlike onDetach, which checks.
     */
    private RecentDrawerPresenter mRecentDrawerPresenter = null;

    private MapView mMapView = null;
    /**
     * Stays null if getMap() returned null. mMapUserRenderer then stays null as well, and the null
     * checks in onResume, displayCurrentUser and displayAllMarkers cover this case.
     */
    private GoogleMap mGoogleMap = null;
    private MapUserRenderer mMapUserRenderer = null;

    private View mRootView = null;
    private View mRecentDrawerLayout = null;
    private View mRecentDrawerInstructionView = null;

    public static MapEventFragment newInstance() {
        return new MapEventFragment();
    }

    /**
     * The whole screen is built here rather than in onCreateView: MainActivity starts the data
     * loading right after map() returns, while the activity may still be in its own onCreate, and
     * the handler then calls the map and this view before any fragment view would exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The casts assume the host is MainActivity; any other activity throws ClassCastException
        // here.
        mMapEventHandler = new MapEventHandler((MainActivity) getActivity(), this);
        ((MainActivity) getActivity()).setMapEventInterface(mMapEventHandler);

        // Inflated without a parent because onCreate has no container, so the root's layout_
        // attributes are not applied at inflation.
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map_event, null);

        mMapView = new MapView(getActivity());
        // MapView needs its lifecycle forwarded by hand. This call must come first, before the
        // onResume, onPause and onDestroy calls below.
        mMapView.onCreate(savedInstanceState);
        TouchableWrapper touchableWrapper = new TouchableWrapper(getActivity());
        touchableWrapper.addView(mMapView);
        // The wrapper reports touches on the map to onMapTouchDown and onMapTouchUp of this
        // fragment.
        touchableWrapper.setOnMapTouchListener(this);
        ((ViewGroup) mRootView.findViewById(R.id.map_container_layout)).addView(touchableWrapper);

        mRecentDrawerLayout = mRootView.findViewById(R.id.map_recent_drawer_layout);
        mRecentDrawerInstructionView = mRootView.findViewById(R.id.map_recent_drawer_instruction_textview);
        RecyclerView recentDrawerRecyclerView =
                (RecyclerView) mRootView.findViewById(R.id.map_recent_drawer_recyclerview);
        // Horizontal and not reversed, so items scroll side to side in adapter order.
        recentDrawerRecyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mRecentDrawerPresenter = new RecentDrawerPresenter((MainActivity) getActivity(),
                recentDrawerRecyclerView, mRootView.findViewById(R.id.map_hey_textview), this);

        setupButtons(mRootView);
        setUpMap((RelativeLayout) mRootView.findViewById(R.id.map_overlay_layout));
        // Runs last so that the views and the presenter it drives all exist.
        mRecentDrawerPresenter.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in onCreate instead of inflating a new one.
        return mRootView;
    }

    private void setupButtons(View view) {
        view.findViewById(R.id.map_meet_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The meet button passes 0 and the chat button passes 1; openContact decides what
                // each value means.
                Navigator.openFragment().openContact(0);
            }
        });
        view.findViewById(R.id.map_chat_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Navigator.openFragment().openContact(1);
            }
        });
        view.findViewById(R.id.map_event_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Navigator.openFragment().createEvent();
            }
        });
        view.findViewById(R.id.map_setting_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Navigator.openFragment().setting();
            }
        });
        view.findViewById(R.id.map_center_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mMapEventHandler.displayUserLocation(true);
            }
        });
    }

    /**
     * Gets the map at once, as SearchPlaceFragment does, because the data loading started by
     * MainActivity calls the handler's cluster manager and renderer without waiting.
     */
    private void setUpMap(RelativeLayout mapOverlayLayout) {
        mGoogleMap = mMapView.getMap();
        // getMap() is the synchronous map API and can return null, for example without Google Play
        // services. The camera and cluster setup are then skipped entirely.
        if (mGoogleMap == null) {
            return;
        }
        // Back to where the handler's storeMapViewLocation left the camera.
        String lastViewLocation = getDataHelper().readString("KEY_LAST_USER_VIEW_LOCATION", null);
        // With no stored location, the camera keeps the map's default position. A stored location
        // with no stored zoom opens at MAP_USER_ZOOM, 15.
        if (lastViewLocation != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    LocationUtils.convertStringToLatLng(lastViewLocation),
                    getDataHelper().readInt("KEY_LAST_USER_VIEW_ZOOM", MAP_USER_ZOOM)));
        }
        // The cluster manager groups MapUser items into shared markers, and the renderer draws
        // them, using the overlay layout.
        ClusterManager<MapUser> clusterManager = new ClusterManager<MapUser>(getActivity(), mGoogleMap);
        mMapUserRenderer = new MapUserRenderer(getActivity(), mGoogleMap, clusterManager, mapOverlayLayout);
        // Registers the renderer and the map listeners and places the user's own marker.
        mMapEventHandler.setupClusterManager(mGoogleMap, clusterManager, mMapUserRenderer);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // The refresh only runs when setUpMap obtained a map.
        if (mGoogleMap != null) {
            mMapEventHandler.refreshMapData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        // Both handler timers are stopped before the MapView goes away, and super.onDestroy runs
        // last.
        mMapEventHandler.stopTimer();
        mMapEventHandler.stopMapClearTimer();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check covers a fragment that detaches before onCreate has built the presenter.
        if (mRecentDrawerPresenter != null) {
            mRecentDrawerPresenter.onMapDetach();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // This screen consumes no messages, so false is always returned.
        return false;
    }

    /**
     * The map has no overlay of its own to close, so back is left to the activity.
     */
    public boolean handleBackPress() {
        return false;
    }

    public void hideRecentDrawer() {
        // GONE rather than INVISIBLE, so the hidden drawer takes no layout space.
        mRecentDrawerLayout.setVisibility(View.GONE);
    }

    public void showRecentDrawer() {
        mRecentDrawerLayout.setVisibility(View.VISIBLE);
    }

    public String getRecentUserList() {
        return mRecentDrawerPresenter.getRecentUserList();
    }

    @Override
    public void onMapTouchDown() {
    }

    @Override
    public void onMapTouchUp() {
    }

    @Override
    public void displayCurrentUser(LatLng latLng, boolean animation) {
        // Does nothing when the map is unavailable or the position is unknown.
        if (mGoogleMap == null || latLng == null) {
            return;
        }
        // The zoom is always reset to 15 whatever the current zoom; at zoom 10, centring moves to
        // the user and zooms in to 15.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, MAP_USER_ZOOM);
        if (animation) {
            mGoogleMap.animateCamera(cameraUpdate);
        } else {
            mGoogleMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void displayAllMarkers(ArrayList<LatLng> allLatLngs) {
        // allLatLngs must not be null. An empty list is skipped, as is any call made while the
        // renderer does not exist.
        if (mMapUserRenderer != null && !allLatLngs.isEmpty()) {
            mMapUserRenderer.centeringBetweenMarker(allLatLngs);
        }
    }

    @Override
    public void receieveNewInteraction(String chatRoomId) {
        // The presenter creates the chat room's item or moves the existing one; onMessageReceive
        // takes the same path.
        mRecentDrawerPresenter.createOrMoveChatRoomItem(chatRoomId);
    }

    @Override
    public void addEventToRecent(EventTable eventTable) {
        // Events and chat rooms enter the drawer through the two addNewItem overloads.
        mRecentDrawerPresenter.addNewItem(eventTable);
    }

    @Override
    public void removeChatroomFromRecent(String chatRoomId) {
        mRecentDrawerPresenter.removeChatRoom(chatRoomId);
    }

    @Override
    public void removeEventFromRecent(String eventId) {
        mRecentDrawerPresenter.removeEvent(eventId);
    }

    @Override
    public void addChatroomToRecent(ChatRoomTable chatRoom) {
        mRecentDrawerPresenter.addNewItem(chatRoom);
    }

    @Override
    public void reloadRecentData() {
        mRecentDrawerPresenter.reloadData();
    }

    @Override
    public void displayMeetAlertDialog() {
        DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(
                DefaultDialogFragment.THEME_ALERT_WITHOUT_ICON);
        dialog.setText(R.string.map_meet_alert_title);
        dialog.show(getFragmentManager(), "DIALOG_MAP_MEET_ALERT");
    }

    @Override
    public void displayDeleteChatRoomDialog(final String chatRoomId) {
        final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(
                DefaultDialogFragment.THEME_CONFIRM_WITHOUT_ICON);
        dialog.setText(R.string.map_delete_chat_title);
        // The deletion runs only from the positive button. The dialog is final so that the
        // listener can dismiss it after deleting.
        dialog.setOnPositiveClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mRecentDrawerPresenter.deleteChatRoomFromRecent(chatRoomId);
                dialog.dismiss();
            }
        });
        // The tag names this dialog in the fragment manager.
        dialog.show(getFragmentManager(), "DIALOG_MAP_DELETE_CHAT");
    }

    @Override
    public void displayDeleteEventDialog(final String eventId) {
        final DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(
                DefaultDialogFragment.THEME_CONFIRM_WITHOUT_ICON);
        dialog.setText(R.string.map_delete_event_title);
        dialog.setOnPositiveClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same flow as the chat room dialog, keyed by event id.
                mRecentDrawerPresenter.deleteEventFromRecent(eventId);
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), "DIALOG_MAP_DELETE_EVENT");
    }

    @Override
    public void onEventNewComment(String eventId) {
        // Lets the presenter update the event's drawer item for the new comment.
        mRecentDrawerPresenter.receiveNewComment(eventId);
    }

    /**
     * isPause is false when another panel opens at once; that panel's open call lowers the
     * drawer again.
     */
    @Override
    public void onChatClose(boolean redrawRecentDrawer) {
        if (redrawRecentDrawer) {
            mRecentDrawerPresenter.setInLoweredMode(false, null);
        }
    }

    @Override
    public void onEventDetailClose(boolean redrawRecentDrawer) {
        if (redrawRecentDrawer) {
            // Same rule as onChatClose: the drawer is raised only when the flag is true.
            mRecentDrawerPresenter.setInLoweredMode(false, null);
        }
    }

    /**
     * Lowers the drawer around the opened item; the refresh covers a switch between two items
     * while already lowered.
     */
    @Override
    public void onEventDetailOpen(String eventId) {
        mRecentDrawerPresenter.setInLoweredMode(true, eventId);
        mRecentDrawerPresenter.refreshView();
    }

    @Override
    public void onChatOpen(String chatRoomId) {
        // Same two steps as onEventDetailOpen, keyed by chat room id.
        mRecentDrawerPresenter.setInLoweredMode(true, chatRoomId);
        mRecentDrawerPresenter.refreshView();
    }

    @Override
    public void refreshRecentDrawer() {
        mRecentDrawerPresenter.refreshView();
    }

    @Override
    public void onMessageReceive(MessageTable messageTable) {
        // The receiver of a message is its chat room.
        mRecentDrawerPresenter.createOrMoveChatRoomItem(messageTable.getReceiver());
    }

    @Override
    public void dismissRecentDrawerInstruction() {
        // Hidden with GONE; displayRecentDrawerInstruction makes it visible again.
        mRecentDrawerInstructionView.setVisibility(View.GONE);
    }

    @Override
    public void displayRecentDrawerInstruction() {
        mRecentDrawerInstructionView.setVisibility(View.VISIBLE);
    }
}
