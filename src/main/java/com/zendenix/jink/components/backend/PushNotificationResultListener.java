/*
 * Callback pair reporting whether a push notification request succeeded or failed.
 */
package com.zendenix.jink.components.backend;

public interface PushNotificationResultListener {

    void OnNotificationSuccess();

    void OnNotificationFailed();
}
