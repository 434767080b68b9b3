/*
 * Chooses a Quality for this app from its own AppState and a column that joins the other party's
 * AppState with a suffix for distance or condition. The table-backed overloads build the column
 * name as otherApp's string form plus "_near", "_middle", "_far", "_paused" or "_pending_event",
 * resolve it with AppStateColumn.find, and look it up in one static table. Each of them fills that
 * table on first use. The single-argument overload never reads the table.
 */
package com.zendenix.jink.components.location;

import android.location.Location;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

class QualityTable {

    /**
     * Stays null until a table-backed get calls init; it then holds 45 entries, one for each of
     * the three AppStates and fifteen columns.
     */
    private static Table<AppState, AppStateColumn, Quality> mTable;

    /**
     * Codes for the three-argument get; any other value is treated like CONDITION_PENDING_EVENT.
     */
    public static final int CONDITION_PENDING_EVENT = 2561;
    public static final int CONDITION_PAUSED = 2562;

    private QualityTable() {
    }

    /**
     * Initialize the quality tables
     */
    private static void init() {
        // Replaces any earlier table and then fills every row below.
        mTable = HashBasedTable.create();

        // case 1, foreground_*

        // @formatter:off
        mTable.put(AppState.foreground, AppStateColumn.foreground_near, Quality.HIGHEST);
        mTable.put(AppState.foreground, AppStateColumn.foreground_middle, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.foreground_far, Quality.HIGH);
        mTable.put(AppState.foreground, AppStateColumn.foreground_pending_event, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.foreground_paused, Quality.BALANCED);

        mTable.put(AppState.foreground, AppStateColumn.background_near, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.background_middle, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.background_far, Quality.HIGH);
        mTable.put(AppState.foreground, AppStateColumn.background_pending_event, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.background_paused, Quality.BALANCED);

        mTable.put(AppState.foreground, AppStateColumn.disconnect_near, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.disconnect_middle, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.disconnect_far, Quality.HIGH);
        mTable.put(AppState.foreground, AppStateColumn.disconnect_pending_event, Quality.HIGHER);
        mTable.put(AppState.foreground, AppStateColumn.disconnect_paused, Quality.BALANCED);

        // case 2, background_*

        mTable.put(AppState.background, AppStateColumn.foreground_near, Quality.BALANCED);
        mTable.put(AppState.background, AppStateColumn.foreground_middle, Quality.LOW);
        mTable.put(AppState.background, AppStateColumn.foreground_far, Quality.LOWER);
        mTable.put(AppState.background, AppStateColumn.foreground_pending_event, Quality.LOW);
        mTable.put(AppState.background, AppStateColumn.foreground_paused, Quality.LOW);

        mTable.put(AppState.background, AppStateColumn.background_near, Quality.LOW);
        mTable.put(AppState.background, AppStateColumn.background_middle, Quality.LOWER);
        mTable.put(AppState.background, AppStateColumn.background_far, Quality.LOWEST);
        mTable.put(AppState.background, AppStateColumn.background_pending_event, Quality.LOWEST);
        mTable.put(AppState.background, AppStateColumn.background_paused, Quality.LOWEST);

        mTable.put(AppState.background, AppStateColumn.disconnect_near, Quality.LOW);
        mTable.put(AppState.background, AppStateColumn.disconnect_middle, Quality.LOWER);
        mTable.put(AppState.background, AppStateColumn.disconnect_far, Quality.LOWEST);
        mTable.put(AppState.background, AppStateColumn.disconnect_pending_event, Quality.LOWEST);
        mTable.put(AppState.background, AppStateColumn.disconnect_paused, Quality.LOWEST);

        // case 3, disconnect_*

        mTable.put(AppState.disconnect, AppStateColumn.foreground_near, Quality.BALANCED);
        mTable.put(AppState.disconnect, AppStateColumn.foreground_middle, Quality.LOW);
        mTable.put(AppState.disconnect, AppStateColumn.foreground_far, Quality.LOWER);
        mTable.put(AppState.disconnect, AppStateColumn.foreground_pending_event, Quality.LOW);
        mTable.put(AppState.disconnect, AppStateColumn.foreground_paused, Quality.LOW);

        mTable.put(AppState.disconnect, AppStateColumn.background_near, Quality.LOW);
        mTable.put(AppState.disconnect, AppStateColumn.background_middle, Quality.LOWER);
        mTable.put(AppState.disconnect, AppStateColumn.background_far, Quality.LOWEST);
        mTable.put(AppState.disconnect, AppStateColumn.background_pending_event, Quality.LOWEST);
        mTable.put(AppState.disconnect, AppStateColumn.background_paused, Quality.LOWEST);

        mTable.put(AppState.disconnect, AppStateColumn.disconnect_near, Quality.LOW);
        mTable.put(AppState.disconnect, AppStateColumn.disconnect_middle, Quality.LOWER);
        mTable.put(AppState.disconnect, AppStateColumn.disconnect_far, Quality.LOWEST);
        mTable.put(AppState.disconnect, AppStateColumn.disconnect_pending_event, Quality.LOWEST);
        mTable.put(AppState.disconnect, AppStateColumn.disconnect_paused, Quality.LOWEST);
        // @formatter:on
    }

    public static Quality get(AppState app) {
        // Any state other than foreground, including null, yields NONE.
        return app == AppState.foreground ? Quality.HIGHER : Quality.NONE;
    }

    public static Quality get(AppState app, AppStateColumn col) {
        if (mTable == null) {
            init();
        }
        // Guava's Table.get returns null for a pair with no entry.
        return mTable.get(app, col);
    }

    public static Quality get(AppState app, Location location, AppState otherApp, Location otherLocation) {
        // Returned unchanged when any of the four arguments is null, so the table is not touched.
        Quality quality = Quality.BALANCED;
        
        if (app != null && location != null && otherApp != null && otherLocation != null) {
            if (mTable == null) {
                init();
            }
            AppStateColumn col;                                 
            // Android's distanceTo gives metres; example: 1200 m with otherApp background selects
            // "background_middle", and a background app then gets LOWER.
            float distance = location.distanceTo(otherLocation);
            if (distance < 500.0) {
                // under 500 m
                col = AppStateColumn.find(otherApp + "_near");
            } else if (distance >= 500.0 && distance < 2000) {
                // between 500 m and 2 km
                col = AppStateColumn.find(otherApp + "_middle");
            } else {
                // over 2 km away
                col = AppStateColumn.find(otherApp + "_far");
            }
            // Example: a foreground app with a foreground party 300 m away gets HIGHEST.
            quality = get(app, col);
        } 
        
        return quality;
    }

    public static Quality get(AppState app, AppState otherApp, int condition) {
        if (mTable == null) {
            init();
        }
        AppStateColumn col;
        switch (condition) {
            case CONDITION_PAUSED:
                // Example: a background app whose party is foreground and paused gets the
                // "foreground_paused" entry, LOW.
                col = AppStateColumn.find(otherApp + "_paused");
                break;
            case CONDITION_PENDING_EVENT:
            // An unknown code such as 0 selects the pending-event column.
            default:
                col = AppStateColumn.find(otherApp + "_pending_event");
        }
        return get(app, col);
    }

}
