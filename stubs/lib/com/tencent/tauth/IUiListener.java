/*
 * Stand-in for the Tencent QQ open SDK's com.tencent.tauth.IUiListener (the SDK is not served by
 * any Maven registry). Same callback shape as the real interface: the share result comes back
 * through exactly these methods.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
