// Stand-in for the Parse SDK's ParseException: an error code with a message.
package com.parse;

public class ParseException extends Exception {

    public static final int OTHER_CAUSE = -1;

    private final int mCode;

    public ParseException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
