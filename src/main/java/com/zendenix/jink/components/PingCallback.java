/*
 * Receives one boolean network reachability result.
 */
package com.zendenix.jink.components;

public interface PingCallback {
    void onResponse(boolean status);
}
