/*
 * Runs one high-accuracy AMap location fix and hands back a region string for a profile field on
 * the main thread. Call initPrivacyCompliance first, because the AMap SDK needs privacy consent
 * recorded before a location client is created. Each requestCurrentAddress call builds its own
 * client, and its listener releases that client on the first callback, so requests share no state.
 * The region string tries administrative names first, then the SDK address, then a street
 * concatenation.
 */
package com.lorvoro.nook_client.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

/**
 * 高德定位封装：单次定位并返回省/市/区字符串。
 */
object AmapLocationHelper {

    private const val TAG = "AmapLocationHelper"

    /**
     * 隐私合规初始化。
     */
    @JvmStatic
    fun initPrivacyCompliance(context: Context) {
        // Both consent flags are always set to true, and any Throwable from the SDK, Errors
        // included, is swallowed.
        try {
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
        } catch (_: Throwable) {
            // 忽略
        }
    }

    /**
     * 请求当前定位地址。
     * - 单次定位，高精度模式，回调在主线程。
     * - 定位失败或无结果时回调 null。
     */
    @JvmStatic
    fun requestCurrentAddress(context: Context, onResult: (String?) -> Unit) {
        // Each call gets a fresh client bound to the application context, so the pending callback
        // does not hold the caller's Activity.
        val client = AMapLocationClient(context.applicationContext)
        val option = AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            // One-shot mode makes the SDK deliver a single result, so onLocationChanged runs once
            // per request.
            isOnceLocation = true
            // Without this the reverse-geocoded province, city, district and street fields would
            // be empty.
            isNeedAddress = true
        }
        client.setLocationOption(option)
        client.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation?) {
                // The client is released before the result is examined, so this also happens when
                // the location is null or an error.
                client.stopLocation()
                client.onDestroy()
                if (location != null) {
                    Log.d(
                        TAG,
                        "onLocationChanged errorCode=${location.errorCode} errorInfo=${location.errorInfo} " +
                            "locationType=${location.locationType} accuracy=${location.accuracy} " +
                            "latitude=${location.latitude} longitude=${location.longitude} " +
                            "province=${location.province} city=${location.city} district=${location.district} " +
                            "street=${location.street} streetNum=${location.streetNum} " +
                            "address=${location.address} aoiName=${location.aoiName} " +
                            "adCode=${location.adCode} cityCode=${location.cityCode}",
                    )
                } else {
                    Log.w(TAG, "onLocationChanged location=null")
                }
                // A null location or a nonzero errorCode both give null; only errorCode 0 builds a
                // string.
                val addressForProfile = when {
                    location == null -> null
                    location.errorCode != 0 -> {
                        Log.w(TAG, "定位失败 errorCode=${location.errorCode} errorInfo=${location.errorInfo}")
                        null
                    }
                    else -> buildProfileRegionString(location)
                }
                // 确保在主线程回调
                Handler(Looper.getMainLooper()).post {
                    // The listener may run off the main thread; the post makes onResult run on the
                    // main looper, after requestCurrentAddress has returned.
                    Log.d(TAG, "回调主线程 addressForProfile=${addressForProfile?.take(200)}")
                    onResult(addressForProfile)
                }
            }
        })
        // The listener is set before starting, so the single result cannot be missed; this call
        // returns at once.
        client.startLocation()
    }

    /**
     * 构造「个人资料-所在地区」展示用字符串。
     * 优先使用行政区（province/city/district）以空格拼接；
     * 若行政区为空再用 address（可能被 POI 干扰，仅作兜底），最后用省市区+街道拼接。
     */
    private fun buildProfileRegionString(location: AMapLocation): String {
        // Trimmed blank or null parts are dropped, e.g. "Guangdong", null, "Nanshan" gives
        // "Guangdong Nanshan".
        val admin = listOf(
            location.province?.trim(),
            location.city?.trim(),
            location.district?.trim(),
        ).filterNotNull().filter { it.isNotBlank() }.joinToString(" ")
        if (admin.isNotBlank()) {
            Log.d(TAG, "buildProfileRegionString(admin)=$admin")
            return admin
        }
        // Reached only when all three administrative parts are blank.
        val address = location.address?.trim().orEmpty()
        if (address.isNotBlank()) {
            Log.d(TAG, "buildProfileRegionString(fallback address)=$address")
            return address
        }
        // 兜底：省市区+街道拼接
        val concat = buildFallbackAddress(location)
        Log.d(TAG, "buildProfileRegionString(fallback concat)=$concat")
        return concat
    }

    /** 兜底：仅用省市区+街道拼接，不依赖 address（可能被 POI 干扰）。 */
    private fun buildFallbackAddress(location: AMapLocation): String {
        // Parts are joined with no separator and are not trimmed, unlike the administrative
        // string.
        return listOfNotNull(
            location.province,
            location.city,
            location.district,
            location.street,
            location.streetNum,
        ).filter { it.isNotBlank() }.joinToString("")
    }
}
