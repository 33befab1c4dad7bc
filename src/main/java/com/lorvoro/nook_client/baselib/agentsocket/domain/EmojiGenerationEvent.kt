/*
 * Wraps an emoji generation status and optional image URL, exposing success and audit-failure
 * checks.
 */
package com.lorvoro.nook_client.baselib.agentsocket.domain

data class EmojiGenerationEvent(val status: String, val generatedImageUrl: String?) {
    val isSuccess: Boolean get() = status == "success"
    val isAuditFailed: Boolean get() = status == "original_image_audit_failed"
}
