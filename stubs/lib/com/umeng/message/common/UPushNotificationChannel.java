/*
 * Stand-in for the Umeng push SDK (the API the app is written against, 6.x with com.umeng.message.api,
 * is not served by any registry here). Umeng's push service itself is a plain
 * stand-in (see PushAgent). Only the members the app calls.
 */
package com.umeng.message.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class UPushNotificationChannel {
    private UPushNotificationChannel() {}

    public static NotificationChannel getDefaultMode(Context context) {
        return ensure(context, "upush_default", "Default", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getSilenceMode(Context context) {
        return ensure(context, "upush_silence", "Silence", NotificationManager.IMPORTANCE_LOW);
    }

    private static NotificationChannel ensure(Context context, String id, String name, int importance) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(id);
        if (channel == null) {
            channel = new NotificationChannel(id, name, importance);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }
}
