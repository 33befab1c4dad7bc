/*
 * Stand-in for the Tencent QQ open SDK's com.tencent.tauth.Tencent (not served by any Maven
 * registry). Only the members the app's share code calls. It cannot reach the QQ app, so it
 * behaves as the real SDK does when QQ is not installed: isSupportShareToQQ returns false and
 * every share call reports an error to its IUiListener instead of opening QQ.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    /** Error code the SDK reports when no QQ client can take the share. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    private static final String MSG_QQ_NOT_INSTALLED = "QQ is not installed";

    private static volatile boolean permissionGranted;

    private final String appId;
    private final Context context;
    private final String authorities;

    private Tencent(String appId, Context context, String authorities) {
        this.appId = appId;
        this.context = context;
        this.authorities = authorities;
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static synchronized Tencent createInstance(String appId, Context context, String authorities) {
        if (appId == null || appId.isEmpty() || context == null) {
            return null;
        }
        return new Tencent(appId, context.getApplicationContext(), authorities);
    }

    public static boolean isSupportShareToQQ(Context context) {
        return false;
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(activity, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(activity, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(activity, listener);
    }

    private static void reportNotInstalled(Activity activity, final IUiListener listener) {
        if (listener == null) {
            return;
        }
        final UiError error = new UiError(ERROR_QQ_NOT_INSTALLED, MSG_QQ_NOT_INSTALLED, null);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        } else {
            listener.onError(error);
        }
    }
}
