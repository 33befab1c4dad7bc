/*
 * Registers the app with six vendor push channels through the agoo register classes.
 * MiPushRegistar, OppoRegister and MeizuRegister each need two values that must both be non-empty
 * after trimming; otherwise that vendor is skipped with a warning. HuaWeiRegister, VivoRegister
 * and HonorRegister take only the application. Results are reported only through LogUtil, and
 * register returns nothing.
 */
package com.lorvoro.nook_client.push.vendor

import android.app.Application
import com.lorvoro.nook_client.baselib.utils.LogUtil
import org.android.agoo.honor.HonorRegister
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

object VendorChannelRegister {
    private const val TAG = "VendorChannel"

    fun register(app: Application) {
        // Because of trim(), a value made only of whitespace counts as empty and leads to the skip
        // branch.
        val miId = "YOUR_MI_APP_ID".trim()
        val miKey = "YOUR_MI_APP_KEY".trim()
        if (miId.isNotEmpty() && miKey.isNotEmpty()) {
            try {
                MiPushRegistar.register(app, miId, miKey, false)
                LogUtil.i(TAG, "MiPushRegistar.register ok")
            } catch (e: Throwable) {
                LogUtil.e(TAG, "MiPushRegistar.register failed", e)
            }
        } else {
            LogUtil.w(TAG, "Xiaomi skipped: empty id/key")
        }

        val oppoKey = "YOUR_OPPO_APP_KEY".trim()
        val oppoSecret = "YOUR_OPPO_APP_SECRET".trim()
        if (oppoKey.isNotEmpty() && oppoSecret.isNotEmpty()) {
            try {
                OppoRegister.register(app, oppoKey, oppoSecret)
                LogUtil.i(TAG, "OppoRegister.register ok")
            } catch (e: Throwable) {
                LogUtil.e(TAG, "OppoRegister.register failed", e)
            }
        } else {
            LogUtil.w(TAG, "Oppo skipped: empty key/secret")
        }

        val mzId = "YOUR_MEIZU_APP_ID".trim()
        val mzKey = "YOUR_MEIZU_APP_KEY".trim()
        if (mzId.isNotEmpty() && mzKey.isNotEmpty()) {
            try {
                MeizuRegister.register(app, mzId, mzKey)
                LogUtil.i(TAG, "MeizuRegister.register ok")
            } catch (e: Throwable) {
                LogUtil.e(TAG, "MeizuRegister.register failed", e)
            }
        } else {
            LogUtil.w(TAG, "Meizu skipped: empty id/key")
        }

        // 每个厂商通道单独 try/catch，任一注册失败都不影响其余通道和应用启动
        try {
            // Unlike the three vendors above, these calls have no id or key check, so each one is
            // attempted on every call.
            HuaWeiRegister.register(app)
            LogUtil.i(TAG, "HuaWeiRegister.register ok")
        } catch (e: Throwable) {
            LogUtil.e(TAG, "HuaWeiRegister.register failed", e)
        }

        try {
            VivoRegister.register(app)
            LogUtil.i(TAG, "VivoRegister.register ok")
        } catch (e: Throwable) {
            LogUtil.e(TAG, "VivoRegister.register failed", e)
        }

        try {
            HonorRegister.register(app)
            LogUtil.i(TAG, "HonorRegister.register ok")
        } catch (e: Throwable) {
            LogUtil.e(TAG, "HonorRegister.register failed", e)
        }
    }
}
