/*
 * Stand-in for the Umeng push Huawei channel (org.android.agoo.huawei.HuaWeiRegister), which no Maven
 * registry serves. Only the static register method the app calls. There is no Huawei push
 * service here, so it registers nothing.
 */
package org.android.agoo.huawei;

import android.content.Context;

public class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(Context context) {
        // No vendor push service is available, so there is nothing to register with.
    }
}
