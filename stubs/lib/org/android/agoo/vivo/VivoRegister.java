/*
 * Stand-in for the Umeng push Vivo channel (org.android.agoo.vivo.VivoRegister), which no Maven
 * registry serves. Only the static register method the app calls. There is no Vivo push
 * service here, so it registers nothing.
 */
package org.android.agoo.vivo;

import android.content.Context;

public class VivoRegister {
    private VivoRegister() {
    }

    public static void register(Context context) {
        // No vendor push service is available, so there is nothing to register with.
    }
}
