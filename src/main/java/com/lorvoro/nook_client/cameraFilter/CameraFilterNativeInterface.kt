/*
 * Kotlin front end to the native CameraFilter library: the library is loaded when the object is
 * first used, and filter registration, active-filter queries and clearing are forwarded to JNI
 * functions.
 */
package com.lorvoro.nook_client.cameraFilter

object CameraFilterNativeInterface {
    init {
        System.loadLibrary("CameraFilter")
    }
    fun setFilter(
        name: String,
        vertexShader: String,
        fragmentShader: String,
        vararg groups: String
    ) {
        // The vararg groups arrive here as an array, which is empty when the caller gives no
        // groups.
        nativeSetFilter(name, vertexShader, fragmentShader, groups)
    }

    fun getActiveFilters(): Array<String?> = nativeGetActiveFilters()
    fun clearFilters() = nativeClearFilters()

    private external fun nativeSetFilter(
        name: String,
        vertexShader: String,
        fragmentShader: String,
        groups: Array<out String>
    )
    private external fun nativeGetActiveFilters(): Array<String?>
    private external fun nativeClearFilters()
}
