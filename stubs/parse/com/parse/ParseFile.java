// Stand-in for the Parse SDK's ParseFile: the Parse server is gone, so a file is the bytes it was
// made with and getData() returns them.
package com.parse;

public class ParseFile {

    private final byte[] mData;

    public ParseFile(byte[] data) {
        mData = data;
    }

    /** @throws ParseException if the file holds no data. */
    public byte[] getData() throws ParseException {
        if (mData == null) {
            throw new ParseException(ParseException.OTHER_CAUSE, "no data");
        }
        return mData;
    }
}
