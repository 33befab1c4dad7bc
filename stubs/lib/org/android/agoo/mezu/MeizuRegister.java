/*
 * Stand-in for the Umeng push Meizu channel (org.android.agoo.mezu.MeizuRegister), which no Maven
 * registry serves. Only the static register method the app calls. There is no Meizu push
 * service here, so it registers nothing.
 */
package org.android.agoo.mezu;

import android.content.Context;

public class MeizuRegister {
    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        // No vendor push service is available, so there is nothing to register with.
    }
}
