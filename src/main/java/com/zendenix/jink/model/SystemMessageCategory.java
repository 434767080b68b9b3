package com.zendenix.jink.model;

/**
 * Type of system message
 */
public enum SystemMessageCategory {
    /**
     * Unlike the other enums here, these carry no explicit ids.
     */
    INVITE,
    ACTIVE,
    DELETE,
    PAUSE,
    EXPIRE,
    COMPLETE
}
