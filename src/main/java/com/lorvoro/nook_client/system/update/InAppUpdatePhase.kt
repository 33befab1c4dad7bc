/*
 * Models the stages of an in-app update as a sealed set of states, so a `when` over them can cover
 * every case.
 */
package com.lorvoro.nook_client.system.update

sealed interface InAppUpdatePhase {
    data object Ready : InAppUpdatePhase
    data class Downloading(val progress: Int) : InAppUpdatePhase
    data class InstallReady(val apkPath: String, val autoLaunchToken: Long) : InAppUpdatePhase
    data object Installing : InAppUpdatePhase
    data class Failed(val kind: UpdateFailureKind, val message: String) : InAppUpdatePhase
}
