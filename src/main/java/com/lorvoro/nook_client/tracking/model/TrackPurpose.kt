/*
 * Gives the reason an event is tracked, either a catalogued StandardTrackPurpose or free text,
 * with code and desc available on both kinds.
 */
package com.lorvoro.nook_client.tracking.model

sealed interface TrackPurpose {
    val code: String
    val desc: String

    data class Standard(
        val value: StandardTrackPurpose
    ) : TrackPurpose {
        override val code: String = value.code
        override val desc: String = value.desc
    }

    /**
     * Every custom purpose shares one code, so only desc tells them apart.
     */
    data class Custom(override val desc: String) : TrackPurpose {
        override val code: String = DEFAULT_CUSTOM_PURPOSE_CODE
    }

    companion object {
        const val DEFAULT_CUSTOM_PURPOSE_CODE = "custom_purpose"

        fun standard(value: StandardTrackPurpose): TrackPurpose = Standard(value)

        fun custom(desc: String): TrackPurpose = Custom(desc)
    }
}
