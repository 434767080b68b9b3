/*
 * Decides a meet's next state from the distance between two users' locations, measured against the
 * larger of their two GPS accuracy radii. getNextState returns UNKNOWN if any input is null,
 * otherwise dispatches on the stored state (INITIATING, ACTIVE or START) to a handler, and returns
 * any other state unchanged. Each handler returns UNKNOWN while no transition is due, saving a
 * running count in the meet's stateCount through DataHelper between calls. The INITIATING handler
 * also counts failed readings per meet in memory, keyed by object id.
 */
package com.zendenix.jink.components;

import android.location.Location;
import android.util.Log;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.MeetState;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.utils.Utils;

import java.util.HashMap;

public class SimpleStateAlgorithm implements StateAlgorithm {
	
	/**
	 * In metres. In START, readings nearer than this push the meet toward MEET and farther ones
	 * pull it back.
	 */
	private static final int MEET_DISTANCE_THRESHOLD = 45;
	
	/**
	 * In metres. INITIATING and ACTIVE count a reading only when the distance beats this by more
	 * than START_CONDITION_BASELINE times the accuracy.
	 */
	private static final int START_DISTANCE_THRESHOLD = 80;

	private static final float START_CONDITION_BASELINE = 2.0f;
	
	/**
	 * ACTIVE moves to START once the stored counter exceeds this, which is the third qualifying
	 * reading from zero.
	 */
	private static final int START_ALGORITHM_THRESHOLD = 2;
	
	/**
	 * INITIATING falls back to ACTIVE on the sixth reading that does not qualify.
	 */
	private static final int ATTEMPT_THRESHOLD = 5;
	
	/**
	 * INITIATING moves to START on the fourth qualifying reading when the stored count starts at
	 * zero.
	 */
	private static final int COUNT_THRESHOLD = 3;
	
	/**
	 * START moves to MEET once the clamped running sum exceeds this.
	 */
	private static final int MEET_CONDITION_BASELINE = 5;
	
	private DataHelper mDataHelper = Utils.getDataHelper();
	
	/**
	 * Counts readings that failed to qualify while INITIATING, per meet object id. It lives only
	 * in this instance, is never persisted, and its entry is removed when INITIATING resolves.
	 */
	private HashMap<String, Integer> mInitialStateAttempts = new HashMap<String, Integer>();
	
	public SimpleStateAlgorithm () {
		
	}

	@Override
	public MeetState getNextState(MeetTable meetTable, Location friendLocation,
			Location currentUserLocation) {
		
		MeetState nextState = MeetState.UNKNOWN;
		
		if (!isReadyForStateChange(meetTable, friendLocation, currentUserLocation)) {
			return nextState;
		}

		switch(meetTable.getState()) {
			case INITIATING:
				nextState = getNextStateFromInitial(meetTable, friendLocation, currentUserLocation);
				break;
			case ACTIVE:
				nextState = getNextStateFromActive(meetTable, friendLocation, currentUserLocation);
				break;
			case START:
				nextState = getNextStateFromStart(meetTable, friendLocation, currentUserLocation);
				break;
			default:
				nextState = meetTable.getState();
				break;
		}
		
		return nextState;
	}
	
