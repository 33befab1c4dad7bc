/*
 * Abstract Application that, at process start, initializes screen adaptation, ARouter, MMKV,
 * logging and toasts, then hands RetrofitClient the token provider a subclass supplies.
 */
package com.lorvoro.nook_client.baselib

import android.app.Application

import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.network.RetrofitClient
import com.lorvoro.nook_client.baselib.network.TokenProvider
import com.lorvoro.nook_client.baselib.screen.ScreenAdapt
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.tencent.mmkv.MMKV

abstract class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ScreenAdapt.init(this)
        ARouter.openLog()
        ARouter.openDebug()
        ARouter.init(this)
        MMKV.initialize(this)
        LogUtil.init(this)
        ToastUtils.init(this)
        // Called from inside onCreate, so a subclass override cannot rely on fields the subclass
        // sets after calling super.onCreate.
        val tokenProvider = getTokenProvider()
        RetrofitClient.init(this, tokenProvider)
    }
    open fun getTokenProvider(): TokenProvider? = null
}
