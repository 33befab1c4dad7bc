/*
 * Stand-in for the Umeng push SDK (the API the app is written against, 6.x with com.umeng.message.api,
 * is not served by any registry here). Umeng's push service itself is a plain
 * stand-in (see PushAgent). Only the members the app calls.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void openActivity(Context context, UMessage msg) {}

    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openUrl(Context context, UMessage msg) {}

    public void dismissNotification(Context context, UMessage msg) {}
}
