/*
 * Receives location fixes with a notify flag, and changes in whether GPS is on.
 */
package com.zendenix.jink.components.location;

import android.location.Location;

public interface LocationAdapter {
    void onLocationChanged(Location location, boolean isShouldNotify);

    boolean onGPSToggled(boolean isConnected);
}
