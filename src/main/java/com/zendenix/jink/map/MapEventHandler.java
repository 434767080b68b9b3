/*
 * Keeps a Google Maps cluster view of the current user, chat partners and meet partners in step
 * with the local database, and passes map, marker and chat events on to the activity and the view
 * interface. A data change calls syncManagerData, which hands startSyncManager to
 * ThreadUtils.addRunnable; that job rebuilds the whole MapUser list, gives it to the
 * ClusterManager and messages JinkMapHandler, which runs the clustering. The renderer's completion
 * callback clears the busy flag and runs one more sync if requests arrived meanwhile. A repeating
 * 10-second timer re-grades how stale each position is, and a separate two-minute timer forces a
 * full marker redraw after the next render. The flags isClustering, hasDataChange and
 * isChatUserSync gate these steps, and no sync request is accepted until the first render has
 * completed.
 */
package com.zendenix.jink.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.MarkerWithPosition;
import com.zendenix.jink.MainActivity;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.map.component.MapEventCache;
import com.zendenix.jink.map.component.MapEventHandlerInterface;
import com.zendenix.jink.map.component.MapEventViewInterface;
import com.zendenix.jink.map.component.MapUser;
import com.zendenix.jink.map.component.MapUserMarkerCache;
import com.zendenix.jink.map.component.MapUserRenderer;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.BitmapUtils;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.StringUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MapEventHandler implements MapEventHandlerInterface {

	// Map
	private WeakReference<MainActivity> mActivity = null;
	/**
	 * Assigned near the end of setupClusterManager, so isAnyUserDisplayOnMap, storeMapViewLocation
	 * and the camera listener depend on that setup having run.
	 */
	private GoogleMap mMap;
	/**
	 * Camera position saved at the last zoom change; the camera listener compares only its zoom,
	 * so panning alone never triggers a resync.
	 */
	private CameraPosition mPreviousCameraPosition;
	private MapEventViewInterface mViewInterface = null;
	private ClusterManager mClusterManager = null;
	private MapUserRenderer mMapUserRenderer = null;
	/**
	 * True while the periodic inactivity check is scheduled; startSyncManager reads it so that a
	 * running timer is not restarted on every sync.
	 */
	private boolean isTimerStarted = false;
	/**
	 * Obtained through getInstance, so anything else using the same singleton sees the same users;
	 * clearCacheData empties it.
	 */
	private MapUserMarkerCache mMapUserMarkerCache;
	private MapEventCache mMapEventCache;

	/**
	 * Set by the clear-map runnable once MAP_CLEAR_TIMER has elapsed; the next render completion
	 * then redraws every marker and restarts the countdown.
	 */
	private boolean isClearTimerPass = false;

	// Other class references
	private Handler mHandler = null; // handler for app

	/**
	 * MapUser for the device owner, built by createCurrentUserData and left null while no current
	 * user table exists; methods that need it call createCurrentUserData first when it is null.
	 */
	private MapUser mCurrentUser = null;

	// Time Interval
	private static final long TIMER_DELAY = 10000;
	/**
	 * The three stages are milliseconds since a meet user's last position: getUserActive grades
	 * more than 2, 4 and 6 minutes as 1, 2 and 3.
	 */
	private static final long INACTIVE_STAGE_1 = 120000;
	private static final long INACTIVE_STAGE_2 = 240000;
	private static final long INACTIVE_STAGE_3 = 360000;
	/**
	 * Two minutes in milliseconds before isClearTimerPass is set.
	 */
	private static final long MAP_CLEAR_TIMER = 120000;
	/**
	 * Age of a chat user's position after which isChatUserInactive returns 1 (15 minutes); the
	 * second constant, 115 minutes, gives 2, and checkAndRemoveChatMarker removes chat users whose
	 * position is more than two hours old.
	 */
	public static final long MAP_CHAT_USER_INACTIVE_TRANSPARENT_TIME = 900000;
	public static final long MAP_CHAT_USER_INACTIVE_TRANSPARENT_TIME_2 = 6900000;
	/**
	 * Message code handled only by JinkMapHandler; it has to differ from the three Const codes
	 * used as the other case labels, because Java rejects duplicate case labels.
	 */
	private static final int MAP_CLUSTER_DATA_READY = 0x08888888;
	public static final int MAP_CAMERA_ANIMATE_DELAY = 2000;
	public static final int MAP_CAMERA_CLUSTER_DELAY = 300;

	/**
	 * Self-reposting runnable; null whenever the timer is stopped, and startTimer only schedules a
	 * new one while it is null.
	 */
	private Runnable mActiveCheckRunnable = null; // Periodic inactive check
	private Runnable mClearMapRunnable = null;
	/**
	 * Non-null from the moment a sync job is queued until JinkMapHandler handles
	 * MAP_CLUSTER_DATA_READY, so at most one job is queued at a time.
	 */
	private SyncManagerRunnable mSyncManagerRunnable = null;

	/**
	 * Written by setActivityVisible and read only when a sync job is already pending.
	 */
	private boolean isActivityVisible = true;
	/**
	 * Records sync requests that arrive while clustering is in progress or before the first
	 * render; the render completion callback replays them with one syncManagerData call.
	 */
	private boolean hasDataChange = false;
	private boolean mDisplayAll = false;

	/**
	 * Starts true so the first refreshMapData triggers a sync; syncManagerData sets it when a
	 * request is dropped while the activity is hidden, and startSyncManager clears it.
	 */
	private boolean isClusteringDuringBackground = true;

	/**
	 * True from the moment syncManagerData accepts a request until the renderer reports
	 * completion.
	 */
	private boolean isClustering = false;

	/**
	 * False until the first render completes: meanwhile syncManagerData only sets hasDataChange,
	 * and updateCurrentUserLocation calls initiateChatUsers, which runs startSyncManager directly
	 * and so starts the first clustering pass.
	 */
	private boolean isChatUserSync = false;

	/**
	 * The activity is held weakly, so each mActivity.get() can return null; notifyMeetChange and
	 * checkAllUserState catch the resulting NullPointerException.
	 */
	public MapEventHandler(MainActivity activity, MapEventViewInterface viewInterface) {
		mActivity = new WeakReference<MainActivity>(activity);
		mViewInterface = viewInterface;
		mMapUserMarkerCache = MapUserMarkerCache.getInstance();
		mMapEventCache = MapEventCache.getInstance();
		// A Handler built with no arguments uses the looper of the constructing thread, so timer
		// runnables and the cluster-ready step run there.
		mHandler = new JinkMapHandler();

	}

	/**
	 * Must run before any sync: it stores the cluster manager, renderer and map that other methods
	 * use, registers the click, empty-cluster, render and camera listeners, and ends by building
	 * the current user, which starts the first clustering pass.
	 */
	@Override
	public void setupClusterManager(GoogleMap map, ClusterManager cluster, MapUserRenderer renderer) {
		this.mClusterManager = cluster;
		this.mMapUserRenderer = renderer;
		this.mClusterManager.setRenderer(mMapUserRenderer);

		map.setOnCameraChangeListener(cluster);

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				return checkMarkerClick(marker);
			}

			// Chooses by the cached cluster behind the marker: several users zoom the camera to
			// fit them all; one user opens settings for the owner or a chat for anyone else; no
			// user means an event marker. Returning true consumes the click, and false leaves the
			// default Maps click handling.
			private boolean checkMarkerClick(Marker marker) {
				boolean consumed = false;
				StaticCluster<MapUser> cluster = mMapUserMarkerCache.getUsersInMarker(marker);
				if (cluster.getSize() > 1) {

					ArrayList<LatLng> centralLocation = new ArrayList<LatLng>();

					for (MapUser user : cluster.getItems()) {
						centralLocation.add(user.getPosition());

					}

					mMapUserRenderer.centeringBetweenMarker(centralLocation);

					consumed = true;
				} else if (cluster.getSize() == 1) {

					MapUser item = cluster.getItemAt(0);

					if (item.isUser()) {
						Navigator.openFragment().setting();
					} else {
						DataHelper dataHelper = Utils.getDataHelper();
						UserTable userTable = dataHelper.getUserById(item.getObjectId());
						// A user with no chat room id gets one built from both user ids, is marked
						// as not contact-only and saved, and a local ChatRoomTable is created with
						// notifications on, both timestamps set to now and its created flag left
						// false.
						if (userTable.getChatRoomId() == null) {
							userTable.setContactOnly(false);
							userTable.setChatRoomId(StringUtils.createChatroomId(dataHelper.getCurrentUserId(),
									userTable.getObjectId()));
							dataHelper.createOrUpdateUser(userTable);

							// create chatroom
							long currentDate = new Date().getTime();
							ChatRoomTable chatroom = new ChatRoomTable();
							chatroom.setId(userTable.getChatRoomId());
							chatroom.setNotificationEnabled(true);
							chatroom.setLastLoadTimestamp(currentDate);
							chatroom.setLastMessageTimestamp(currentDate);
							chatroom.setType(0);
							chatroom.setOtherUserId(userTable.getObjectId());
							chatroom.setActiveUsers(userTable.getObjectId());
							chatroom.setIsChatRoomCreated(false);
							chatroom.setIsShownOnRecent(true);
							dataHelper.createOrUpdateChatroom(chatroom);
						}
						// The room is read back from the store; if it is hidden from the recent
						// list it is shown, saved and added to the drawer before the chat opens.
						ChatRoomTable chatroom = Utils.getDataHelper().getChatroomById(userTable.getChatRoomId());
						if (chatroom != null && !chatroom.isShownOnRecent()) {
							chatroom.setIsShownOnRecent(true);
							Utils.getDataHelper().createOrUpdateChatroom(chatroom);
							addChatroomToRecent(chatroom);
						}
						Navigator.openFragment().chatHistory(userTable.getChatRoomId(), true);
					}
					consumed = true;
				} else {
					DataHelper dataHelper = Utils.getDataHelper();
					// The cached EventTable is only used for its id; the record is read again so
					// isShownOnRecent reflects the stored state.
					EventTable eventTable = mMapEventCache.getEventByMarker(marker);
					if (eventTable != null) {
						eventTable = dataHelper.getEventById(eventTable.getObjectId());
						if (!eventTable.isShownOnRecent()) {
							mActivity.get().addEventToRecentDrawer(eventTable);
						}
						mActivity.get().openEventDetailFragmet(eventTable.getObjectId(), true);
						consumed = true;
					}
				}
				return consumed;
			}
		});

		mClusterManager.setOnNoItemListener(new ClusterManager.OnNoItemListener() {

			@Override
			public void onNoItemToCluster() {
				// Runs after 1000 ms: with a current user it requests a sync, otherwise it
				// rebuilds the current user, which pushes a location and so syncs as well.
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {

					@Override
					public void run() {

						if (mCurrentUser != null) {
							syncManagerData();
						} else {
							setupCurrentUser();
						}

					}
				};

				handler.postDelayed(runnable, 1000);
			}
		});

		mMapUserRenderer.setOnClusterRenderCompleteListener(new MapUserRenderer.OnClusterRenderCompleteListener() {

			@Override
			public void onClusterRenderComplete() {
				// zoom map to user location
				printLog("cluster complete");
				// Clearing the busy flag first lets the syncManagerData call below be accepted.
				isClustering = false;
				// Only on the first completion: the camera recentres on the owner when no view
				// location is stored or when no user is on screen.
				if (!isChatUserSync) {
					checkAndChangeMapDisplay();
				}
				// From here on syncManagerData accepts requests instead of only recording them.
				isChatUserSync = true;
				mActivity.get().onMapClusterCompelete();
				// The clear timer has elapsed, so every marker is redrawn and clearAndRedrawMap
				// starts a fresh two-minute countdown.
				if (isClearTimerPass) {
					clearAndRedrawMap();
				}

				// Replays the requests deferred during this pass as a single sync.
				if (hasDataChange) {
					hasDataChange = false;
					syncManagerData();
				}

				// Check if we need to animate any out of map markers
				mMapUserRenderer.checkForOutOfMapChanges();

			}
		});

		mMapUserRenderer.setmOnClusterRenderFailListener(new MapUserRenderer.OnClusterRenderFailListener() {

			@Override
			public void onClusterRenderFail() {
				// A failed render asks for another sync instead of leaving the map unchanged.
				syncManagerData();
			}
		});

		mMap = map;
		// Resyncs only when the zoom differs from the stored position, for example 12 to 13; a pan
		// at the same zoom only refreshes the out-of-map indicators.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {

				// get current position
				CameraPosition currentCameraPosition = mMap.getCameraPosition();

				// We'll only refresh the markers if we really zoomed in or out.
				if (mPreviousCameraPosition == null || mPreviousCameraPosition.zoom != currentCameraPosition.zoom) {
					mPreviousCameraPosition = mMap.getCameraPosition();
					syncManagerData();
				} else {
					mMapUserRenderer.checkForOutOfMapChanges();
				}
			}
		});
		setupCurrentUser();
	}

	/**
	 * Reads only the stored location key and never the stored zoom.
	 */
	private void checkAndChangeMapDisplay() {

		String lastViewLocation = Utils.getDataHelper().readString("KEY_LAST_USER_VIEW_LOCATION", null);

		if (lastViewLocation == null || !isAnyUserDisplayOnMap()) {
			displayUserLocation(true);
		}
	}

	/**
	 * Compares projected marker points with the full display size, not the map view size, using
	 * strict bounds: on a 1080-pixel-wide screen a marker at x 1080 or x 0 does not count as
	 * visible.
	 */
	public boolean isAnyUserDisplayOnMap() {

		WindowManager wm = (WindowManager) mActivity.get().getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		Point screenPoint = new Point();
		display.getSize(screenPoint);

		for (MapUser user : mMapUserMarkerCache.getAllUsers()) {

			Point markerPoint = mMap.getProjection().toScreenLocation(user.getPosition());

			if (markerPoint.x > 0 && markerPoint.x < screenPoint.x && markerPoint.y > 0
					&& markerPoint.y < screenPoint.y) {
				return true;
			}
		}

		return false;
	}

	private ArrayList<LatLng> getAllUserLocation() {
		List<MapUser> mapUsers = mMapUserMarkerCache.getAllUsersWithMarker();
		ArrayList<LatLng> resultLists = new ArrayList<LatLng>();

		for (MapUser user : mapUsers) {
			resultLists.add(user.getPosition());

		}
		return resultLists;
	}

	/**
	 * When no current user table exists, mCurrentUser is left as it was. An avatar that throws
	 * NullPointerException while decoding leaves the icon null, and hasMet becomes true as soon as
	 * the stored met count is above zero.
	 */
	private void createCurrentUserData() {
		DataHelper dataHelper = Utils.getDataHelper();
		UserTable userTable = dataHelper.getCurrentUserTable();

		if (userTable != null) {
			Bitmap icon = null;
			if (userTable.getAvatar() != null) {
				try {
					icon = BitmapUtils.convertByteArrayToBitmap(userTable.getAvatar());
				} catch (NullPointerException e) {
					// ignore
				}
			}

			mCurrentUser = new MapUser(userTable.getObjectId(), userTable.getMeetId(), icon, true, 0, null,
					userTable.getName());
			mCurrentUser.setHasMet(false);
			mCurrentUser.setUser(true);

			if (dataHelper.getMetCount() > 0) {
				mCurrentUser.setHasMet(true);
			}
		}

	}

	private void setupCurrentUser() {
		createCurrentUserData();
		updateCurrentUserLocation();
	}

	/**
	 * Returns null when the table or its location is missing; otherwise it builds a non-owner
	 * user, with the phone number written into the table as the name when the name is null.
	 */
	private MapUser createNewMapUser(UserTable userTable) {

		MapUser user = null;

		if (userTable == null || userTable.getLocation() == null) {
			return user;
		}

		Bitmap icon = null;

		if (userTable.getAvatar() != null) {
			try {
				icon = BitmapUtils.convertByteArrayToBitmap(userTable.getAvatar());
			} catch (NullPointerException e) {
				// ignore
			}
		}

		if (userTable.getName() == null) {
			userTable.setName(userTable.getPhone());
		}

		DataHelper dataHelper = Utils.getDataHelper();
		user = new MapUser(userTable.getObjectId(), null, icon, false, 0,
				LocationUtils.convertStringToLocation(userTable.getLocation()), userTable.getName());

		// No meet makes a chat user. A meet that is not running also makes a chat user, flagged
		// with an invite when the meet is pending and this user is its host. A running meet makes
		// a meet user whose hasMet follows the meet state.
		if (userTable.getMeetId() != null) {
			user.setMeetId(userTable.getMeetId());
			MeetTable meet = dataHelper.getMeetById(userTable.getMeetId());
			if (meet != null) {
				if (!meet.getState().isRunning()) {
					if (meet.getState().isPending() && meet.getHost().equals(user.getObjectId())) {
						// Check if this is the host, then it means that we are
						// user B
						user.setHasInvite(true);
						user.setChat(true);
					} else {
						user.setChat(true);
					}
				} else {
					// this user is in a meet
					user.setChat(false);
					user.setHasMet(meet.getState().isMeet());

					if (!user.isHasMet()) {
						user.setPositionUpdateDate(new Date(userTable.getLocationUpdateTime()));
						int activeType = getUserActive(user);

						// Only a crossing between grade 0 and a grade above 0 changes the meet: a
						// stored state of 0 with a position 3 minutes old (grade 1) saves the meet
						// as inactive, while a move from 2 to 3 leaves the meet alone.
						if (user.getActiveState() == 0 && activeType > 0) {
							meet.setActive(false);
							dataHelper.createOrUpdateMeet(meet);
							notifyMeetChange();
						} else if (user.getActiveState() > 0 && activeType == 0) {
							meet.setActive(true);
							dataHelper.createOrUpdateMeet(meet);
							notifyMeetChange();
						}
						user.setActive(activeType);
						// Returns early because the position date has already been set above.
						return user;
					}
				}
			}
		} else {
			user.setChat(true);
		}

		user.setPositionUpdateDate(new Date(userTable.getLocationUpdateTime()));

		return user;
	}

	private void notifyMeetChange() {
		try {
			mActivity.get().notifyChatHistoryMeetChange();
		} catch (NullPointerException e) {
			// ignore
		}
	}

	private void mapCluster() {
		mClusterManager.cluster();
	}

	private class SyncManagerRunnable implements Runnable {

		@Override
		public void run() {
			startSyncManager();
		}
	}

	/**
	 * synchronized makes the check and set of isClustering a single step for all callers.
	 */
	private synchronized void syncManagerData() {

		// Busy or not yet past the first render: the request is only recorded and replayed when
		// rendering completes.
		if (isClustering || !isChatUserSync) {
			hasDataChange = true;
			return;
		}

		isClustering = true;

		// A job is queued only when none is pending. If one is pending and the activity is hidden,
		// the request is marked so that refreshMapData runs it later.
		if (mSyncManagerRunnable == null) {
			mSyncManagerRunnable = new SyncManagerRunnable();
			ThreadUtils.addRunnable(mSyncManagerRunnable);
		} else if (!isActivityVisible) {
			printLog("activity not visible");
			isClusteringDuringBackground = true;
			return;
		}

	}

	/**
	 * Runs on a ThreadUtils job or directly from initiateChatUsers. Event users are copied before
	 * clearItems empties the cluster manager, then the item list is rebuilt in order: owner, chat
	 * users, meet users.
	 */
	private void startSyncManager() {
		printLog("startSyncManager");
		List<MapUser> eventUsers = new ArrayList<MapUser>();
		eventUsers.addAll(mMapUserMarkerCache.getAllEventUsers());

		mClusterManager.clearItems();

		DataHelper dataHelper = Utils.getDataHelper();

		List<MeetTable> meetList = dataHelper.getRunningMeets();

		List<MapUser> allUsers = new ArrayList<MapUser>();

		// add current user
		if (mCurrentUser == null) {
			createCurrentUserData();
		}

		if (dataHelper.getMetCount() == 0) {
			mCurrentUser.setHasMet(false);
		}
		allUsers.add(mCurrentUser);

		// Stale chat users are pruned and re-graded before the chat list is read, so removed users
		// are not added back.
		checkAndRemoveChatMarker();
		allUsers.addAll(checkChatUserPending(mMapUserMarkerCache.getAllChatUsers()));

		boolean hasStatusChange = false;
		for (MeetTable meetTable : meetList) {
			boolean userExist = false;

			for (MapUser user : eventUsers) {

				if (user.isUser()) {
					continue;
				}

				if (user.getMeetId().equals(meetTable.getObjectId())) {

					int activeType = getUserActive(user);

					// For a meet already met only hasMet is set. Otherwise a grade crossing 0
					// toggles the meet's active flag and is recorded so that listeners are
					// notified once after the loop.
					if (meetTable.getState().isMeet()) {
						user.setHasMet(true);
					} else {
						if (user.getActiveState() == 0 && activeType > 0) {
							hasStatusChange = true;
							meetTable.setActive(false);
							dataHelper.createOrUpdateMeet(meetTable);
						} else if (user.getActiveState() > 0 && activeType == 0) {
							hasStatusChange = true;
							meetTable.setActive(true);
							dataHelper.createOrUpdateMeet(meetTable);
						}
					}
					user.setActive(activeType);
					allUsers.add(user);
					userExist = true;
				}
			}

			// With no cached user for the meet, the user is looked up by meet id and then by the
			// other participant, whose meet id is then linked and saved; a meet with neither
			// lookup succeeding is skipped.
			if (!userExist) {
				UserTable userTable = dataHelper.getUserByMeetId(meetTable.getObjectId());
				if (userTable == null) {
					userTable = dataHelper.getUserById(meetTable.getOtherUserObjectId(mCurrentUser.getObjectId()));
					if (userTable == null) {
						// Skips this meet; the meets after it are still processed in this pass.
						continue;
					} else {
						userTable.setMeetId(meetTable.getObjectId());
						dataHelper.createOrUpdateUser(userTable);
					}
				}

				MapUser user = createNewMapUser(userTable);

				if (user != null) {
					allUsers.add(user);
				}

			}
		}

		if (hasStatusChange) {
			notifyMeetChange();
		}

		// The list always holds the owner, so a size of 1 means nobody else is shown and the
		// inactivity timer stops; with the owner and one chat user (size 2) it starts when idle.
		if (allUsers.size() == 1) {
			stopTimer();
		} else if (allUsers.size() > 1 && !isTimerStarted) {
			restartTimer();
		}
		printLog("clustering with " + allUsers.size() + " users");

		mClusterManager.addItems(allUsers);
		isClusteringDuringBackground = false;
		// Items are added on this thread; the clustering itself happens when JinkMapHandler
		// handles this message.
		mHandler.sendEmptyMessage(MAP_CLUSTER_DATA_READY);
	}

	/**
	 * Mutates and returns the same list: an invite flag survives only while its meet is still
	 * pending.
	 */
	private List<MapUser> checkChatUserPending(List<MapUser> allChatUsers) {
		for (MapUser user : allChatUsers) {
			if (user.hasInvite() && user.getMeetId() != null) {
				MeetTable meet = Utils.getDataHelper().getMeetById(user.getMeetId());
				if (meet != null && meet.getState().isPending()) {
					continue;
				}

				user.setHasInvite(false);
			}
		}
		return allChatUsers;
	}

	/**
	 * Returns whether any chat user was removed or may need its marker redrawn; the owner is never
	 * touched.
	 */
	private boolean checkAndRemoveChatMarker() {
		boolean hasChange = false;

		Iterator<MapUser> allChatUserIterator = mMapUserMarkerCache.getAllChatUsers().iterator();
		Date currentTime = new Date();

		while (allChatUserIterator.hasNext()) {
			MapUser user = allChatUserIterator.next();
			if (user.isUser()) {
				continue;
			}

			if (user.getPositionUpdateDate() == null
					|| (currentTime.getTime() - user.getPositionUpdateDate().getTime() > DateUtils.HOUR_IN_MILLIS * 2)) {
				hasChange = true;
				mMapUserMarkerCache.remove(user);
				continue;
			}

			int inactiveType = isChatUserInactive(user.getPositionUpdateDate().getTime());

			// To cater fall through
			switch (inactiveType) {
			case 2:
				if (user.getActiveState() < 2) {
					hasChange = true;
				}
			case 1:
				if (user.getActiveState() < 1) {
					hasChange = true;
				}
			case 0:
				if (user.getActiveState() > 0) {
					hasChange = true;
				}
			}

			// The new grade is stored whether or not a change was reported.
			user.setActive(inactiveType);
		}

		return hasChange;
	}

	/**
	 * Out-of-map indicators are refreshed before the user leaves the cache, and the map is then
	 * rebuilt without that user.
	 */
	@Override
	public void removeChatMarker(String userObjectId) {

		mMapUserRenderer.checkForOutOfMapChanges();

		mMapUserMarkerCache.removeUserByObjectId(userObjectId);

		syncManagerData();

	}

	@Override
	public void onChatClose(boolean redrawRecentDrawer) {
		mViewInterface.onChatClose(redrawRecentDrawer);
	}

	@Override
	public void onEventDetailOpen(String objectId) {
		mViewInterface.onEventDetailOpen(objectId);
	}

	@Override
	public void onEventDetailClose(boolean redrawRecentDrawer) {
		mViewInterface.onEventDetailClose(redrawRecentDrawer);
	}

	@Override
	public void onChatOpen(String chatRoomId) {
		mViewInterface.onChatOpen(chatRoomId);
	}

	@Override
	public boolean checkIfUserExitsOnMap(String userObjectId) {
		if (mMapUserMarkerCache.getUserByObjectid(userObjectId) != null) {
			return true;
		}
		return false;
	}

	/**
	 * The zoom is stored truncated to an int, so 14.7 is saved as 14.
	 */
	@Override
	public void storeMapViewLocation() {
		Utils.getDataHelper().writeData("KEY_LAST_USER_VIEW_LOCATION",
				LocationUtils.convertLatLngToString(mMap.getCameraPosition().target));
		Utils.getDataHelper().writeData("KEY_LAST_USER_VIEW_ZOOM", (int) mMap.getCameraPosition().zoom);

	}

	@Override
	public void onReturnFromStop() {
		checkAndChangeMapDisplay();
	}

	@Override
	public void reloadRecentData() {
		mViewInterface.reloadRecentData();
	}

	/**
	 * The recent drawer is refreshed even when the user is not on the map, and a resync is
	 * requested only for a cached user.
	 */
	@Override
	public void updateUserData(UserTable userTable) {

		MapUser user = mMapUserMarkerCache.getUserByObjectid(userTable.getObjectId());
		if (user != null) {
			user.setData(userTable);
			mMapUserRenderer.updateOutOfMapIcon(user);
			syncManagerData();
		}

		mViewInterface.refreshRecentDrawer();
	}

	@Override
	public void newMessageSent(String chatRoomId) {
		mViewInterface.receieveNewInteraction(chatRoomId);
	}

	/**
	 * An event that is already cached loses its old marker first, so adding it again replaces the
	 * marker instead of duplicating it.
	 */
	@Override
	public void addNewEvent(EventTable eventTable) {
		if (mMapEventCache.isEventExist(eventTable.getObjectId())) {
			removeEventFromMap(eventTable.getObjectId());
		}
		mMapUserRenderer.addEventMarker(eventTable);
	}

	@Override
	public void onEventStarted(String objectId) {
		mMapUserRenderer.startEvent(objectId);
	}

	@Override
	public void onEventRemove(String objectId) {
		mMapUserRenderer.removeEventMarker(objectId);
		mViewInterface.removeEventFromRecent(objectId);
	}

	@Override
	public void onEventNewComment(String objectId) {
		mViewInterface.onEventNewComment(objectId);
	}

	@Override
	public void addEventToRecent(EventTable eventTable) {
		mViewInterface.addEventToRecent(eventTable);
	}

	@Override
	public void removeEventFromRecent(String objectId) {
		mViewInterface.removeEventFromRecent(objectId);
	}

	@Override
	public void removeEventFromMap(String objectId) {
		mMapUserRenderer.removeEventMarker(objectId);
	}

	/**
	 * One position per unique marker, so users clustered into one marker contribute one entry.
	 */
	@Override
	public ArrayList<LatLng> obtainAllUserLocation() {
		ArrayList<LatLng> allLocationList = new ArrayList<LatLng>();
		HashSet<MarkerWithPosition> allMarkers = mMapUserMarkerCache.getAllUniqueMarker();
		for (MarkerWithPosition m : allMarkers) {
			allLocationList.add(m.position);
		}

		return allLocationList;
	}

	@Override
	public void addChatroomToRecent(ChatRoomTable chatroom) {
		mViewInterface.addChatroomToRecent(chatroom);
	}

	@Override
	public void removeChatroomFromRecent(String chatRoomId) {
		mViewInterface.removeChatroomFromRecent(chatRoomId);
	}

	@Override
	public void refreshRecentDrawer() {
		mViewInterface.refreshRecentDrawer();
	}

	/**
	 * Does nothing while a check is scheduled. The first check runs after 10 seconds; each run
	 * hands the state check to ThreadUtils and reposts itself for another 10 seconds.
	 */
	private void startTimer() {
		if (mActiveCheckRunnable == null) {

			mActiveCheckRunnable = new Runnable() {

				@Override
				public void run() {
					printLog("Checking Inactive");
					// get all user & check user status
					isTimerStarted = true;
					ThreadUtils.addRunnable(new CheckUserStateRunnable());
					mHandler.postDelayed(mActiveCheckRunnable, TIMER_DELAY);
				}
			};

			mHandler.postDelayed(mActiveCheckRunnable, TIMER_DELAY);
			isTimerStarted = true;
			printLog("startTimer");
		}
	}

	private class CheckUserStateRunnable implements Runnable {

		@Override
		public void run() {
			startCheckUserState();
		}

	}

	/**
	 * Stopping first drops any pending check, so the 10-second countdown starts again from now.
	 */
	private void restartTimer() {
		stopTimer();
		startTimer();
		printLog("restartTimer");
	}

	@Override
	public void stopTimer() {
		printLog("stopTimer");
		if (mActiveCheckRunnable != null) {
			mHandler.removeCallbacks(mActiveCheckRunnable);
			mActiveCheckRunnable = null;
			isTimerStarted = false;
		}
	}

	@Override
	public void displayUserLocation(boolean animate) {
		printLog("displayUserLocation");
		if (mCurrentUser == null) {
			createCurrentUserData();
		}
		mViewInterface.displayCurrentUser(mCurrentUser.getPosition(), animate);
	}

	/**
	 * Does nothing while a countdown is pending; a new countdown resets isClearTimerPass so that
	 * only a full two minutes sets it again.
	 */
	@Override
	public void startMapClearTimer() {

		if (mClearMapRunnable == null) {
			isClearTimerPass = false;

			mClearMapRunnable = new Runnable() {

				@Override
				public void run() {
					isClearTimerPass = true;
				}
			};

			mHandler.postDelayed(mClearMapRunnable, MAP_CLEAR_TIMER);
		}
	}

	@Override
	public void stopMapClearTimer() {

		// Cancelling also clears the flag, so a pending redraw request is dropped.
		if (mClearMapRunnable != null) {
			mHandler.removeCallbacks(mClearMapRunnable);
			mClearMapRunnable = null;
			isClearTimerPass = false;
			printLog("stopMapClearTimer");
		}
	}

	/**
	 * With a location the inviter is cached, or has position and timestamp refreshed, and is
	 * flagged with the invite and meet id before the renderer and a sync are updated. The view is
	 * told about the interaction even when there is no location.
	 */
	@Override
	public void onInviteReceived(UserTable user, MeetTable meetTable) {

		if (user.getLocation() != null) {

			MapUser localUser = mMapUserMarkerCache.getUserByObjectid(user.getObjectId());
			if (localUser == null) {
				localUser = createNewMapUser(user);
				mMapUserMarkerCache.put(localUser, null);
			} else {
				localUser.setPosition(LocationUtils.convertStringToLatLng(user.getLocation()));
				localUser.setPositionUpdateDate(new Date(user.getLocationUpdateTime()));
			}
			localUser.setHasInvite(true);
			localUser.setMeetId(meetTable.getObjectId());

			mMapUserRenderer.updateUserStatus(localUser.getObjectId());

			syncManagerData();
		}

		mViewInterface.receieveNewInteraction(user.getChatRoomId());

	}

	@Override
	public void onMessageReceived(MessageTable messageTable) {

		String senderObjectId = messageTable.getSender();

		UserTable userTable = Utils.getDataHelper().getUserById(senderObjectId);

		// Only messages less than two hours old bring the sender onto the map, the same window
		// after which checkAndRemoveChatMarker removes chat users; a message three hours old only
		// refreshes the sender's marker status.
		if ((new Date().getTime() - messageTable.getServerTimeStamp()) < DateUtils.HOUR_IN_MILLIS * 2) {
			createChatUser(userTable, messageTable);
		} else {
			mMapUserRenderer.updateUserStatus(userTable.getObjectId());
		}
		mViewInterface.onMessageReceive(messageTable);

	}

	@Override
	public void createChatUser(UserTable userTable, MessageTable messageTable) {
		if (userTable.getLocation() != null) {

			MapUser chatUser = mMapUserMarkerCache.getUserByObjectid(userTable.getObjectId());
			if (chatUser == null) {
				chatUser = createNewMapUser(userTable);
				mMapUserMarkerCache.put(chatUser, null);
			} else {
				chatUser.setPosition(LocationUtils.convertStringToLatLng(userTable.getLocation()));
				chatUser.setPositionUpdateDate(new Date(userTable.getLocationUpdateTime()));
				mMapUserRenderer.updateUserStatus(userTable.getObjectId());
			}
			Utils.printLog("Cluster", "creating chat user " + userTable.getName() + " update date = "
					+ chatUser.getPositionUpdateDate());
			chatUser.setActive(0);

			syncManagerData();
		}

	}

	@Override
	public void initiateChatUsers(List<UserTable> userList) {

		if (userList != null) {

			for (UserTable user : userList) {

				if (user.getLocation() != null) {

					MapUser chatUser = mMapUserMarkerCache.getUserByObjectid(user.getObjectId());
					if (chatUser == null) {
						chatUser = createNewMapUser(user);
						mMapUserMarkerCache.put(chatUser, null);
					} else {
						chatUser.setPosition(LocationUtils.convertStringToLatLng(user.getLocation()));
						chatUser.setPositionUpdateDate(new Date(user.getLocationUpdateTime()));
					}

				}

			}

		}
		startSyncManager();

	}

	/**
	 * Stopping before starting is needed because startMapClearTimer does nothing while a countdown
	 * is pending.
	 */
	private void clearAndRedrawMap() {
		printLog("Redrawing map");

		mMapUserRenderer.redrawAllMarkers();

		stopMapClearTimer();
		startMapClearTimer();
	}

	/**
	 * Grades the position age: a position 5 minutes old (300000 ms) is above 240000 but not above
	 * 360000, so it is grade 2. Exactly 120000 ms is still grade 0.
	 */
	private int getUserActive(MapUser mapUser) {
		Date currentDate = new Date();
		int type = 0;

		long timeDiff = currentDate.getTime() - mapUser.getPositionUpdateDate().getTime();
		if (timeDiff > INACTIVE_STAGE_3) {
			type = 3;
		} else if (timeDiff > INACTIVE_STAGE_2) {
			type = 2;
		} else if (timeDiff > INACTIVE_STAGE_1) {
			type = 1;
		} else {
			type = 0;
		}
		return type;
	}

	/**
	 * Runs a sync only when one was skipped or never done, such as a request dropped while the
	 * activity was hidden.
	 */
	@Override
	public void refreshMapData() {
		if (isClusteringDuringBackground) {
			syncManagerData();
		}
	}

	@Override
	public void setActivityVisible(boolean isActivityVisible) {
		this.isActivityVisible = isActivityVisible;
	}

	public boolean getActivityVisible() {
		return isActivityVisible;
	}

	@Override
	public void setDisplayAll() {
		mDisplayAll = true;
	}

	@Override
	public void updateChatRoomBadge(String userObjectId, String chatroomId) {
		if (userObjectId != null) {
			mMapUserRenderer.updateUserStatus(userObjectId);
		}
		mViewInterface.refreshRecentDrawer();
	}

	@Override
	public void clearCacheData() {
		if (mMapUserMarkerCache != null) {
			mMapUserMarkerCache.clear();
		}

		if (mMapEventCache != null) {
			mMapEventCache.clear();
		}
	}

	@Override
	public void updateCurrentUserLocation() {
		if (mCurrentUser == null) {
			printLog("No Current user, creating");
			createCurrentUserData();
		}

		Location currentLocation = Utils.getDataHelper().getLocation();
		printLog("Current Location " + currentLocation.toString());
		LatLng previousLocation = mCurrentUser.getPosition();
		mCurrentUser.setPosition(currentLocation);
		mCurrentUser.setPositionUpdateDate(new Date());

		// We want to move the map when we have received our first gps track.
		if (previousLocation != null && previousLocation.longitude == 0 && previousLocation.latitude == 0
				&& currentLocation.getLongitude() != 0 && currentLocation.getLatitude() != 0) {
			mViewInterface.displayCurrentUser(mCurrentUser.getPosition(), true);
		}

		// Any cached entry with the owner's id gets the same position and timestamp.
		MapUser user = mMapUserMarkerCache.getUserByObjectid(mCurrentUser.getObjectId());
		if (user != null) {
			user.setPosition(currentLocation);
			user.setPositionUpdateDate(new Date());

		}
		// Before the first render this starts the initial pass through initiateChatUsers;
		// afterwards it is an ordinary sync request.
		if (isChatUserSync) {
			syncManagerData();
		} else {
			initiateChatUsers(null);
		}

	}

	@Override
	public void updateOtherUserLocation(UserTable user) {
		printLog("Receive Location for " + user.getName() + " at time = " + user.getMeetUpdateTime() + "new Location = "
				+ user.getLocation());
		MapUser otherUser = mMapUserMarkerCache.getUserByObjectid(user.getObjectId());
		if (otherUser != null) {
			otherUser.setChat(false);
			printLog("Updating " + user.getName() + " Location");
			otherUser.setPositionUpdateDate(new Date(user.getLocationUpdateTime()));
			if (otherUser.getActiveState() > 0) {
				otherUser.setActive(0);
				if (!mMapUserRenderer.isViewModificationInProgress() && !otherUser.isHasMet()) {
					mMapUserRenderer.hasUserStateChange(otherUser.getObjectId());
				}

			}
			otherUser.setHasInvite(false);
			otherUser.setMeetId(user.getMeetId());
			otherUser.setActive(0);
			otherUser.setPosition(LocationUtils.convertStringToLocation(user.getLocation()));
		}
		syncManagerData();
	}

	/**
	 * Sent through the handler so the renderer is called from the handler's thread rather than the
	 * caller's.
	 */
	private void sendMessageUserHasChange(String objectId) {
		Message meg = new Message();
		meg.what = JinkMapHandler.MSG_USER_STATE_CHANGED;
		meg.obj = objectId;

		mHandler.sendMessage(meg);
	}

	@Override
	public void meetFinished(String userObjectId, String meetId) {

		if (Utils.getDataHelper().getMetCount() == 0) {
			mCurrentUser.setHasMet(false);
		}

		MapUser otherUser = mMapUserMarkerCache.getUserByObjectid(userObjectId);
		if (otherUser != null) {
			otherUser.setChat(true);
			otherUser.setHasMet(false);
			otherUser.setHasInvite(false);
			otherUser.setMeetId(null);
			otherUser.setActive(0);
			mMapUserRenderer.hasUserStateChange(userObjectId);
			mMapUserRenderer.updateUserStatus(userObjectId);
		}
		syncManagerData();
		mViewInterface.refreshRecentDrawer();

	}

	@Override
	public void deleteMultipleEvents(ArrayList<String> objectIdList) {
		boolean hasChange = false;
		Set<MapUser> cloneSet = new HashSet<MapUser>(mMapUserMarkerCache.getAllUsers());
		Iterator<MapUser> iterator = cloneSet.iterator();
		while (iterator.hasNext()) {
			MapUser user = iterator.next();
			if (user.isUser()) {
				continue;
			}
			String meetObjectId = user.getMeetId();

			if (meetObjectId == null || objectIdList.contains(meetObjectId)) {
				mMapUserMarkerCache.removeUser(user);
				hasChange = true;
			}
		}

		if (hasChange) {
			startCheckUserState();
			syncManagerData();
		}
	}

	@Override
	public void updateCurrentUserInfo(UserTable userTable) {
		if (mCurrentUser != null) {
			mCurrentUser.setData(userTable);
			MapUser user = mMapUserMarkerCache.getUserByObjectid(mCurrentUser.getObjectId());

			if (user != null) {
				mMapUserMarkerCache.removeUser(user);
			}
			syncManagerData();
		}
	}

	@Override
	public void updateAllUserInfo() {
		DataHelper dataHelper = Utils.getDataHelper();
		List<MapUser> userList = new ArrayList<MapUser>();
		userList.addAll(mMapUserMarkerCache.getAllUsers());
		for (MapUser user : userList) {
			UserTable data = null;
			if (user.isUser()) {
				data = dataHelper.getCurrentUserTable();
			} else {
				data = dataHelper.getUserById(user.getObjectId());
			}

			if (data != null) {
				user.setData(data);
			}
		}

		syncManagerData();
	}

	@Override
	public void startCheckUserState() {
		checkAllUserState();
	}

	/**
	 * Grades a chat user by the age of the given time: a value 20 minutes old passes 900000 ms but
	 * not 6900000 ms, so it returns 1.
	 */
	private int isChatUserInactive(long lastMessageTime) {
		Date currentDate = new Date();

		if (currentDate.getTime() - (lastMessageTime + MAP_CHAT_USER_INACTIVE_TRANSPARENT_TIME_2) > 0) {
			return 2;
		}

		if (currentDate.getTime() - (lastMessageTime + MAP_CHAT_USER_INACTIVE_TRANSPARENT_TIME) > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * The bitwise | is used rather than || so that checkOtherUserState still runs for each user
	 * after a change has been found.
	 */
	private void checkAllUserState() {
		boolean UserChange = checkAndRemoveChatMarker();
		Set<MapUser> userList = new HashSet<MapUser>();
		// Copied into a set because checkOtherUserState can remove users from the cache during the
		// loop.
		userList.addAll(mMapUserMarkerCache.getAllEventUsers());

		for (MapUser user : userList) {
			if (user.isUser()) {
				checkCurrentUserState(user);
			} else {
				UserChange = UserChange | checkOtherUserState(user);
			}
		}

		if (UserChange) {
			mHandler.sendEmptyMessage(JinkMapHandler.MSG_UPDATE_MAP_DATA);
			try {
				mActivity.get().notifyChatHistoryMeetChange();
			} catch (NullPointerException e) {
				// ignore
			}
		}
	}

	/**
	 * Sends a state change message only when the owner's met flag actually flips.
	 */
	private void checkCurrentUserState(MapUser user) {
		if (Utils.getDataHelper().getMetCount() > 0) {
			if (!user.isHasMet()) {
				user.setHasMet(true);
				sendMessageUserHasChange(user.getObjectId());
			}
		} else {
			if (user.isHasMet()) {
				user.setHasMet(false);
				sendMessageUserHasChange(user.getObjectId());
			}
		}
	}

	/**
	 * A dead or unknown meet removes the user. Otherwise grades only escalate through cases 1 to
	 * 3: a stored state of 2 with grade 1 changes nothing, while grade 0 resets any stored state
	 * above 0 and marks the meet active again. A met meet sends a state change message on every
	 * check.
	 */
	private boolean checkOtherUserState(MapUser user) {
		boolean hasChange = false;
		DataHelper dataHelper = Utils.getDataHelper();
		MeetState state = dataHelper.getMeetStateById(user.getMeetId());

		if (state.isDead() || state.isUnknown()) {
			mMapUserMarkerCache.removeUser(user);
			mHandler.sendEmptyMessage(JinkMapHandler.MSG_UPDATE_MAP_DATA);
			hasChange = true;
		} else {
			if (state.isMeet()) {
				if (!user.isHasMet()) {
					user.setHasMet(true);
				}
				sendMessageUserHasChange(user.getObjectId());
			}

			int activeType = getUserActive(user);

			switch (activeType) {
			case 3:
				if (user.getActiveState() < 3) {
					hasChange = true;
					user.setActive(3);
					setMeetActive(user.getMeetId(), false);
					sendMessageUserHasChange(user.getObjectId());
				}
				break;
			case 2:
				if (user.getActiveState() < 2) {
					hasChange = true;
					user.setActive(2);
					setMeetActive(user.getMeetId(), false);
					sendMessageUserHasChange(user.getObjectId());
				}
				break;
			case 1:
				if (user.getActiveState() < 1) {
					hasChange = true;
					user.setActive(1);
					setMeetActive(user.getMeetId(), false);
					sendMessageUserHasChange(user.getObjectId());
				}
				break;
			default:
				if (user.getActiveState() > 0) {
					hasChange = true;
					user.setActive(0);
					setMeetActive(user.getMeetId(), true);
					sendMessageUserHasChange(user.getObjectId());
				}
				break;
			}

		}
		return hasChange;

	}

	/**
	 * A missing meet is skipped without error.
	 */
	private void setMeetActive(String meetId, boolean isActive) {
		DataHelper dataHelper = Utils.getDataHelper();
		MeetTable meet = dataHelper.getMeetById(meetId);
		if (meet != null) {
			meet.setActive(isActive);
			dataHelper.createOrUpdateMeet(meet);
		}
	}

	/**
	 * Runs on the looper of the thread that built the handler, so clustering and renderer state
	 * updates triggered by messages happen there.
	 */
	@SuppressLint("HandlerLeak")
	private class JinkMapHandler extends Handler {

		public static final int MSG_STOP_TIMER = Const.MAP_STOP_TIMER;
		public static final int MSG_USER_STATE_CHANGED = Const.MAP_UPDATE_USER_STATE;
		public static final int MSG_UPDATE_MAP_DATA = Const.MAP_SYNC_DATA;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_MAP_DATA:
				syncManagerData();
				break;
			case MSG_USER_STATE_CHANGED:

				// Skipped while the renderer is changing views; the change is not queued again
				// here.
				if (!mMapUserRenderer.isViewModificationInProgress()) {

					mMapUserRenderer.hasUserStateChange((String) msg.obj);
				}
				break;
			case MAP_CLUSTER_DATA_READY:
				// Clearing the pending job lets the next syncManagerData queue a new one, and the
				// pending-change flag is dropped because the data just gathered is about to be
				// clustered.
				mSyncManagerRunnable = null;
				hasDataChange = false;
				mapCluster();
				break;

			case MSG_STOP_TIMER:
				stopTimer();
				break;
			}
		}
	}

	/**
	 * Tags each line with the runtime class name.
	 */
	public void printLog(String log) {
		Utils.printLog(getClass().getName(), log);
	}

}
