package com.lorvoro.nook_client.chatbot.model

/** * 思考卡片状态（控制 UX 和动画状态） */
enum class ThinkingCardStatus { Starting, Outputting, End }
