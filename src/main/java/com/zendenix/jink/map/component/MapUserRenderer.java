package com.zendenix.jink.map.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.clustering.view.MarkerWithPosition;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.zendenix.jink.R;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.AvatarUtils;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Renders map users as markers and clusters, together with their GPS circles
 * and "Out of Map" icons.
 */
public class MapUserRenderer extends DefaultClusterRenderer<MapUser> {

    private Context mContext;
    private ClusterManager mClusterManager;
    private GoogleMap mMap;
    private final MapIconManager mIconManager;

    // Info array for map users with "Out of Map" status.
    private RelativeLayout mMapContainer = null;
    private int mStatusBarHeight = 0;
    private int mOutOfMapTopBound = 0;          // Boundary of top bounded "Out of Map" icon
    private int mOutOfMapBottomBound = 0;       // Boundary of bottom bounded "Out of Map" icon
    private int mMarkerWidth;                   // Width of map marker
    private int mMarkerHeight;                  // Height of map marker
    private int mOutOfMapButtonWidth;           // Width of "Out of Map" icon button
    private int mOutOfMapButtonHeight;          // Height of "Out of Map" icon button
    private float mScreenDensity;               // Density of screen
    private int mScreenDpi;                     // DPI of screen
    private Point mScreenPoint = null;          // Size of screen
    private ArrayList<RelativeLayout> mOutOfMapIcons = new ArrayList<>();
    private int mQuadrant1IconCount = 0;        // Number of "Out of Map" icons in first quadrant
    private int mQuadrant2IconCount = 0;        // Number of "Out of Map" icons in second quadrant
    private int mQuadrant3IconCount = 0;        // Number of "Out of Map" icons in third quadrant
    private int mQuadrant4IconCount = 0;        // Number of "Out of Map" icons in fourth quadrant
    private int mPreviousCheckUserCount = 0;    // User count during previous out of map out check

    // Private attribute for redraw map markers.
    private volatile int mRunningTaskCount = 0;            // Number of task which is still running
    private Set<MarkerWithPosition> mMarkers = new HashSet<>();   // All current markers on the map
    private Set<? extends Cluster<MapUser>> mClusters;            // All current users' clusters
    private Set<Cluster<MapUser>> mRedrawUserCluster = new HashSet<>(); // All users to be redraw
    /**
     * Created during construction, so its messages run on the looper of the thread that builds the
     * renderer.
     */
    private final MapUserRenderer.ViewModifier mViewModifier
            = new MapUserRenderer.ViewModifier();   // ViewModifier which call RenderTask to do work
    private boolean mViewModificationInProgress = false;          // Is ViewModifier still processing any RenderTask
    private float mCurrentClusteringZoom;                         // Current map zoom used for clustering
    private float mZoom;                                          // Previous map zoom used for clustering

    private HashMap<Marker, Circle> mGPSCircleOverlay = new HashMap<>();    // Store all GPS circle overlay

    // Cache
    private MapUserMarkerCache mMapUserMarkerCache;

    // Cache
    private MapEventCache mMapEventCache;

    // Listeners
    private OnClusterRenderCompleteListener mOnClusterRenderCompleteListener;
    private OnClusterRenderFailListener mOnClusterRenderFailListener;
    private static final TimeInterpolator ANIMATION_INTERP = new DecelerateInterpolator();
    private static final int ICON_TEXTVIEW_Y_OFFSET_BOTTOM = 32;
    private static final int OUT_OF_MAP_STATUS_MARGIN = 6;

    /**
     * Initialize private members and retrieve the height and width of map screen.
     */
    public MapUserRenderer(Context context, GoogleMap map, ClusterManager<MapUser> clusterManager,
                           RelativeLayout mapContainer) {
        super(context, map, clusterManager);
        mClusterManager = clusterManager;
        mMap = map;
        mContext = context;
        mIconManager = new MapIconManager(context);

        mMapContainer = mapContainer;
        mMapUserMarkerCache = MapUserMarkerCache.getInstance();
        mMapEventCache = MapEventCache.getInstance();

        // Record current device's screen density.
        mScreenDensity = mContext.getResources().getDisplayMetrics().density;
        mScreenDpi = mContext.getResources().getDisplayMetrics().densityDpi;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenPoint = new Point();
        display.getSize(mScreenPoint);

        // Initialize some necessary params.
        obtainMarkerParam();
        obtainOutOfMapIconParam();

        getStatusBarHeight();
        // 4 dp from the top and 92 dp from the bottom, e.g. 12 px and 276 px at density 3.
        mOutOfMapTopBound = (int) (4 * mScreenDensity);
        mOutOfMapBottomBound = (int) (92 * mScreenDensity);
    }

    @Override
    public void onRemove() {
        // Clears the click listeners on both collections so they stop receiving clicks after
        // removal.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        mClusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
    }

