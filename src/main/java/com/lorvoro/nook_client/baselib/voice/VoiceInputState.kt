/*
 * Models voice input as a sealed set of singleton states, plus an Error state that carries its
 * cause.
 */
package com.lorvoro.nook_client.baselib.voice

sealed class VoiceInputState {
    /**
     * The when needs no else branch because it covers every subclass, so a new state won't compile
     * until it has a name here.
     */
    val displayName: String
        get() = when (this) {
            is Idle -> "idle"
            is Preparing -> "preparing"
            is Ready -> "ready"
            is Recording -> "recording"
            is Finishing -> "finishing"
            is Error -> "error"
        }

    object Idle : VoiceInputState()
    object Preparing : VoiceInputState()
    object Ready : VoiceInputState()
    object Recording : VoiceInputState()
    object Finishing : VoiceInputState()
    data class Error(val error: VoiceInputError) : VoiceInputState()
}
