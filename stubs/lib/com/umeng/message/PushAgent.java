/*
 * Stand-in for the Umeng push SDK (the API the app is written against, 6.x with com.umeng.message.api,
 * is not served by any registry here) together with a plain stand-in for Umeng's push service
 * (a server that commands devices, which can't be had): registration hands out a device token,
 * aliases are bound to this device, and the service side (deliverToAlias, clickNotification)
 * hands a message to the registered message and click handlers as the SDK does when a push
 * arrives or its notification is tapped. Only the members the app calls, plus that service side.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushConnectStateListener;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushThirdTokenCallback;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;

    private Context context;
    private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
    /** Aliases bound to this device: alias type -> alias. */
    private final Map<String, String> aliases = new HashMap<>();
    private boolean registered;

    private int displayNotificationNumber;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent(context);
        // One app per process on a device; a JVM host that starts the app again hands the new one.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void register(UPushRegisterCallback callback) {
        synchronized (this) {
            registered = true;
        }
        if (callback != null) callback.onSuccess(deviceToken);
    }

    public void setAlias(String alias, String type, UPushAliasCallback callback) {
        boolean ok = alias != null && !alias.isEmpty() && type != null && !type.isEmpty();
        if (ok) {
            synchronized (this) {
                aliases.put(type, alias);
            }
        }
        if (callback != null) callback.onMessage(ok, ok ? "success" : "alias or type is empty");
    }

    public void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        boolean ok;
        synchronized (this) {
            ok = alias != null && alias.equals(aliases.get(type));
            if (ok) aliases.remove(type);
        }
        if (callback != null) callback.onMessage(ok, ok ? "success" : "alias not bound");
    }

    public void setDisplayNotificationNumber(int number) { displayNotificationNumber = number; }

    public void setMessageHandler(UmengMessageHandler handler) { messageHandler = handler; }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) { clickHandler = handler; }

    public UmengMessageHandler getMessageHandler() { return messageHandler; }

    public UmengNotificationClickHandler getNotificationClickHandler() { return clickHandler; }

    /** No vendor channel hands out tokens here, so the callback is never called. */
    public void setThirdTokenCallback(UPushThirdTokenCallback callback) {}

    /** The stand-in service has no connection state to report. */
    public void setConnectStateListener(UPushConnectStateListener listener) {}

    // ---- The push service's side ----

    /**
     * The service sends [msg] to the device bound to alias [alias] of [type]: if that is this
     * device, the message handler gets it on the main thread. Returns whether it was delivered.
     */
    public static boolean deliverToAlias(String type, String alias, final UMessage msg) {
        final PushAgent agent;
        synchronized (PushAgent.class) {
            agent = instance;
        }
        if (agent == null) return false;
        final UmengMessageHandler handler;
        synchronized (agent) {
            if (!agent.registered || alias == null || !alias.equals(agent.aliases.get(type))) return false;
            handler = agent.messageHandler;
        }
        if (handler == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("custom".equals(msg.getRaw().optString("display_type"))) {
                handler.dealWithCustomMessage(agent.context, msg);
            } else {
                handler.dealWithNotificationMessage(agent.context, msg);
            }
        });
        return true;
    }

    /** The person taps the notification of [msg]: its after_open decides the click handler's call. */
    public static void clickNotification(UMessage msg) {
        PushAgent agent;
        synchronized (PushAgent.class) {
            agent = instance;
        }
        if (agent == null || agent.clickHandler == null) return;
        String afterOpen = msg.getRaw().optJSONObject("body") != null
                ? msg.getRaw().optJSONObject("body").optString("after_open", "go_app") : "go_app";
        switch (afterOpen) {
            case "go_activity": agent.clickHandler.openActivity(agent.context, msg); break;
            case "go_url": agent.clickHandler.openUrl(agent.context, msg); break;
            default: agent.clickHandler.launchApp(agent.context, msg); break;
        }
    }
}
