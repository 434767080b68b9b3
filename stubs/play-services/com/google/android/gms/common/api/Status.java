// Stand-in for Google Play services' Status: the code a services call ends with. No Play services
// app here; calls end with SUCCESS.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public final class Status {

    public static final Status SUCCESS = new Status(ConnectionResult.SUCCESS);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == ConnectionResult.SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
