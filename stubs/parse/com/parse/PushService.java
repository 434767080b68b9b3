// Stand-in for the Parse SDK's PushService: the push service is gone, so no push ever arrives; the
// default activity for pushes is only kept.
package com.parse;

import android.app.Activity;
import android.content.Context;

public final class PushService {

    static Class<? extends Activity> sDefaultPushCallback;

    private PushService() {
    }

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        sDefaultPushCallback = cls;
    }
}
