/*
 * Holds the settings passed to start. Only appId is required, and crashExtrasProvider optionally
 * supplies a function that returns extra string pairs.
 */
package com.lorvoro.nook_client.baselib.bugly

data class BuglyStartupConfig(
    val appId: String,
    val channel: String? = null,
    val version: String? = null,
    val deviceId: String? = null,
    val debugMode: Boolean = false,
    val reportLogLevel: BuglyLogLevel = BuglyLogLevel.WARNING,
    val isDevelopmentDevice: Boolean = false,
    val enableAllThreadStack: Boolean = true,
    val crashExtrasProvider: (() -> Map<String, String>)? = null
)
