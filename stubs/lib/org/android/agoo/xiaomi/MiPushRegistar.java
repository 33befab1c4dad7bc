/*
 * Stand-in for the Umeng push Xiaomi channel (org.android.agoo.xiaomi.MiPushRegistar), which no Maven
 * registry serves. Only the static register method the app calls. There is no Xiaomi push
 * service here, so it registers nothing.
 */
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {
    private MiPushRegistar() {
    }

    public static void register(Context context, String appId, String appKey, boolean isUseStackTraceMode) {
        // No vendor push service is available, so there is nothing to register with.
    }
}