	public MeetState getNextStateFromInitial (MeetTable meetTable, Location friendLocation, Location currentUserLocation) {

		MeetState nextState = MeetState.UNKNOWN;
		
		if (meetTable.getState().isInitiating()) {
			
			int counter = meetTable.getStateCount();
			
			float distance = currentUserLocation.distanceTo(friendLocation);
			float accuracy = Math.max(friendLocation.getAccuracy(), currentUserLocation.getAccuracy());

			// Location reports 0 when it has no accuracy estimate. Returning here also prevents a
			// division by zero below.
			if (accuracy == 0) {
				return nextState;
			}

			float r = distance - START_DISTANCE_THRESHOLD;
			r = (r < 0.0f) ? 0.0f : r; 

			int attemptCount = (mInitialStateAttempts.get(meetTable.getObjectId()) == null) ? 0 : 
								mInitialStateAttempts.get(meetTable.getObjectId());
			
			// Example: a distance of 200 m with accuracy 30 m gives r = 120 and a ratio of 4 > 2,
			// so the reading counts. At accuracy 70 m the ratio is about 1.7, so it is counted as
			// an attempt instead.
			if (r > 0 &&
					( r / accuracy ) > START_CONDITION_BASELINE) {
				
				++counter;
				
				// The raised count is saved only when no transition happens. On START this handler
				// does not write it.
				if (counter > COUNT_THRESHOLD) {
					nextState = MeetState.START;
					
					mInitialStateAttempts.remove(meetTable.getObjectId());
				}
				else {				
					meetTable.setStateCount(counter);
					
					mDataHelper.createOrUpdateMeet(meetTable);
				}
			}
			else {
				// Qualifying readings never reset the attempt count, so attempts add up across the
				// whole INITIATING phase.
				++attemptCount;
				
				if (attemptCount > ATTEMPT_THRESHOLD) {
					nextState = MeetState.ACTIVE;
					
					mInitialStateAttempts.remove(meetTable.getObjectId());
				}
				else {
					mInitialStateAttempts.put(meetTable.getObjectId(), attemptCount);
				}
			}
		}
				
		return nextState;
	}

	public MeetState getNextStateFromActive (MeetTable meetTable, Location friendLocation,
			Location currentUserLocation) {
		
		MeetState nextState = MeetState.UNKNOWN;
		
		if (meetTable.getState().isActive()) {
			
			int counter = meetTable.getStateCount();
			
			float distance = currentUserLocation.distanceTo(friendLocation);
			float accuracy = Math.max(friendLocation.getAccuracy(), currentUserLocation.getAccuracy());
			
			if (accuracy == 0) {
				return nextState;
			}
			
			float r = distance - START_DISTANCE_THRESHOLD;
			
			// Here r is not clamped, so a negative r gives a negative ratio that simply fails the
			// test. Readings that fail leave the counter untouched.
			if (( r / accuracy ) > START_CONDITION_BASELINE) {
				
				++counter;

				if (counter > START_ALGORITHM_THRESHOLD) {
					nextState = MeetState.START;
				}
				else {
					meetTable.setStateCount(counter);
					
					mDataHelper.createOrUpdateMeet(meetTable);
				}
			}
		}
		
		return nextState;
	}
	
	public MeetState getNextStateFromStart (MeetTable meetTable, Location friendLocation,
			Location currentUserLocation) {

		MeetState nextState = MeetState.UNKNOWN;
		
		if (meetTable.getState().isStart()) {
			
			int summation = meetTable.getStateCount();
			
			float distance = currentUserLocation.distanceTo(friendLocation);
			float accuracy = Math.max(friendLocation.getAccuracy(), currentUserLocation.getAccuracy());
			
			if (accuracy == 0) {
				return nextState;
			}
			
			float r = (float) MEET_DISTANCE_THRESHOLD - distance;
				
			// Example: distance 15 m with accuracy 10 m gives r = 30 and condition 30, enough for
			// MEET at once. Distance 60 m with accuracy 20 m gives r = -15, and -7.5 truncates to
			// -7.
			int condition = (int) (( r / accuracy ) * 10);

			Log.i("Event", "meet, event = " + meetTable.getObjectId() + "　condition = " + condition );
			
			summation += condition;
			// Clamping at zero stops a run of far readings from building a deficit that later
			// close readings would have to repay.
			summation = (summation < 0) ? 0 : summation; 
			
			Log.i("Event", "meet, event = " + meetTable.getObjectId() + "　summation = " + summation );
			
			if (summation > MEET_CONDITION_BASELINE) {
				nextState = MeetState.MEET;
			}
			else {
				meetTable.setStateCount(summation);

				mDataHelper.createOrUpdateMeet(meetTable);
			}
		}
		
		return nextState;
	}
	
	private boolean isReadyForStateChange (MeetTable meetTable, Location friendLocation,
			Location currentUserLocation) {
		
		boolean readiness = true;
		
		if (meetTable == null || friendLocation == null || currentUserLocation == null) {
			readiness = false;
		}
		
		return readiness;
	}
}
