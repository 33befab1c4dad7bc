/*
 * Stand-in for the Umeng push SDK (the API the app is written against, 6.x with com.umeng.message.api,
 * is not served by any registry here); the push service itself is a plain stand-in (see PushAgent).
 * As the SDK does, a notification message is shown in the "upush_default" channel with the
 * title and text of its body. Only the members the app calls.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.common.UPushNotificationChannel;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UmengMessageHandler {
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        JSONObject body = msg.getRaw().optJSONObject("body");
        if (body == null) return;
        String channel = UPushNotificationChannel.getDefaultMode(context).getId();
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(body.optString("title"))
                .setContentText(body.optString("text"))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(msg.getRaw().optString("msg_id").hashCode(), notification);
    }

    /** Custom messages are the app's own business; the SDK shows nothing for them. */
    public void dealWithCustomMessage(Context context, UMessage msg) {}
}
