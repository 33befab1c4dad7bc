/*
 * Stand-in for the Umeng push SDK (the API the app is written against, 6.x with com.umeng.message.api,
 * is not served by any registry here). Umeng's push service itself is a plain
 * stand-in (see PushAgent). Only the members the app calls.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
    private final JSONObject raw;

    public UMessage(JSONObject raw) { this.raw = raw; }

    public JSONObject getRaw() { return raw; }
}
