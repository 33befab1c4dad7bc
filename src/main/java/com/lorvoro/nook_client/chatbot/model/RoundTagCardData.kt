/*
 * Bundles round tag items with flags; defaults give one AcceptTask item, no systemCallCmd, both
 * flags false.
 */
package com.lorvoro.nook_client.chatbot.model

data class RoundTagCardData(
    val items: List<RoundTagItem> = listOf(
        RoundTagItem("添加到任务计划", RoundTagAction.AcceptTask),
    ),
    val isHistory: Boolean = false,
    val systemCallCmd: String? = null,
    val isAccept: Boolean = false,
)
