/*
 * Lists the kinds a chat attachment can be; Image is the only one.
 */
package com.lorvoro.nook_client.chatbot.model

enum class AttachmentType {
    /** 图片 */
    Image,
    ;
}
