/*
 * Resource groups whose names become the first path segment of backend URLs.
 */
package com.zendenix.jink.components.backend;

public enum APIType {
    users,
    meet,
    events,
    places,
    comments,
    chats,
}
