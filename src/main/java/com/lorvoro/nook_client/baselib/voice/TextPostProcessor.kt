/*
 * Contract for turning recognized text into its final string form.
 */
package com.lorvoro.nook_client.baselib.voice

interface TextPostProcessor {
    fun process(text: String): String
}