    /**
     * Retrieve the height and width of map marker.
     */
    private void obtainMarkerParam() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at the screen dpi yields the marker size in on-screen pixels, which the
        // out-of-map bounds use. Only the size is needed, so the bitmap is recycled.
        options.inTargetDensity = mScreenDpi;
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_map_group_avatar, options);
        mMarkerWidth = icon.getWidth();
        mMarkerHeight = icon.getHeight();
        icon.recycle();
    }

    /**
     * Initialize all param of "Out of Map" icons.
     */
    private void obtainOutOfMapIconParam() {
        // 51 x 55 dp; the height is also the vertical step between stacked icons.
        mOutOfMapButtonWidth = (int) (51 * mScreenDensity);
        mOutOfMapButtonHeight = (int) (55 * mScreenDensity);
    }

    /**
     * Retrive the height of device's status bar.
     */
    public void getStatusBarHeight() {
        int resourceId = mContext.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // Without this platform dimension the height stays 0, and the top limit becomes the screen
        // edge minus half a marker.
        if (resourceId > 0) {
            mStatusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
        }
    }

    public void hasUserStateChange(String userObjectId) {
        MarkerWithPosition marker = mMapUserMarkerCache.getUserMarkerById(userObjectId);

        if (marker != null && mClusterManager.hasMarker(marker.marker)) {
            ArrayList<MapUser> allUser = mMapUserMarkerCache
                    .getAllUserInMarker(marker);

            Bitmap bitmap;
            // A marker holding several users gets a group icon. The list must not be empty, since
            // the single-user case reads index 0.
            if (allUser.size() > 1) {
                bitmap = mIconManager.makeIcon(allUser, 0);
            } else {
                bitmap = mIconManager.makeIcon(allUser.get(0), 0);
            }
            marker.marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    private void removeGPSCircle(Marker marker) {
        Circle circle = mGPSCircleOverlay.get(marker);

        if (circle != null) {
            circle.remove();
            mGPSCircleOverlay.remove(marker);
        }
    }

    private void clearGPSCircle() {
        for (Circle circle : mGPSCircleOverlay.values()) {
            circle.remove();
        }
        mGPSCircleOverlay.clear();
    }

    /**
     * Clear all "Out of Map" icons.
     */
    public void clearOutOfMapIcon() {
        for (RelativeLayout icon : mOutOfMapIcons) {
            icon.setVisibility(View.GONE);
            mMapContainer.removeView(icon);
        }
        mOutOfMapIcons.clear();
        mMapContainer.postInvalidate();

        resetQuadrantCount();
    }

    /**
     * Reset all Quadrants count value.
     */
    private void resetQuadrantCount() {
        mQuadrant1IconCount = 0;
        mQuadrant2IconCount = 0;
        mQuadrant3IconCount = 0;
        mQuadrant4IconCount = 0;
    }

    /**
     * Change marker based on new user activity level
     * @param userObjectId, linked User.objectId
     */
    public void updateUserStatus(String userObjectId){
        MapUser user = mMapUserMarkerCache.getUserByObjectid(userObjectId);

        if (user != null) {
            MarkerWithPosition marker = mMapUserMarkerCache.getUserMarkerById(userObjectId);
            if (marker != null) {
                Point point = obtainMarkerPoint(marker.position);
                boolean isOutOfMap = isOutOfMap(point);

                if (isOutOfMap){
                    updateOutOfMapStatus(user);
                }else{
                    ArrayList<MapUser> allUser = mMapUserMarkerCache.getAllUserInMarker(marker);

                    if (allUser.size() > 1) {
                        marker.marker.setIcon(BitmapDescriptorFactory
                            .fromBitmap(mIconManager.makeIcon(allUser, 0)));
                    } else {
                        marker.marker.setIcon(BitmapDescriptorFactory
                                .fromBitmap(mIconManager.makeIcon(allUser.get(0), 0)));
                    }
                }
            }
        }

    }

    /**
     * update the status text view with unread count and running jinx and post invalidate
     * @params user, MapUser on the map
     */
    private void updateOutOfMapStatus(MapUser user) {
        for (RelativeLayout icon : mOutOfMapIcons) {
            // Icons are matched by object id. Only non-self users have a badge to refresh, and for
            // them the loop stops at the first match.
            if (icon.getTag(R.id.out_of_map_id).equals(user.getObjectId())) {
                if (!user.isUser()) {
                    DataHelper helper = Utils.getDataHelper();
                    UserTable userTable = helper.getUserById(user.getObjectId());
                    int unreadCount = helper.getUnreadMessageCount(userTable.getChatRoomId());
                    MeetState meetState = helper.getMeetStateById(user.getMeetId());
                        AvatarUtils.setupBadgeTextView(mContext.getResources(),
                                (TextView) icon.findViewById(R.id.map_out_of_map_avatar_badge_textView),
                                unreadCount, meetState.isRunning(), user.hasInvite());

                    icon.postInvalidate();
                    break;
                }
            }
        }
    }

    /**
     * Create used GPS circle overlay.
     * @param marker The marker which object GPS circle point to.
     * @param item The user of marker.
     */
    private void createUserGPSCircle(LatLng startPos, Marker marker, MapUser item) {
        Circle gpsCircle;

        // Circles are drawn only for the current user and for non-chat users; others get no entry
        // in the circle map.
        if (item.isUser() || !item.isChat()) {
            gpsCircle = mMap.addCircle(new CircleOptions()
                    .center(startPos)
                    .radius(calculateGPSAccuracy(item.getLocationAccuracy()))
                    .strokeWidth(4 * mScreenDensity)
                    .strokeColor(obtainUserGPSColor(item)));

            mGPSCircleOverlay.put(marker, gpsCircle);
        }
    }

    /**
     * Calculate and preset GPS accuracy.
     * @param rawAccuracy Raw accuracy returned from device's GPS.
     * @return The calculated amd preset GPS accuracy.
     */
    private float calculateGPSAccuracy(float rawAccuracy) {
        float presetAccuracy;
        // Accuracies below 105 snap down to fixed steps; 105 and above are kept as is. Examples:
        // 20 becomes 0 (no visible ring), 40 becomes 35, 60 becomes 55, 100 becomes 95.
        if (rawAccuracy < 35.0f) {
            presetAccuracy = 0.0f;
        } else if (rawAccuracy >= 35.0f && rawAccuracy < 55.0f) {
            presetAccuracy = 35.0f;
        } else if (rawAccuracy >= 55.0f && rawAccuracy < 75.0f) {
            presetAccuracy = 55.0f;
        } else if (rawAccuracy >= 75.0f && rawAccuracy < 95.0f) {
            presetAccuracy = 75.0f;
        } else if (rawAccuracy >= 95.0f && rawAccuracy < 105.0f) {
            presetAccuracy = 95.0f;
        } else {
            presetAccuracy = rawAccuracy;
        }

        return presetAccuracy;
    }

    private int obtainUserGPSColor(MapUser item) {
        int color;
        if (item.isUser()) {
            color = mContext.getResources().getColor(R.color.map_gps_self);
        } else {
            // Active state 0 uses the event colour, 1 the first inactive colour, and any other
            // value the second inactive colour.
            if (item.getActiveState() == 0) {
                color = mContext.getResources().getColor(R.color.map_gps_event);
            } else if (item.getActiveState() == 1) {
                color = mContext.getResources().getColor(R.color.map_gps_event_inactive);
            } else {
                color = mContext.getResources().getColor(R.color.map_gps_event_inactive_2);
            }
        }

        return color;
    }

    /**
     * Check whether there is any "Out of Map" changes happen on map markers.
     * If there is, reinitialize all related params and redraw "Out of Map" icon.
     */
    public void checkForOutOfMapChanges() {
        // Check if any out of map status has changed.
        List<MapUser> currentUsers = mMapUserMarkerCache.getAllUsersWithMarker();
        boolean isDirty = false;

        // First check whether there is any new user-joined Jinx or user-left Jinx.
        if (mPreviousCheckUserCount == currentUsers.size()) {
            for (MapUser user : currentUsers) {
                int currentQuadrant;
                // Check if the marker is within the boundary of all 4 point.
                Point markerPoint = obtainMarkerPoint(user.getPosition());
                if (isMarkerWithinMap(markerPoint)) {
                    currentQuadrant = -1;
                } else {
                    currentQuadrant = checkMarkerQuadrant(obtainMarkerPoint(user.getPosition()));
                }

                // CheckMarker maybe moved to another quadrant, mark as dirty.
                if (currentQuadrant != user.getOutOfMapQuadrant()) {
                    isDirty = true;
                    break;
                }
            }
        } else {
            isDirty = true;
        }

        if (isDirty) {
            mPreviousCheckUserCount = currentUsers.size();
            // Icons are always rebuilt from scratch, so the per-quadrant stacking counts restart
            // at zero.
            clearOutOfMapIcon();
            checkAndCreateOutOfMapIcons();
        }
    }

    /**
     * Iterate through all the markers and draw "Out of Map" icons.
     */
    private void checkAndCreateOutOfMapIcons() {
        // Check out of map for every marker on the map.
        HashSet<MarkerWithPosition> markerList = mMapUserMarkerCache.getAllUniqueMarker();

        for (MarkerWithPosition marker : markerList) {
            Point markerPoint = obtainMarkerPoint(marker.position);
            // Check if marker is out of map.
            if (isOutOfMap(markerPoint)) {
                createAndDisplayOutOfMapIconAndStatus(marker, markerPoint);
            } else {
                markAllMarkerUsersToBeWithinMap(marker);
            }
        }
    }

    /**
     * Mark all users inside the marker as within map.
     */
    private void markAllMarkerUsersToBeWithinMap(MarkerWithPosition marker) {
        ArrayList<MapUser> userInSingleMarker = mMapUserMarkerCache.getAllUserInMarker(marker);
        for (MapUser user : userInSingleMarker) {
            user.setOutOfMapQuadrant(-1);
        }
    }

    /**
     * Obtain the pixel point of the given marker.
     * @param markerPosition The position of the marker.
     * @return The pixel point of the given marker.
     */
    private Point obtainMarkerPoint(LatLng markerPosition) {
        return mMap.getProjection().toScreenLocation(markerPosition);
    }

    /**
     * Check whether the point is located inside the range of map screen.
     * @param markerPoint Point of marker.
     * @return "ture" if the marker is inside a range, "false" otherwise.
     */
    private boolean isMarkerWithinMap(Point markerPoint) {
        // Exact complement of isOutOfMap. The box reaches half a marker past each side, half a
        // marker above the status bar and a quarter marker below the bottom. Example: on a
        // 1080x1920 screen with a 72 px status bar and an 80x100 marker, x must be in -40..1120
        // and y in 22..1945.
        return markerPoint.y <= mScreenPoint.y + mMarkerHeight / 4
                && markerPoint.y >= mStatusBarHeight - mMarkerHeight / 2
                && markerPoint.x >= -(mMarkerWidth / 2)
                && markerPoint.x <= mScreenPoint.x + mMarkerWidth / 2;
    }

    /**
     * Check whether the point is located outside the range of map screen.
     * @param markerPoint Point of marker.
     * @return 'false' if the marker is inside a range, 'true' otherwise.
     */
    private boolean isOutOfMap(Point markerPoint) {
        return markerPoint.y > mScreenPoint.y + mMarkerHeight / 4
                || markerPoint.y < mStatusBarHeight - mMarkerHeight / 2
                || markerPoint.x < -(mMarkerWidth / 2)
                || markerPoint.x > mScreenPoint.x + mMarkerWidth / 2;
    }

    /**
     * The marker has went out of map's bounds. Draw an "Out of Map" icon to
     * indicate the existence of user who holds the marker.
     * @param markerPoint Point of current marker.
     */
    private void createAndDisplayOutOfMapIconAndStatus(MarkerWithPosition marker, Point markerPoint) {
        // For every user inside, update the Out Of Map icon if it exists,
        // otherwise create it.
        ArrayList<MapUser> userInSingleMarker = mMapUserMarkerCache.getAllUserInMarker(marker);

        for (MapUser user: userInSingleMarker) {
            if (!checkIfOutOfMapExist(user)) {
                createOutOfMapIcon(user, markerPoint);
            } else {
                updateOutOfMapStatus(user);
            }
        }
    }

    /**
     * Check if an marker already exist in the out of map icons array.
     */
    private boolean checkIfOutOfMapExist(MapUser user) {
        boolean isExist;

        isExist = false;
        for (RelativeLayout icon : mOutOfMapIcons) {
            if (icon.getTag(R.id.out_of_map_id).equals(user.getObjectId())) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * The marker has went out of map's bounds. Draw an "Out of Map" icon to
     * indicate the existence of user who holds the marker.
     * @param user CheckMarker user
     * @param markerPoint Point of current marker.
     */
    private void createOutOfMapIcon(MapUser user, Point markerPoint) {
        int quadrant = checkMarkerQuadrant(markerPoint);
        user.setOutOfMapQuadrant(quadrant);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        RelativeLayout outOfMapUserIcon = (RelativeLayout)
                inflater.inflate(R.layout.map_out_of_map_layout, mMapContainer, false);

        // The default tag keeps the user's position at creation and the keyed tag the object id;
        // the click handler reads both. The stored position only changes when icons are rebuilt.
        outOfMapUserIcon.setTag(user.getPosition());
        outOfMapUserIcon.setTag(R.id.out_of_map_id, user.getObjectId());
        outOfMapUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOutOfMapClick((String)v.getTag(R.id.out_of_map_id), (LatLng)v.getTag());
            }
        });

        if (user.isUser()) {
            outOfMapUserIcon.findViewById(R.id.map_out_of_map_avatar_layout).
                    setBackgroundResource(R.drawable.map_out_of_map_user_background);
        }

        updateOutOfMapIcon(user, outOfMapUserIcon);

        // This cast holds because the view was inflated with mMapContainer as root. That gives it
        // RelativeLayout params even though it is not attached.
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) outOfMapUserIcon.getLayoutParams();
        RelativeLayout.LayoutParams LayoutParams =
                new RelativeLayout.LayoutParams(new RelativeLayout.MarginLayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int statusLayoutMargin = (int) (mOutOfMapButtonWidth / 2 + OUT_OF_MAP_STATUS_MARGIN *
            mScreenDensity);

        switch (quadrant) {
            case 1:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Icons in one quadrant stack one button height apart from the top bound. Example
                // at density 2: with an 8 px bound and a 110 px height, the third icon in quadrant
                // 1 gets a top margin of 8 + 2 * 110 = 228.
                params.setMargins(0, mOutOfMapTopBound + mQuadrant1IconCount *
                                mOutOfMapButtonHeight, 0, 0);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                LayoutParams.setMargins(0, mOutOfMapTopBound + mQuadrant1IconCount *
                        mOutOfMapButtonHeight, statusLayoutMargin, 0);
                // The count is raised only after the margin is computed, so the first icon sits
                // right at the bound.
                mQuadrant1IconCount++;
                break;
            case 2:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(0, mOutOfMapTopBound + mQuadrant2IconCount *
                    mOutOfMapButtonHeight, 0, 0);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                LayoutParams.setMargins(statusLayoutMargin, mOutOfMapTopBound + mQuadrant2IconCount *
                        mOutOfMapButtonHeight, 0, 0);
                mQuadrant2IconCount++;
                break;
            case 3:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Bottom quadrants stack upward from mOutOfMapBottomBound by the same step.
                params.setMargins(0, 0, 0, mOutOfMapBottomBound + mQuadrant3IconCount *
                        mOutOfMapButtonHeight);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                LayoutParams.setMargins(statusLayoutMargin, 0, 0, mOutOfMapBottomBound +
                        mQuadrant3IconCount * mOutOfMapButtonHeight +
                        calculateIconStatusBottomMargin());
                mQuadrant3IconCount++;
                break;
            case 4:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.setMargins(0, 0, 0, mOutOfMapBottomBound + mQuadrant4IconCount *
                        mOutOfMapButtonHeight);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                LayoutParams.setMargins(0, 0, statusLayoutMargin, mOutOfMapBottomBound +
                        mQuadrant4IconCount *
                        mOutOfMapButtonHeight + calculateIconStatusBottomMargin());
                mQuadrant4IconCount++;
                break;
        }

        TextView statusTextView = (TextView) outOfMapUserIcon
                .findViewById(R.id.map_out_of_map_avatar_badge_textView);
        int unreadCount = user.getUnreadMessageCount();
        // The badge shows only for other users who have unread messages or an invite; otherwise it
        // is hidden.
        if (!user.isUser() && (unreadCount != 0 || user.hasInvite())) {

            DataHelper helper = Utils.getDataHelper();
            MeetState meetState = helper.getMeetStateById(user.getMeetId());
            AvatarUtils.setupBadgeTextView(mContext.getResources(),
                    statusTextView,
                    unreadCount, meetState.isRunning(), user.hasInvite());
        } else {
            statusTextView.setVisibility(View.GONE);
        }


        mMapContainer.addView(outOfMapUserIcon, params);
        mOutOfMapIcons.add(outOfMapUserIcon);
        mMapContainer.postInvalidate();
    }

    /**
     * Redraw the "Out of Map" icons of the given user.
     */
    public void updateOutOfMapIcon(MapUser user) {
        for (RelativeLayout icon : mOutOfMapIcons) {
            if (icon.getTag(R.id.out_of_map_id).equals(user.getObjectId())) {
                updateOutOfMapIcon(user, icon);
            }
        }
    }

    private void updateOutOfMapIcon(MapUser user, RelativeLayout outOfMapUserIcon) {
        ImageView userIcon = (ImageView) outOfMapUserIcon
                .findViewById(R.id.map_out_of_map_avatar_imageview);
        Bitmap bitmap = user.getAvatar();
        TextView abbrName = (TextView) outOfMapUserIcon.findViewById(R.id.map_out_of_map_avatar_abbr_textView);
        // A null or zero-byte avatar falls back to the default image with the name's abbreviation
        // shown over it.
        if (bitmap == null || bitmap.getByteCount() == 0) {
            // No Bitmap, set default avatar background
            userIcon.setImageResource(R.drawable.recent_drawer_contact_default_avatar);
            // Set first letter of name into avatar
            abbrName.setVisibility(View.VISIBLE);
            String nameAbbr = AvatarUtils.obtainAvatarAbbrString(user.getName());
            abbrName.setText(nameAbbr);
        } else {
            RoundedAvatarDrawable drawable = new RoundedAvatarDrawable(bitmap,
                    bitmap.getHeight(),
                    bitmap.getWidth());
            userIcon.setImageDrawable(drawable);
            abbrName.setVisibility(View.GONE);
        }
    }

    /**
     * Calculate an appropriate bottom margin for "Out of Map" status icon.
     * @return The calculated margin value.
     */
    private int calculateIconStatusBottomMargin() {
        return (int) (ICON_TEXTVIEW_Y_OFFSET_BOTTOM * mScreenDensity);
    }

    /**
     * Process the click event of "Out of Map" icon. Scroll the map to indicate
     * to the updated location of user.
     */
    private void checkOutOfMapClick(String userObjectId, LatLng location) {
        // Tapping the current user's own icon centres on it at zoom 15. Any other user is framed
        // together with the current user.
        if (userObjectId.equals(Utils.getDataHelper().getCurrentUserId())) {
            centerToCurrentUser(location);
        } else {
            centerBetweenUserAndCurrentUser(location);
        }
    }

    /**
     * Center a given user and current user in the middle of the map screen.
     * @param location Location of user.
     */
    private void centerBetweenUserAndCurrentUser(LatLng location) {
        ArrayList<LatLng> positions = new ArrayList<>();
        positions.add(location);

        MapUser currentUser = mMapUserMarkerCache.obtainCurrentUser();
        positions.add(currentUser.getPosition());

        centeringBetweenMarker(positions);
    }

    /**
     * Center on the selected user.
     */
    private void centerToCurrentUser(LatLng location) {
        CameraPosition cameraPos = new CameraPosition.Builder()
                .target(location)
                .bearing(0)
                .tilt(0)
                .zoom(15)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPos);
        mMap.animateCamera(cameraUpdate);
    }

    /**
     * Center all selected markers in the middle of screen.
     * @param positions The position list of all marker.
     */
    public void centeringBetweenMarker(ArrayList<LatLng> positions) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng position : positions) {
            builder.include(position);
        }
        // LatLngBounds.Builder.build() throws if nothing was included, so positions must not be
        // empty. The padding is 90 dp, e.g. 270 px at density 3.
        LatLngBounds bounds = builder.build();
        int padding = (int) (90 * mContext.getResources().getDisplayMetrics().density);

        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    /**
     * Check in which quadrant of the map the marker is hiding.
     * @param markerPoint The point of the marker.
     * @return Quadrant of the marker point, "-1" if it is in the middle of map.
     */
    private int checkMarkerQuadrant(Point markerPoint) {
        int markerQuadrant;
        // Screen y grows downward, so 1 is top right, 2 top left, 3 bottom left and 4 bottom
        // right. Points on a centre line take the first matching case; the exact centre is
        // quadrant 1.
        if (markerPoint.x >= mScreenPoint.x / 2 && markerPoint.y <= mScreenPoint.y / 2) {
            markerQuadrant = 1;
        } else if (markerPoint.x <= mScreenPoint.x / 2 && markerPoint.y <= mScreenPoint.y / 2) {
            markerQuadrant = 2;
        } else if (markerPoint.x <= mScreenPoint.x / 2 && markerPoint.y >= mScreenPoint.y / 2) {
            markerQuadrant = 3;
        } else if (markerPoint.x >= mScreenPoint.x / 2 && markerPoint.y >= mScreenPoint.y / 2) {
            markerQuadrant = 4;
        } else {
            markerQuadrant = -1;
        }

        return markerQuadrant;
    }

    @Override
    protected void onBeforeClusterItemRendered(MapUser person, MarkerOptions markerOptions) {
        // Draw a single person.
        markerOptions.anchor(0.5f, .81f);
        Bitmap bitmap = mIconManager.makeIcon(person, 0);
        if (bitmap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else {
            // The fail listener must be set before rendering starts, because it is called here
            // without a null check.
            mOnClusterRenderFailListener.onClusterRenderFail();
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MapUser> cluster, MarkerOptions markerOptions) {

        markerOptions.anchor(0.5f, .81f);
        Bitmap bitmap = mIconManager.makeIcon(cluster);
        if (bitmap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else {
            mOnClusterRenderFailListener.onClusterRenderFail();
        }
    }

    @Override
    protected void onClusterRendered(Cluster<MapUser> cluster, Marker marker) {
        // Every user in the cluster is re-mapped to the cluster marker and any older entry is
        // dropped. A lookup by user id then finds whichever marker currently shows that user.
        for (MapUser clusterItem : cluster.getItems()) {

            //remove from cache any old user markers
            mMapUserMarkerCache.removeUserByObjectId(clusterItem.getObjectId());

            //add reference to new marker
            mMapUserMarkerCache.put(clusterItem, new MarkerWithPosition(marker));
        }
    }

    @Override
    protected void onClusterItemRendered(MapUser clusterItem, Marker marker) {
        mMapUserMarkerCache.removeUserByObjectId(clusterItem.getObjectId());
        mMapUserMarkerCache.put(clusterItem, new MarkerWithPosition(marker));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Render clusters of more than 1 item below zoom level 19.
        return cluster.getSize() > 1 && mCurrentClusteringZoom < 19;
    }

    public void addEventMarker(EventTable event) {
        // Event markers go straight onto the map, outside the cluster manager, so they are never
        // clustered. They come back after mMap.clear() only through the event cache.
        mMapEventCache.addEvent(event, mMap.addMarker(createEventMarkerOption(event)));
    }

    private MarkerOptions createEventMarkerOption(EventTable event) {

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.img_eventmarkonmap);

        return new MarkerOptions()
                .draggable(false)
                .position(LocationUtils.convertStringToLatLng(event.getDestinationLocation()))
                .icon(bitmapDescriptor);
    }

    public void removeEventMarker(String eventId) {

        Marker marker = mMapEventCache.getMarkerById(eventId);
        if (marker != null) {
            marker.remove();
        }
        // The cache entry is dropped even when no marker was found.
        mMapEventCache.removeEventById(eventId);
    }

    public void startEvent(String eventId) {
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<MapUser>> clusters) {
        // Every cluster change goes to the ViewModifier, which keeps only the latest set.
        mViewModifier.queue(clusters);
    }

    /**
     * Compute the square distance of two points
     * @return The square distance of these 2 points
     */
    private static double distanceSquared(com.google.maps.android.geometry.Point a,
                                          com.google.maps.android.geometry.Point b) {
        // Squared distance, used only for comparison, so no square root is needed.
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    /**
     * Find the cluster point which is closest to the given point.
     * @param clusters Available cluster points
     * @param point The point to compare against
     * @return The closest cluster point, or null if no point is within a distance of 70
     */
    private static com.google.maps.android.geometry.Point findClosestCluster(
            List<com.google.maps.android.geometry.Point> clusters,
            com.google.maps.android.geometry.Point point) {

        com.google.maps.android.geometry.Point closest = null;

        if (clusters == null || clusters.isEmpty()) {
            return closest;
        }

        // Only clusters within 70 projected units qualify; squared distances are compared against
        // 4900. Returns null for a null or empty list, or when nothing is that close.
        double minDistSquared = 70 * 70;
        for (com.google.maps.android.geometry.Point cluster : clusters) {
            double dist = distanceSquared(cluster, point);
            if (dist < minDistSquared) {
                minDistSquared = dist;
                closest = cluster;
            }
        }
        return closest;
    }

    /**
     * Increase the count of running tasks.
     */
    private synchronized void addRunningTaskCount()
    {
        mRunningTaskCount++;
        printMarkerLog("Adding new Task, current count = " + mRunningTaskCount);
    }

    /**
     * Decrease the count of running tasks.
     */
    private synchronized void removeRunningTaskCount()
    {
        mRunningTaskCount--;
        printMarkerLog( "finished a Task, current count = " + mRunningTaskCount);
    }

    public void redrawAllMarkers() {
        printMarkerLog( "redrawAllMarkers");

        mMapUserMarkerCache.clearAllMarkers();

        mMarkers.clear();
        mClusterManager.clearItems();
        mClusterManager.getMarkerManager().clear();
        mGPSCircleOverlay.clear();
        // mMap.clear() also removes event markers and circles. So the circle map is emptied to
        // match and events are re-added from the cache below.
        mMap.clear();

        System.gc();

        Collection<EventTable> events = mMapEventCache.getAllEvents();
        for (EventTable eventTable: events) {
            addEventMarker(eventTable);
        }

        // RenderTask copies the set in its constructor. Clearing mRedrawUserCluster at the start
        // of the next run therefore does not empty this queued task.
        mViewModifier.queue(mRedrawUserCluster);
    }

    public boolean isViewModificationInProgress() {
        return mViewModificationInProgress;
    }

    public void setOnClusterRenderCompleteListener(OnClusterRenderCompleteListener listener) {
        mOnClusterRenderCompleteListener = listener;
    }

    public void setmOnClusterRenderFailListener(OnClusterRenderFailListener listener) {
        mOnClusterRenderFailListener = listener;
    }

    /**
     * Listener used to inform listening class that cluster have finished
     * rendering
     */
    public interface OnClusterRenderCompleteListener {
        void onClusterRenderComplete();
    }

    public interface OnClusterRenderFailListener {
        void onClusterRenderFail();
    }

    /**
     * Creates the markers of a cluster, optionally animating them from a position.
     */
    private class CreateMarkerTask {
        private final Cluster<MapUser> cluster;
        private final Set<MarkerWithPosition> newMarkers;
        private final LatLng animateFrom;

        public CreateMarkerTask(Cluster<MapUser> c, Set<MarkerWithPosition> markersAdded, LatLng animateFrom) {
            this.cluster = c;
            this.newMarkers = markersAdded;
            this.animateFrom = animateFrom;
        }

        private void perform(MarkerModifier markerModifier) {
            // Don't show small clusters. Render the markers inside, instead.
            if (!shouldRenderAsCluster(cluster)) {
                printMarkerLog( "Creating Marker for" + cluster.getSize() + " users");
                for (MapUser item : cluster.getItems()) {
                    // Any marker cached for this user is removed from the item collection first,
                    // so the user is not drawn twice.
                    MarkerWithPosition marker = mMapUserMarkerCache.get(item);
                    if (marker != null) {
                        mClusterManager.getMarkerCollection().remove(marker.marker);
                    }

                    MarkerOptions markerOptions = new MarkerOptions();
                    if (animateFrom != null) {
                        markerOptions.position(animateFrom);
                    } else {
                        markerOptions.position(item.getPosition());
                    }

                    onBeforeClusterItemRendered(item, markerOptions);
                    // Overrides the 0.81 anchor set by onBeforeClusterItemRendered. Single-user
                    // markers anchor at their bottom centre, while clusters keep 0.81.
                    markerOptions.anchor(0.5f, 1.0f);

                    Marker markerObj = mClusterManager.getMarkerCollection().addMarker(markerOptions);
                    MarkerWithPosition markerWithPosition = new MarkerWithPosition(markerObj);
                    if (animateFrom != null) {
                        // The GPS circle goes to the final position at once while the marker
                        // animates toward it.
                        createUserGPSCircle(item.getPosition(), markerObj, item);
                        markerModifier.animate(markerWithPosition, animateFrom,
                                item.getPosition());
                    } else {
                        createUserGPSCircle(markerWithPosition.position, markerObj, item);
                    }
                    // Must follow addMarker, since it re-points the user's cache entry to the new
                    // marker.
                    onClusterItemRendered(item, markerObj);

                    newMarkers.add(markerWithPosition);
                    mRedrawUserCluster.add(cluster);
                    printMarkerLog( "Creating Marker " + markerObj.getId());
                }
                // One decrement per task, not per user, matching the single increment in
                // MarkerModifier.add.
                removeRunningTaskCount();
            } else {
                MarkerOptions markerOptions = new MarkerOptions().
                        position(animateFrom == null ?
                                cluster.getPosition() : animateFrom);
                onBeforeClusterRendered(cluster, markerOptions);
                Marker marker = mClusterManager.getClusterMarkerCollection().addMarker(markerOptions);
                MarkerWithPosition markerWithPosition = new MarkerWithPosition(marker);
                if (animateFrom != null) {
                    markerModifier.animate(markerWithPosition, animateFrom, cluster.getPosition());
                }
                onClusterRendered(cluster, marker);
                newMarkers.add(markerWithPosition);
                mRedrawUserCluster.add(cluster);
                printMarkerLog( "Creating Marker " + marker.getId());
                removeRunningTaskCount();
            }
        }
    }

    private class ChangeMarkerIconTask {
        private final MarkerWithPosition markerWithPosition;
        private final Bitmap bitmap;

        public ChangeMarkerIconTask(MarkerWithPosition markerWithPosition, Bitmap bitmap) {
            this.markerWithPosition = markerWithPosition;
            this.bitmap = bitmap;
        }

        private void perform() {
            if (mMapUserMarkerCache.checkMarkerExists(markerWithPosition) &&
                    bitmap != null) {
                markerWithPosition.marker.setIcon(
                        BitmapDescriptorFactory.
                                fromBitmap(bitmap));
            }
            // Lowered even when the marker is gone or the bitmap is null, so a skipped icon change
            // never leaves the modifier busy.
            removeRunningTaskCount();
        }
    }

    /**
     * Animates a markerWithPosition from one position to another.
     */
    private class AnimationTask extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        private final MarkerWithPosition markerWithPosition;
        private final Marker marker;
        private final LatLng from;
        private final LatLng to;
        private MarkerManager mMarkerManager;
        private boolean mRemoveOnComplete = false;
        private Bitmap mNewBitmap = null;

        private AnimationTask(MarkerWithPosition markerWithPosition, LatLng from, LatLng to) {
            this.markerWithPosition = markerWithPosition;
            this.marker = markerWithPosition.marker;
            this.from = from;
            this.to = to;
        }

        private AnimationTask(MarkerWithPosition markerWithPosition, LatLng from, LatLng to, Bitmap newBitmap) {
            this.markerWithPosition = markerWithPosition;
            this.marker = markerWithPosition.marker;
            this.from = from;
            this.to = to;
            mNewBitmap = newBitmap;
        }

        public void perform() {
            printMarkerLog( "animating marker " + marker.getId() + " from " + from.toString() + " to " + to.toString());
            if (mNewBitmap != null) {
                marker.setIcon(BitmapDescriptorFactory
                        .fromBitmap(mNewBitmap));
            }
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setInterpolator(ANIMATION_INTERP);
            valueAnimator.addUpdateListener(this);
            valueAnimator.addListener(this);
            valueAnimator.start();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A marker queued through animateThenRemove leaves both managers and the cache only
            // after reaching its target. The position is still recorded and the counter lowered
            // exactly once per animation.
            if (mRemoveOnComplete) {
                mMarkerManager.remove(marker);
                mClusterManager.getMarkerManager().remove(marker);
                mMapUserMarkerCache.remove(new MarkerWithPosition(marker));
            }
            markerWithPosition.position = to;
            mMapUserMarkerCache.updateMarkerPosition(markerWithPosition, to);
            removeRunningTaskCount();
        }

        public void removeOnAnimationComplete(MarkerManager markerManager) {
            mMarkerManager = markerManager;
            mRemoveOnComplete = true;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float fraction = valueAnimator.getAnimatedFraction();
            // Latitude is interpolated linearly on the decelerated fraction, so movement slows
            // near the end.
            double lat = (to.latitude - from.latitude) * fraction + from.latitude;
            double lngDelta = to.longitude - from.longitude;

            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + from.longitude;
            LatLng position = new LatLng(lat, lng);
            marker.setPosition(position);
        }
    }

    /**
     * Queues marker creation, removal, animation and icon changes, and performs them
     * in batches on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private class MarkerModifier extends Handler implements MessageQueue.IdleHandler {
        private static final int BLANK = 0;

        private final Lock lock = new ReentrantLock();
        private final Condition busyCondition = lock.newCondition();

        private Queue<CreateMarkerTask> mCreateMarkerTasks = new LinkedList<CreateMarkerTask>();
        private Queue<CreateMarkerTask> mOnScreenCreateMarkerTasks = new LinkedList<CreateMarkerTask>();
        private Queue<Marker> mRemoveMarkerTasks = new LinkedList<Marker>();
        private Queue<Marker> mOnScreenRemoveMarkerTasks = new LinkedList<Marker>();
        private Queue<AnimationTask> mAnimationTasks = new LinkedList<AnimationTask>();
        private Queue<ChangeMarkerIconTask> mChangeMarkerIconTasks = new LinkedList<ChangeMarkerIconTask>();

        /**
         * Whether the idle listener has been added to the UI thread's MessageQueue.
         */
        private boolean mListenerAdded;

        private MarkerModifier() {
            super(Looper.getMainLooper());
            // The running-task counter belongs to the whole renderer. Each RenderTask creates a
            // new modifier, so this line drops any count left over from the previous run.
            mRunningTaskCount = 0;
        }

        /**
         * Creates markers for a cluster some time in the future.
         *
         * @param priority whether this operation should have priority.
         */
        public void add(boolean priority, CreateMarkerTask c) {
            printMarkerLog( "adding new CreateMarkerTask");
            addRunningTaskCount();

            lock.lock();
            // The message is posted while the lock is held, and handleMessage takes the same lock
            // before polling. So the task added below is always queued before the handler can look
            // for it.
            sendEmptyMessage(BLANK);
            if (priority) {
                mOnScreenCreateMarkerTasks.add(c);
            } else {
                mCreateMarkerTasks.add(c);
            }
            lock.unlock();
        }

        /**
         * Removes a markerWithPosition some time in the future.
         *
         * @param priority whether this operation should have priority.
         * @param m        the markerWithPosition to remove.
         */
        public void remove(boolean priority, Marker m) {
            printMarkerLog( "adding new RemoveMarkerTask");
            addRunningTaskCount();

            lock.lock();
            sendEmptyMessage(BLANK);
            if (priority) {
                mOnScreenRemoveMarkerTasks.add(m);
            } else {
                mRemoveMarkerTasks.add(m);
            }
            lock.unlock();
        }

        /**
         * Animates a markerWithPosition some time in the future.
         *
         * @param marker the markerWithPosition to animate.
         * @param from   the position to animate from.
         * @param to     the position to animate to.
         */
        public void animate(MarkerWithPosition marker, LatLng from, LatLng to) {
            printMarkerLog( "adding new AnimateTask");
            addRunningTaskCount();

            // Only reached from CreateMarkerTask.perform, while handleMessage already holds the
            // lock on the main thread; ReentrantLock lets the same thread take it again. No
            // message is posted, because the running handler re-posts itself while isBusy() is
            // true.
            lock.lock();
            mAnimationTasks.add(new AnimationTask(marker, from, to));
            lock.unlock();
        }

        /**
         * Animates a markerWithPosition some time in the future.
         *
         * @param marker the markerWithPosition to animate.
         * @param from   the position to animate from.
         * @param to     the position to animate to.
         * @param newBitmap  change image to new Bitmap
         */
        public void animate(MarkerWithPosition marker, LatLng from, LatLng to, Bitmap newBitmap) {
            printMarkerLog( "adding new AnimateTask");
            addRunningTaskCount();

            lock.lock();
            mAnimationTasks.add(new AnimationTask(marker, from, to, newBitmap));
            lock.unlock();
        }

        /**
         * Animates a markerWithPosition some time in the future, and removes it when the animation
         * is complete.
         *
         * @param marker the markerWithPosition to animate.
         * @param from   the position to animate from.
         * @param to     the position to animate to.
         */
        public void animateThenRemove(MarkerWithPosition marker, LatLng from, LatLng to) {
            printMarkerLog( "adding new AnimateRemoveTask");
            addRunningTaskCount();

            lock.lock();
            AnimationTask animationTask = new AnimationTask(marker, from, to);
            animationTask.removeOnAnimationComplete(mClusterManager.getMarkerManager());
            mAnimationTasks.add(animationTask);
            lock.unlock();
        }

        /**
         * Changes the icon of a markerWithPosition some time in the future.
         *
         * @param bitmap        New Bitmap to the markerWithPosition.
         */
        public void changeIcon(MarkerWithPosition markerWithPosition, Bitmap bitmap) {
            printMarkerLog( "adding new ChangeMarkerIconTask");
            addRunningTaskCount();

            lock.lock();
            mChangeMarkerIconTasks.add(new ChangeMarkerIconTask(markerWithPosition, bitmap));
            lock.unlock();
        }

        @Override
        public void handleMessage(Message msg) {
            // The idle handler is registered at most once per busy period and removed once nothing
            // is left. After that, queueIdle stops posting messages.
            if (!mListenerAdded) {
                Looper.myQueue().addIdleHandler(this);
                mListenerAdded = true;
            }
            removeMessages(BLANK);

            lock.lock();
            try {

                // Perform up to 10 tasks at once.
                for (int i = 0; i < 10; i++) {
                    performNextTask();
                }
                if (!isBusy()) {
                    mListenerAdded = false;
                    Looper.myQueue().removeIdleHandler(this);
                    // Signal any other threads that are waiting.
                    busyCondition.signalAll();
                } else {
                    // Sometimes the idle queue may not be called - schedule up some work regardless
                    // of whether the UI thread is busy or not.
                    sendEmptyMessageDelayed(BLANK, 100);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Perform the next task. Prioritise any on-screen work.
         */
        private void performNextTask() {
            // Precedence is on-screen removals, animations, on-screen creations, off-screen
            // creations, icon changes, then off-screen removals. With every queue empty this does
            // nothing, so running the 10-step loop past the last task has no effect.
            if (!mOnScreenRemoveMarkerTasks.isEmpty()) {
                printMarkerLog("performing remove marker task");
                removeMarker(mOnScreenRemoveMarkerTasks.poll());
            } else if (!mAnimationTasks.isEmpty()) {
                mAnimationTasks.poll().perform();
            } else if (!mOnScreenCreateMarkerTasks.isEmpty()) {
                mOnScreenCreateMarkerTasks.poll().perform(this);
            } else if (!mCreateMarkerTasks.isEmpty()) {
                mCreateMarkerTasks.poll().perform(this);
            } else if (!mChangeMarkerIconTasks.isEmpty()) {
                mChangeMarkerIconTasks.poll().perform();
            } else if (!mRemoveMarkerTasks.isEmpty()) {
                printMarkerLog("performing remove marker task");
                removeMarker(mRemoveMarkerTasks.poll());
            }
        }

        /**
         * Takes the marker off the map through the marker manager and drops its cache entry. Each
         * call balances one addRunningTaskCount from remove().
         */
        private void removeMarker(Marker m) {
            mClusterManager.getMarkerManager().remove(m);
            mMapUserMarkerCache.remove(new MarkerWithPosition(m));
            printMarkerLog("Removed Marker " + m.getId());
            removeRunningTaskCount();
        }

        /**
         * Busy while any queue still holds work or the running-task counter is non-zero. The
         * counter rises when a task is queued and falls only when that task finishes. An animation
         * therefore keeps the modifier busy until onAnimationEnd, not just until it is dequeued.
         */
        public boolean isBusy() {
            return !(mCreateMarkerTasks.isEmpty() && mOnScreenCreateMarkerTasks.isEmpty() &&
                    mOnScreenRemoveMarkerTasks.isEmpty() && mRemoveMarkerTasks.isEmpty() &&
                    mAnimationTasks.isEmpty() && mChangeMarkerIconTasks.isEmpty()) ||
                    mRunningTaskCount != 0;
        }

        /**
         * Blocks the calling thread until all work has been processed.
         */
        public void waitUntilFree() {
            // Blocks until handleMessage has drained every queue and all counted tasks have
            // finished. handleMessage only runs on the main looper, so call this only off the main
            // thread; RenderTask.run does so from the ThreadUtils worker.
            while (isBusy()) {
                // Sometimes the idle queue may not be called - schedule up some work regardless
                // of whether the UI thread is busy or not.
                sendEmptyMessage(BLANK);
                lock.lock();
                try {
                    if (isBusy()) {
                        // handleMessage signals busyCondition only once isBusy() turns false. The
                        // outer loop re-checks after every wake-up and posts another message in
                        // case none is pending.
                        busyCondition.await();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } finally {
                    lock.unlock();
                }
            }
        }

        @Override
        public boolean queueIdle() {
            // When the UI is not busy, schedule some work.
            sendEmptyMessage(BLANK);
            // Returning true keeps this idle handler registered until handleMessage removes it.
            return true;
        }
    }

    /**
     * A cluster-modifications task. This task takes added and removed clusters and renders them.
     */
    private class RenderTask implements Runnable {
        private final Set<Cluster<MapUser>> clusters = new HashSet<>();
        private Runnable mCallback;
        private Projection mProjection;
        private SphericalMercatorProjection mSphericalMercatorProjection;
        private float mMapZoom;

        private RenderTask(Set<? extends Cluster<MapUser>> clusters) {
            this.clusters.addAll(clusters);
        }

        /**
         * A callback to be run when all work has been completed.
         */
        public void setCallback(Runnable callback) {
            this.mCallback = callback;
        }

        public void setProjection(Projection projection) {
            this.mProjection = projection;
        }

        public void setMapZoom(float zoom) {
            this.mMapZoom = zoom;
            // The world width in projected units is 256 * 2^zoom. Using the smaller of the new and
            // previous zoom puts old and new cluster points on the same coarser grid. Example:
            // zooming from 12 to 14 projects both at 256 * 4096 = 1,048,576. mZoom still holds the
            // previous zoom here because run() updates it only at the end.
            this.mSphericalMercatorProjection = new SphericalMercatorProjection(256
                    * Math.pow(2, Math.min(zoom, mZoom)));
        }

        @SuppressLint("NewApi")
        public void run() {
            // CreateMarkerTask refills this set during the run. After completion it holds the
            // clusters just drawn, which redrawAllMarkers queues again.
            mRedrawUserCluster.clear();

            MarkerModifier markerModifier = new MarkerModifier();
            mCurrentClusteringZoom = mMapZoom;
            final float zoom = mMapZoom;
            final boolean zoomingIn = zoom > mZoom;
            final float zoomDelta = zoom - mZoom;

            // This is the same set object as mMarkers, not a copy. removeAll below mutates it, and
            // mMarkers is swapped for newMarkers only at the end.
            final Set<MarkerWithPosition> markersToRemove = mMarkers;
            final LatLngBounds visibleBounds = mProjection.getVisibleRegion().latLngBounds;
            final List<com.google.maps.android.geometry.Point> existingClustersOnScreen;
            if (mClusters != null) {
                existingClustersOnScreen = new ArrayList<com.google.maps.android.geometry.Point>();
                for (Cluster<MapUser> c : mClusters) {
                    if (shouldRenderAsCluster(c) && visibleBounds.contains(c.getPosition())) {
                        com.google.maps.android.geometry.Point point = mSphericalMercatorProjection.toPoint(c.getPosition());
                        existingClustersOnScreen.add(point);
                    }
                }
            } else {
                existingClustersOnScreen = null;
            }

            // Create the new markerWithPosition set.
            final Set<MarkerWithPosition> newMarkers = new HashSet<>();
            printMarkerLog("cluster size is " + clusters.size());
            for (Cluster<MapUser> c : clusters) {
                boolean clusterExists = false;
                printMarkerLog("Checking a cluster with " + c.getSize() + " users");

                boolean onScreen = visibleBounds.contains(c.getPosition());
                // Checking for cluster existence.
                MarkerWithPosition markerWithPosition = mMapUserMarkerCache.
                        findPreviousClusterMarker(c);
                // A cluster that already had a marker in the last render is recreated with
                // priority, starting from that marker's last position.
                if (markerWithPosition != null) {
                    for (MarkerWithPosition newMarker : mMarkers) {
                        if (newMarker.equals(markerWithPosition)) {
                            clusterExists = true;
                            markerModifier.add(true, new CreateMarkerTask(c, newMarkers, newMarker.position));
                        }
                    }
                }

                if (!clusterExists) {
                    // Only clusters that appear on screen while zooming in animate out of the
                    // nearest previously visible cluster. All others are placed directly at their
                    // own position.
                    if (zoomingIn && onScreen) {  // Animate.
                        com.google.maps.android.geometry.Point point = mSphericalMercatorProjection.toPoint(c.getPosition());
                        com.google.maps.android.geometry.Point closest = findClosestCluster(existingClustersOnScreen, point);
                        if (closest != null) {
                            LatLng animateFrom = mSphericalMercatorProjection.toLatLng(closest);
                            markerModifier.add(true, new CreateMarkerTask(c, newMarkers, animateFrom));
                        } else {
                            markerModifier.add(true, new CreateMarkerTask(c, newMarkers, null));
                        }
                    } else {
                        markerModifier.add(onScreen, new CreateMarkerTask(c, newMarkers, null));
                    }
                }
            }
            // The first wait matters because newMarkers is filled on the main thread by
            // CreateMarkerTask. It must be complete before removeAll, or fresh markers would be
            // removed.
            printMarkerLog("retaining " + newMarkers.size() + " markers");
            // Wait for all markers to be added.
            markerModifier.waitUntilFree();

            // Don't remove any markers that were just added. This is basically anything that had
            // a hit in the MarkerCache.
            markersToRemove.removeAll(newMarkers);

            // Find all of the new clusters that were added on-screen. These are candidates for
            // markers to animate from.
            List<com.google.maps.android.geometry.Point> newClustersOnScreen =
                    new ArrayList<com.google.maps.android.geometry.Point>();
            for (Cluster<MapUser> c : clusters) {
                if (shouldRenderAsCluster(c) && visibleBounds.contains(c.getPosition())) {
                    com.google.maps.android.geometry.Point p = mSphericalMercatorProjection.toPoint(c.getPosition());
                    newClustersOnScreen.add(p);
                }
            }

            // Remove the old markers.
            printMarkerLog("removing " + markersToRemove.size() + " markers");
            for (MarkerWithPosition marker : markersToRemove) {
                boolean onScreen = visibleBounds.contains(marker.position);
                // Old markers animate into the nearest new on-screen cluster only when zooming out
                // by less than three levels and only if they are on screen. Otherwise they are
                // simply removed, with on-screen removals getting priority.
                if (!zoomingIn && zoomDelta < 0 && zoomDelta > -3 && onScreen) {
                    // Find a new markerWithPosition that is close to this one, if any.
                    com.google.maps.android.geometry.Point point = mSphericalMercatorProjection.toPoint(marker.position);
                    com.google.maps.android.geometry.Point closest = findClosestCluster(newClustersOnScreen, point);
                    if (closest != null) {
                        LatLng animateTo = mSphericalMercatorProjection.toLatLng(closest);
                        markerModifier.animateThenRemove(marker, marker.position, animateTo);
                    } else {
                        markerModifier.remove(true, marker.marker);
                    }
                } else {
                    markerModifier.remove(onScreen, marker.marker);
                }
            }

            // Wait until finishing removing all markers, and then signaling completion
            // of all marker updates.
            markerModifier.waitUntilFree();

            // State for the next run is published only after both waits, so the next RenderTask
            // compares against what is actually on the map.
            mMarkers = newMarkers;
            mClusters = clusters;
            mZoom = zoom;
            // The callback must already be set; ViewModifier sets it before handing the task to
            // the worker.
            mCallback.run();
        }
    }

    /**
     * Handoff from the main thread to the ViewModifier, and then back from the ViewModifier to the
     * main thread.
     */
    @SuppressLint("HandlerLeak")
    private class ViewModifier extends Handler {
        private static final int RUN_TASK = 0;
        private static final int TASK_FINISHED = 1;
        private RenderTask mNextClusters = null;
        private long mStartTime;

        @Override
        public void handleMessage(Message msg) {
            // A finished task clears the busy flag and notifies the listener. If queue() stored
            // newer clusters meanwhile, it starts them.
            if (msg.what == TASK_FINISHED) {
                printMarkerLog("RenderTask took " + (System.currentTimeMillis() - mStartTime) + "mm");
                mViewModificationInProgress = false;
                if (mOnClusterRenderCompleteListener != null) {
                    mOnClusterRenderCompleteListener.onClusterRenderComplete();
                }
                if (mNextClusters != null) {
                    // Run the task that was queued up.
                    sendEmptyMessage(RUN_TASK);
                }
                return;
            }
            removeMessages(RUN_TASK);

            // While a render runs, newer requests only replace mNextClusters; they start when
            // TASK_FINISHED arrives.
            if (mViewModificationInProgress) {
                // Busy - wait for the callback.
                return;
            }

            if (mNextClusters == null) {
                // Nothing to do.
                return;
            }

            RenderTask renderTask;
            synchronized (this) {
                mStartTime = System.currentTimeMillis();
                renderTask = mNextClusters;
                mNextClusters = null;
                mViewModificationInProgress = true;
            }

            printMarkerLog("start clustering");

            renderTask.setCallback(new Runnable() {
                @Override
                public void run() {
                    sendEmptyMessage(TASK_FINISHED);
                }
            });
            // Projection and zoom are read here on the handler's thread, and the worker uses these
            // copies.
            renderTask.setProjection(mMap.getProjection());
            renderTask.setMapZoom(mMap.getCameraPosition().zoom);
            // Circles are removed before rendering because CreateMarkerTask draws a new circle for
            // every single-user marker it adds.
            clearGPSCircle();
            ThreadUtils.addRunnable(renderTask);
        }

        public void queue(Set<? extends Cluster<MapUser>> clusters) {
            synchronized (this) {
                // Overwrite any pending cluster tasks - we don't care about intermediate states.
                this.mNextClusters = new MapUserRenderer.RenderTask(clusters);
            }
            sendEmptyMessage(RUN_TASK);
        }
    }

    private void printMarkerLog(String log) {
    }
}
