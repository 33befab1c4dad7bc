/*
 * Stand-in for the Umeng push Honor channel (org.android.agoo.honor.HonorRegister), which no Maven
 * registry serves. Only the static register method the app calls. There is no Honor push
 * service here, so it registers nothing.
 */
package org.android.agoo.honor;

import android.content.Context;

public class HonorRegister {
    private HonorRegister() {
    }

    public static void register(Context context) {
        // No vendor push service is available, so there is nothing to register with.
    }
}
