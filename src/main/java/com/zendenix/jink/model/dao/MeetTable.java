/*
 * Stores one meet between a host and a participator as an ORMLite row in the Meet table, with its
 * state, counters, pause flags and timestamps. setState only moves the state to a higher id,
 * resets stateCount when it does, and stamps startedAt the first time the state is running.
 * setUpdatedAt and copyData keep updatedAt from going backwards when another copy is merged in.
 * equals and hashCode depend on objectId alone.
 */
package com.zendenix.jink.model.dao;

import com.zendenix.jink.components.location.AppState;
import com.zendenix.jink.model.MeetState;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Meet")
public class MeetTable {
	@DatabaseField(canBeNull = false, id = true)
	private String objectId;
	@DatabaseField
	private String host;
	@DatabaseField
	private String participator;
	/**
	 * Stored names that are not a MeetState constant load as UNKNOWN; a null state is written with
	 * the column default PENDING.
	 */
	@DatabaseField(defaultValue = "PENDING", dataType = DataType.ENUM_STRING, unknownEnumName = "UNKNOWN")
	private MeetState state;
	@DatabaseField
	private int stateCount; 
	@DatabaseField(defaultValue = "0")
	private int pauseCount;
	@DatabaseField(defaultValue = "true")
	private boolean isActive = true;
	@DatabaseField(defaultValue = "false")
	private boolean isPaused;
	/**
	 * Dates are stored as text to the second, so milliseconds are lost when a row is read back.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date lastResumeTime;

	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date createdAt;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date updatedAt;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date startedAt;
	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	private Date endTime;

	/**
	 * Not a column, so it is not persisted and reloaded rows start in the foreground.
	 */
	private AppState appState = AppState.foreground;

	public MeetTable() {
	}

	public MeetTable(String objectId) {
		this.setObjectId(objectId);
	}

	public String getObjectId() {
		return objectId;
	}

	public MeetState getState() {
		return state == null ? MeetState.UNKNOWN : state;
	}

	// The state only moves forward; a lower or equal state is ignored.
	public void setState(MeetState state) {
		if (state == null)
			throw new NullPointerException("Cannot set event state by null");
		// States are ordered by getId: from id 2, passing id 3 stores it and zeroes stateCount,
		// while passing id 2 or 1 changes neither.
		if (this.state == null || state.getId() > this.state.getId()) {
			this.state = state;
			this.setStateCount(0);
		}
		// Runs even when the new state was ignored, and only sets startedAt while it is null, so
		// the first running time is kept.
		if (this.state.isRunning() && startedAt == null)
			this.setStartedAt(new Date());
	}

	/**
	 * Unlike the enum overload, this throws for an id that is undefined or not above the current
	 * id; with no current state, any id goes to find.
	 */
	public void setState(int id) {
		if (state != null
				&& (!MeetState.isDefined(id) || id <= state.getId()))
			throw new EnumConstantNotPresentException(MeetState.class,
					"Cannot set event state by unknown id: " + id);
		this.state = MeetState.find(id);
		this.setStateCount(0);
		if (this.state.isRunning() && startedAt == null)
			this.setStartedAt(new Date());
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setParticipator(String participator) {
		this.participator = participator;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	// Only accepts a newer timestamp.
	public void setUpdatedAt(Date updatedAt) {
		// A null, equal or older date is dropped: with 10:00:05 stored, passing 10:00:03 keeps
		// 10:00:05.
		if (updatedAt != null
				&& (this.updatedAt == null || updatedAt.getTime() > this.updatedAt
						.getTime()))
			this.updatedAt = updatedAt;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(Date startedAt) {
		this.startedAt = startedAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public String getHost() {
		return host;
	}

	public String getParticipator() {
		return participator;
	}

	public int getStateCount() {
		return stateCount;
	}

	public void setStateCount(int stateCount) {
		this.stateCount = stateCount;
	}

	public int getPauseCount() {
		return pauseCount;
	}

	public void setPauseCount(int pauseCount) {
		this.pauseCount = pauseCount;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public Date getLastResumeTime() {
		return lastResumeTime;
	}

	public void setLastResumeTime(Date lastResumeTime) {
		this.lastResumeTime = lastResumeTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * Leaves objectId, state, pause data and start and end times unchanged, and updatedAt only
	 * advances.
	 */
	public void copyData(MeetTable event) {
		this.setHost(event.getHost());
		this.setParticipator(event.getParticipator());
		this.setStateCount(event.getStateCount());
		this.setCreatedAt(event.getCreatedAt());
		this.setUpdatedAt(event.getUpdatedAt());
	}

	/**
	 * Returns null when myObjectId is neither the host nor the participator.
	 */
	public String getOtherUserObjectId(String myObjectId) {
		return isHostObjectId(myObjectId) ? getParticipator()
				: isParticipatorObjectId(myObjectId) ? getHost() : null;
	}

	public boolean isHostObjectId(String objectId) {
		return getHost() != null && getHost().equals(objectId);
	}

	public boolean isParticipatorObjectId(String objectId) {
		return getParticipator() != null && getParticipator().equals(objectId);
	}

	public void setAppState(AppState appState) {
		if (appState == null)
			return;
		this.appState = appState;
	}

	public AppState getAppState() {
		return this.appState;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof MeetTable) {
			MeetTable that = (MeetTable) o;
			return that.getObjectId().equals(this.getObjectId());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Adds each character code to 17, so equal ids hash alike: "ab" gives 17+97+98=212, and
		// ids with the same characters in any order share a hash.
		if (this.objectId != null) {
			int hash = 17;
			for(int i=0; i < this.objectId.length(); i++){
				hash += (int)this.objectId.charAt(i);
			}
			return hash;
		} else
			return super.hashCode();
	}
}
