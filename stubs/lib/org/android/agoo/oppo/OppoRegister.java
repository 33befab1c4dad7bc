/*
 * Stand-in for the Umeng push OPPO channel (org.android.agoo.oppo.OppoRegister), which no Maven
 * registry serves. Only the static register method the app calls. There is no OPPO push
 * service here, so it registers nothing.
 */
package org.android.agoo.oppo;

import android.content.Context;

public class OppoRegister {
    private OppoRegister() {
    }

    public static void register(Context context, String appKey, String appSecret) {
        // No vendor push service is available, so there is nothing to register with.
    }
}
