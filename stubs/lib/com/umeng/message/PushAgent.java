/*
 * Stand-in for the Umeng push SDK (the API the app is written against, 6.x with com.umeng.message.api,
 * is not served by any registry here). Push delivery needs Umeng's servers, which cannot be
 * reached: registration and alias calls answer with a failure through their callbacks, as the
 * real SDK does without a connection. Only the members the app calls.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushConnectStateListener;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushThirdTokenCallback;

public class PushAgent {
    private static final String NO_SERVICE = "push service unreachable";
    private static PushAgent instance;

    private int displayNotificationNumber;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent() {}

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void register(UPushRegisterCallback callback) {
        if (callback != null) callback.onFailure("-1", NO_SERVICE);
    }

    public void setAlias(String alias, String type, UPushAliasCallback callback) {
        if (callback != null) callback.onMessage(false, NO_SERVICE);
    }

    public void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        if (callback != null) callback.onMessage(false, NO_SERVICE);
    }

    public void setDisplayNotificationNumber(int number) { displayNotificationNumber = number; }

    public void setMessageHandler(UmengMessageHandler handler) { messageHandler = handler; }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) { clickHandler = handler; }

    /** No vendor channel hands out tokens here, so the callback is never called. */
    public void setThirdTokenCallback(UPushThirdTokenCallback callback) {}

    /** There is no push connection to report on. */
    public void setConnectStateListener(UPushConnectStateListener listener) {}
}
