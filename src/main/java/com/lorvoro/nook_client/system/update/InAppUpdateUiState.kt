/*
 * Pairs a platform version and a force-update flag with the current update phase.
 */
package com.lorvoro.nook_client.system.update

import com.lorvoro.nook_client.system.data.model.PlatformVersion

data class InAppUpdateUiState(
    val platformVersion: PlatformVersion,
    val isForceUpdate: Boolean,
    val phase: InAppUpdatePhase,
)
