/*
 * String constants for the businessType values this socket layer compares against; the last three
 * are lowercase while the rest are upper snake case.
 */
package com.lorvoro.nook_client.baselib.agentsocket.models

object BusinessType {
    const val NOTIFICATION = "NOTIFICATION"
    const val SYSTEM_NOTICE = "SYSTEM_NOTICE"
    const val FOLLOW_USER = "FOLLOW_USER"
    const val COMMENT_POST = "COMMENT_POST"
    const val LIKE_POST = "LIKE_POST"
    const val CHATBOX = "CHATBOX"
    const val EMOJI_GENERATION = "emoji_generation"
    const val WELCOME = "welcome"
    const val PING = "ping"
}
