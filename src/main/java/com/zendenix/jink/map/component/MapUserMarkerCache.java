/*
 * Maps each user shown on the map to the clustering marker that currently draws them, or to null
 * when that user has no marker. This lets the renderer find, reuse, move and drop markers. One
 * shared instance comes from getInstance, and most reads and writes go through a single
 * ReentrantLock. Several users can point to the same MarkerWithPosition when they are clustered,
 * so marker-based queries collect every key whose value matches. Lookups by objectId are linear
 * scans over the keys rather than hash lookups.
 */
package com.zendenix.jink.map.component;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.MarkerWithPosition;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MapUserMarkerCache {

    /**
     * Created lazily on the first getInstance call and then returned for every later call.
     */
    private static MapUserMarkerCache mInstance = null;
    /**
     * A null value means the user is known but has no marker on the map; clearAllMarkers produces
     * these, and getAllUsersWithMarker and getAllUniqueMarker filter them out.
     */
    private HashMap<MapUser, MarkerWithPosition> mCache = new HashMap<>();
    private final Lock lock = new ReentrantLock();

    public static MapUserMarkerCache getInstance(){
        if(mInstance == null){
            mInstance = new MapUserMarkerCache();
        }
        return mInstance;
    }

    public MapUser obtainCurrentUser(){
        return getUserByObjectid(Utils.getDataHelper().getCurrentUserId());
    }

    /**
     * Drops every user bound to this marker; getAllUserInMarker takes the same lock again, which a
     * ReentrantLock allows for the thread already holding it.
     */
    public void remove(MarkerWithPosition m){
        lock.lock();
        for(MapUser user : getAllUserInMarker(m)){
            mCache.remove(user);
        }
        lock.unlock();
    }

    /**
     * Remove data in cache
     *
     * @param item item to be removed
     */
    public void remove(MapUser item){
        lock.lock();
        mCache.remove(item);
        lock.unlock();
    }

    /**
     * get value in cache
     * @param item key item to get value
     * @return value
     */
    public MarkerWithPosition get(MapUser item){
        lock.lock();
        // Returns null both when the user is absent and when the user is present with no marker.
        MarkerWithPosition m = mCache.containsKey(item) ? mCache.get(item) : null;
        lock.unlock();
        return m;
    }

    /**
     * get value by user id
     * @param objectId objectId of user
     * @return value from that user
     */
    public MarkerWithPosition get(String objectId){
        lock.lock();
        // Matches by objectId, so a different MapUser instance with the same id still finds the
        // entry; the lock is released before the early return so every exit frees it.
        for(MapUser user : mCache.keySet()){
            if(user.getObjectId().equals(objectId)){
                lock.unlock();
                return mCache.get(user);
            }
        }
        lock.unlock();
        return null;
    }

    /**
     * put value into cache
     * @param item key item
     * @param m value to put
     */
    public void put(MapUser item, MarkerWithPosition m){
        lock.lock();
        mCache.put(item, m);
        lock.unlock();
    }

    /**
     * clear the HashMap
     */
    public void clear(){
        lock.lock();
        mCache.clear();
        lock.unlock();
    }

    /**
     * clear all markers from HashMap
     */
    public void clearAllMarkers(){
        lock.lock();
        // Keeps every user but detaches their markers; replacing the value of an existing key is
        // not a structural change to a HashMap, so doing it while iterating keySet is allowed.
        for(MapUser item : mCache.keySet()){
            mCache.put(item, null);
        }
        lock.unlock();
    }

    /**
     * get a MapUser by using the objectId
     * @param objectId
     * @return the mapUser, or null if not found
     */
    public MapUser getUserByObjectid(String objectId){
        lock.lock();
        for(MapUser user : mCache.keySet()){
            if(user.getObjectId().equals(objectId)){
                lock.unlock();
                return user;
            }
        }
        lock.unlock();
        return null;
    }

    /**
     * The lookup and the removal each take the lock separately.
     */
    public void removeUserByObjectId(String objectId){
        MapUser removeUser = getUserByObjectid(objectId);
        if(removeUser != null){
            remove(removeUser);
        }
    }

    /**
     * Return all keys from HashMap
     * @return KeySet
     */
    public Set<MapUser> getAllUsers(){
        // Returns the map's live key view rather than a copy, read without the lock, so callers
        // see later additions and removals.
        return mCache.keySet();
    }

    /**
     * get all users who are in event
     */
    public List<MapUser> getAllEventUsers(){
        lock.lock();
        List<MapUser> users = new ArrayList<>();
        for(MapUser user : mCache.keySet()){
            // Event users are the keys whose isChat() is false.
            if(!user.isChat()){
                users.add(user);
            }
        }
        lock.unlock();
        return users;
    }

    /**
     * get all users who are in chat list
     */
    public List<MapUser> getAllChatUsers(){
        lock.lock();
        List<MapUser> users = new ArrayList<>();
        for(MapUser user : mCache.keySet()){
            // Chat users exclude entries where isUser() is true.
            if(user.isChat() && !user.isUser()){
                users.add(user);
            }
        }
        lock.unlock();
        return users;
    }

    /**
     * Return size of HashMap
     * @return Size
     */
    public int getAllUsersSize(){
        return mCache.keySet().size();
    }

    /**
     * get all users who are have marker in mapView
     */
    public List<MapUser> getAllUsersWithMarker(){
        lock.lock();
        List<MapUser> userList = new ArrayList<MapUser>();
        for(MapUser user : mCache.keySet()){
            if(mCache.get(user) != null){
                userList.add(user);
            }
        }
        lock.unlock();
        return userList;
    }

    /**
     * used to find marker for user list
     * @param objectId
     */
    public MarkerWithPosition getUserMarkerById(String objectId){
        MapUser theUser = getUserByObjectid(objectId);
        // Returns null when no user has this id or when that user currently has no marker.
        if(theUser != null && mCache.get(theUser) != null){
            return mCache.get(theUser);
        }else
            return null;
    }

    /**
     * get all users binding into a given marker
     * @param m
     */
    public ArrayList<MapUser> getAllUserInMarker(MarkerWithPosition m){
        lock.lock();
        Iterator<Map.Entry<MapUser, MarkerWithPosition>> iterator = mCache.entrySet().iterator();
        ArrayList<MapUser> users = new ArrayList<>();
        while(iterator.hasNext()){
            Map.Entry<MapUser, MarkerWithPosition> entry = iterator.next();
            if(entry.getValue() != null){
                // Uses MarkerWithPosition.equals, so a user counts only when their value matches m
                // under that comparison.
                if(entry.getValue().equals(m)){
                    users.add(entry.getKey());
                }
            }
        }
        lock.unlock();
        return users;
    }

    /**
     * Unlike getAllUserInMarker, this compares the underlying map Marker and gathers the matching
     * users into a cluster centred on that marker's position.
     */
    public StaticCluster<MapUser> getUsersInMarker(Marker m){
        lock.lock();
        Iterator<Map.Entry<MapUser, MarkerWithPosition>> iterator = mCache.entrySet().iterator();
        StaticCluster<MapUser> users = new StaticCluster<>(m.getPosition());
        while(iterator.hasNext()){
            Map.Entry<MapUser, MarkerWithPosition> entry = iterator.next();
            if(entry.getValue() != null) {
                if (entry.getValue().marker.equals(m)) {
                    users.add(entry.getKey());
                }
            }
        }
        lock.unlock();
        return users;
    }

    public HashSet<MarkerWithPosition> getAllUniqueMarker(){
        lock.lock();
        HashSet<MarkerWithPosition> markers = new HashSet<>();
        // The HashSet collapses users that share a marker into one entry, and the null of
        // marker-less users is removed.
        markers.addAll(mCache.values());
        markers.remove(null);
        lock.unlock();
        return markers;
    }

    /**
     * Looks the key up by objectId, so passing a different MapUser object with the same id still
     * removes the cached one.
     */
    public void removeUser(MapUser user){
        MapUser removeUser = this.getUserByObjectid(user.getObjectId());
        if(removeUser != null){
            remove(removeUser);
        }
    }

    /**
     * Returns an existing marker only when every user in the cluster already has one, all of them
     * share the same marker id, and that marker holds exactly the cluster's size. For example, if
     * A and B both map to marker M and M holds only them, M is returned; if M also held C, then 3
     * != 2 and the result is null. An empty cluster also yields null, since no marker holds zero
     * users by this count.
     */
    public MarkerWithPosition findPreviousClusterMarker(Cluster<MapUser> cluster){
        MarkerWithPosition markerWithPosition = null;
        for(MapUser user : cluster.getItems()){
            MarkerWithPosition markerData = getUserMarkerById(user.getObjectId());

            if(markerData == null){
                return null;
            }

            if(markerWithPosition == null){
                markerWithPosition = markerData;
            }else if(markerData != null){
                if(!markerWithPosition.marker.getId().equals(markerData.marker.getId())){
                    return null;
                }
            }
        }

        if(getAllUserInMarker(markerWithPosition).size() != cluster.getSize()){
            return null;
        }

        return markerWithPosition;
    }

    public void updateMarkerPosition(MarkerWithPosition marker, LatLng position){
        lock.lock();
        // Users in one cluster share the same marker object, so updating its position here is seen
        // through every key that points to it.
        for(MarkerWithPosition m : mCache.values()){
            if(m != null){
                if(m.equals(marker)){
                    m.position = position;
                }
            }
        }
        lock.unlock();
    }

    public boolean checkMarkerExists(MarkerWithPosition marker){
        lock.lock();
        for(MarkerWithPosition m : mCache.values()){
            if(m != null){
                // Compares map marker ids instead of MarkerWithPosition.equals.
                if(m.marker.getId().equals(marker.marker.getId())){
                    lock.unlock();
                    return true;
                }
            }
        }
        lock.unlock();
        return false;
    }

    /**
     * Entries with isUser() true are always kept; any other entry is dropped when it has no meet
     * id or when its meet state is dead or unknown. Removal goes through the iterator so the key
     * set can shrink during the loop.
     */
    public void checkAndRemoveUsers(){
        lock.lock();
        DataHelper dataHelper = Utils.getDataHelper();
        Iterator<MapUser> it = mCache.keySet().iterator();
        while(it.hasNext()) {
            MapUser user = it.next();
            if(!user.isUser()){
                if(user.getMeetId() != null){
                    MeetState state = dataHelper.getMeetStateById(user.getMeetId());
                    if(state.isDead() || state.isUnknown()){
                        it.remove();
                    }
                }else{
                    it.remove();
                }
            }
        }
        lock.unlock();
    }

}
