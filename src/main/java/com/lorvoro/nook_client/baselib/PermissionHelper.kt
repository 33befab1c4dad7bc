/*
 * Requests Android runtime permissions without a launcher registered in advance. requestAll drops
 * permissions already held and answers at once if none remain, so an empty list also reports all
 * granted. Otherwise it registers a one-shot launcher under a random key, launches the system
 * dialog and unregisters when the result arrives. isGranted is a single synchronous check.
 */
package com.lorvoro.nook_client.baselib

import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * 动态权限请求封装。
 *
 * 基于 AndroidX ActivityResultContracts/RequestMultiplePermissions。
 *
 * 使用方式：
 * ```
 * PermissionHelper.requestAll(requireActivity(), mediaPerms) { allGranted, denied ->
 *     if (allGranted) pickImage()
 *     else Toast.makeText(ctx, "需要权限", Toast.LENGTH_SHORT).show()
 * }
 * ```
 */
object PermissionHelper {

    /**
     * 一次请求多个权限；尚未授予的权限会立即弹窗请求。
     *
     * @param activity ComponentActivity
     * @param permissions 需要请求的权限列表
     * @param callback  回调，参数：(allGranted, deniedList)
     */
    fun requestAll(
        activity: ComponentActivity,
        permissions: List<String>,
        callback: (Boolean, List<String>) -> Unit
    ) {
        // 先检查哪些权限还未授予
        val toRequest = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // 全部已授予 → 直接回调
        if (toRequest.isEmpty()) {
            callback.invoke(true, emptyList())
            return
        }

        // lateinit lets the result lambda refer to its own launcher so it can unregister itself;
        // the UUID key keeps overlapping calls from colliding in the registry.
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "PermissionHelper#" + UUID.randomUUID(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            // Only requested permissions appear in result, so {CAMERA=true, RECORD_AUDIO=false}
            // gives callback(false, [RECORD_AUDIO]); permissions already held never show up as
            // denied.
            val denied = result.filterValues { !it }.keys.toList()
            callback.invoke(denied.isEmpty(), denied)
        }
        launcher.launch(toRequest.toTypedArray())
    }

    /**
     * 检查单个权限是否已授予。
     */
    fun isGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }
}
