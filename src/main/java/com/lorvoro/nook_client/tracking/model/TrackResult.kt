/*
 * Wraps a tracking outcome as a code plus a description, taken either from a StandardTrackResult
 * or given freely; the companion factories return the interface type, so callers need not name the
 * concrete classes.
 */
package com.lorvoro.nook_client.tracking.model

interface TrackResult {
    val code: String
    val desc: String

    data class Standard(
        val value: StandardTrackResult
    ) : TrackResult {
        override val code: String = value.code
        override val desc: String = value.desc
    }

    data class Custom(
        override val code: String,
        override val desc: String
    ) : TrackResult

    data class CustomDesc(
        override val desc: String
    ) : TrackResult {
        /**
         * Every description-only result shares this fixed code, so such results cannot be told
         * apart by code alone.
         */
        override val code: String = DEFAULT_CUSTOM_RESULT_CODE
    }

    companion object {
        const val DEFAULT_CUSTOM_RESULT_CODE = "custom_result"

        fun standard(value: StandardTrackResult): TrackResult = Standard(value)

        fun custom(code: String, desc: String): TrackResult = Custom(
            code = code,
            desc = desc
        )

        fun custom(desc: String): TrackResult = CustomDesc(desc = desc)
    }
}
