/*
 * A checked exception for failed feeder requests. getMessage prefixes every message, so the
 * no-argument form reads "FeederException: FeederException".
 */
package com.zendenix.jink.components.network;

public class FeederException extends Exception {

    public FeederException() {
        super("FeederException");
    }

    public FeederException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public String getMessage() {
        return "FeederException: " + super.getMessage();
    }
}
