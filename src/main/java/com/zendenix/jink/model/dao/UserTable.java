/*
 * Stores one user as an ORMLite row in the User table, with profile text, avatar bytes, meet and
 * chat links, activity flags and timestamps. Data comes either from another UserTable through
 * copyData or from a server GsonUser. For a GsonUser, copyDataWithoutAvatar fills the plain fields
 * first, then the avatar is fetched by objectId and the result is reported through
 * SetDataCallback. equals and hashCode depend on objectId alone.
 */
package com.zendenix.jink.model.dao;

import android.graphics.Bitmap;

import com.zendenix.jink.components.backend.JinkClientException;
import com.zendenix.jink.components.backend.UserAvatarResultListener;
import com.zendenix.jink.components.network.Result;
import com.zendenix.jink.model.JinkVersionCode;
import com.zendenix.jink.model.gson.GsonUser;
import com.zendenix.jink.utils.Utils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.util.Date;

@DatabaseTable(tableName = "User")
public class UserTable {
	@DatabaseField(canBeNull = false, id = true)
	private String objectId;
	@DatabaseField
	private String location;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date meetUpdateTime;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date meetStartTime;
	@DatabaseField(canBeNull = false)
	private boolean isSelect = true;
	@DatabaseField
	private String name;
	@DatabaseField
	private boolean active;
	@DatabaseField
	private String phone;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] avatar;
	@DatabaseField
	private String avatarUrl;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date createdAt;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date updatedAt;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date avatarUpdatedAt;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date lastActivityTime;
	
	@DatabaseField
	private String meetId;

	@DatabaseField
	private String versionCode;
	
	@DatabaseField
	private boolean isUserActivated;
	/**
	 * Starts true in a new object, as isSelect does.
	 */
	@DatabaseField
	private boolean isContactOnly = true;
	
	/**
	 * Kept as a long, unlike the other times, which are stored as text to the second.
	 */
	@DatabaseField
	private long locationUpdateTime;
	
	@DatabaseField
	private String chatRoomId;

	/**
	 * Gives the created, updated and last-activity times one shared instant.
	 */
	public UserTable() {
		Date current = new Date();
		this.setCreatedAt(current);
		this.setUpdatedAt(current);
		this.setLastActivityTime(current);
	}

	/**
	 * Does not chain to the no-argument constructor, so all three timestamps stay null here.
	 */
	public UserTable(String objectId) {
		this.setObjectId(objectId);
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public void setAvatar(byte[] avatar) {
		// Null or zero-length arrays are ignored, so an existing avatar is kept.
		if (avatar != null && avatar.length > 0)
			this.avatar = avatar;
	}

	public void setAvatar(Bitmap avatar) {
		// Encodes as PNG at quality 100; the field is assigned only after encoding ends, so any
		// exception, such as from a null bitmap, leaves the old avatar in place.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
			this.avatar = baos.toByteArray();
		} catch (Exception e) {}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setMeetId(String meetId) {
		this.meetId = meetId;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setAvatarUpdatedAt(Date avatarUpdatedAt) {
		this.avatarUpdatedAt = avatarUpdatedAt;
	}

	public void setLastActivityTime(Date lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}

	public String getObjectId() {
		return objectId;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public String getName() {
		// Falls back to the phone number when no name is set.
		return name != null ? name : phone;
	}

	public String getPhone() {
		return phone;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getLastActivityTime() {
		return lastActivityTime;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public Date getAvatarUpdatedAt() {
		return avatarUpdatedAt;
	}

	public String getMeetId() {
		return meetId;
	}

	/**
	 * Returns the same flag as isActive.
	 */
	public boolean getActive() {
		return this.active;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getMeetUpdateTime() {
		return meetUpdateTime;
	}

	public void setMeetUpdateTime(Date eventUpdateTime) {
		this.meetUpdateTime = eventUpdateTime;
	}

	public Date getMeetStartTime() {
		return meetStartTime;
	}

	public void setMeetStartTime(Date eventStartTime) {
		this.meetStartTime = eventStartTime;
	}

	public boolean isContactOnly() {
		return isContactOnly;
	}

	public void setContactOnly(boolean isContactOnly) {
		this.isContactOnly = isContactOnly;
	}

	public boolean isUserActivated() {
		return isUserActivated;
	}

	public void setUserActivated(boolean isUserActivated) {
		this.isUserActivated = isUserActivated;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	/**
	 * Because getName falls back to phone, a source with no name writes its phone into this name.
	 * updatedAt is copied even when it is older or null.
	 */
	public void copyData(UserTable user) {
		this.setName(user.getName());
		this.setPhone(user.getPhone());
		this.setMeetId(user.getMeetId());
		if (user.getAvatar() != null)
			this.setAvatar(user.getAvatar());
		this.setUpdatedAt(user.getUpdatedAt());
	}

	/**
	 * Same as copyData(UserTable), except that meetId keeps its current value.
	 */
	public void copyDataWithoutMeetId(UserTable user) {
		this.setName(user.getName());
		this.setPhone(user.getPhone());
		if (user.getAvatar() != null)
			this.setAvatar(user.getAvatar());
		this.setUpdatedAt(user.getUpdatedAt());
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isUserSupportPendingExpire() {
		return JinkVersionCode.isVersionSupportPendingExpire(this.versionCode);
	}

	public void copyData(GsonUser gsonUser) {
		copyData(gsonUser, null);
	}

	/**
	 * Plain fields are copied first so that objectId holds the server id before it is used for the
	 * avatar fetch. The URL only decides whether to fetch; with no URL, done is called at once on
	 * the calling thread.
	 */
	public void copyData(GsonUser gsonUser, final SetDataCallback callback) {
		this.copyDataWithoutAvatar(gsonUser);

		String avatarUrl = gsonUser.getAvatarUrl();
		if (avatarUrl != null && !avatarUrl.isEmpty()) {
			Utils.getDataHelper().backendGetUserAvatar(this.objectId, new UserAvatarResultListener() {
				private void incomplete() {
					if(callback != null)
						callback.incomplete(UserTable.this);
				}
				@Override
				public void onResult(byte[] result) {
					// A null result counts as incomplete and leaves the avatar as it was.
					if (result == null) {
						incomplete();
					} else {
						UserTable.this.setAvatar(result);
						if(callback != null)
							callback.done(UserTable.this);
					}
				}
				@Override
				public void onError(JinkClientException e) {
					incomplete();
				}
				@Override
				public void onFailure(Result result) {
					incomplete();
				}
				@Override
				public void onTimeout(JinkClientException e) {
					incomplete();
				}
			});
		} else {
			// there's no avatar
			if(callback != null)
				callback.done(this);
		}
	}

	public void copyDataWithoutAvatar(GsonUser gsonUser) {
		// The server's active flag goes to isUserActivated; the active field is not changed.
		this.setObjectId(gsonUser.getId());
		this.setName(gsonUser.getName());
		this.setPhone(gsonUser.getPhone());
		this.setUpdatedAt(gsonUser.getUpdatedAt());
		this.setCreatedAt(gsonUser.getCreatedAt());
		this.setVersionCode(gsonUser.getVersion());
		this.setUserActivated(gsonUser.getActive());
	}

	public long getLocationUpdateTime() {
		return locationUpdateTime;
	}

	public void setLocationUpdateTime(long locationUpdateTime) {
		this.locationUpdateTime = locationUpdateTime;
	}
	
	public String getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof UserTable) {
			UserTable that = (UserTable) o;
			// Two instances with null ids are equal only when they are the same object.
			return that == this || (that.getObjectId() != null && that.getObjectId().equals(this.getObjectId()));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Adds each character code to 31: "ab" gives 31+97+98=226.
		if (this.objectId != null) {
			int hash = 31;
			for(int i=0; i < this.objectId.length(); i++){
				hash += (int)this.objectId.charAt(i);
			}
			return hash;
		} else
			return super.hashCode();
	}
	
	/**
	 * incomplete forwards to done by default, so a caller that overrides only done is told the
	 * result whether or not the avatar fetch succeeded.
	 */
	public static abstract class SetDataCallback {
		public void incomplete(UserTable user) {
			done(user);
		}
		public abstract void done(UserTable user);
	}
}
