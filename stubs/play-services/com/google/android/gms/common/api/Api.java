// Stand-in for Google Play services' Api: names a service a GoogleApiClient is built with.
// No Play services app here; the name is all it holds.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
