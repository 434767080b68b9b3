/*
 * Contract for computing a meet's next state from its stored record and both users' current
 * locations.
 */
package com.zendenix.jink.components;

import android.location.Location;

import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;

public interface StateAlgorithm {

	public MeetState getNextState(MeetTable meetTable, Location friendLocation, Location currentUserLocation);
}
