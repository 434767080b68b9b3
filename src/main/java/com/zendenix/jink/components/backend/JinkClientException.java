/*
 * Checked error for backend client failures, with a prefixed message.
 */
package com.zendenix.jink.components.backend;

public class JinkClientException extends Exception {

    public JinkClientException() {
        super("JinkClientException");
    }

    public JinkClientException(String msg) {
        super(msg);
    }

    /**
     * Example: new JinkClientException() reports "JinkClientException: JinkClientException"; a
     * null msg gives "JinkClientException: null".
     */
    @Override
    public String getMessage() {
        return "JinkClientException: " + super.getMessage();
    }
}
