/*
 * Contract for event contexts: a readable summary string plus a key-value form.
 */
package com.lorvoro.nook_client.tracking.model

interface TypedTrackContext {
    fun toDesc(): String
    fun toMap(): Map<String, Any>
}
