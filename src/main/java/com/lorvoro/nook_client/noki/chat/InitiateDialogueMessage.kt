/*
 * Gson envelope sent under "cmd" and "message" keys, pairing the "InitiateDialogue" command with
 * its payload.
 */
package com.lorvoro.nook_client.noki.chat

import com.google.gson.annotations.SerializedName

data class InitiateDialogueMessage(
    @SerializedName("cmd") val cmd: String = "InitiateDialogue",
    @SerializedName("message") val message: InitiateDialoguePayload,
)
