/*
 * Splits a boolean ping result into onConnected, which subclasses must supply, and onDisconnected,
 * which does nothing unless overridden.
 */
package com.zendenix.jink.components;

public abstract class PingNetwork implements PingCallback {
    abstract public void onConnected();

    public void onDisconnected(){};

    @Override
    public void onResponse(boolean available) {
        if (available) {
            onConnected();
        } else {
            onDisconnected();
        }
    }
}
