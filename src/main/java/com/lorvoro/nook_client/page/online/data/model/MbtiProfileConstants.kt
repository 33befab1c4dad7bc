package com.lorvoro.nook_client.page.online.data.model

object MbtiProfileConstants {
    /** The 16 MBTI types; storage index n (1-based) maps to ORDERED_TYPES[n - 1]. */
    val ORDERED_TYPES: List<String> = listOf(
        "INTJ", "INTP", "ENTJ", "ENTP",
        "INFJ", "INFP", "ENFJ", "ENFP",
        "ISTJ", "ISFJ", "ESTJ", "ESFJ",
        "ISTP", "ISFP", "ESTP", "ESFP"
    )
}

/** 存储索引（1 起）转为 MBTI 类型字母；null、0 或越界返回空串 */
fun Int?.toMbtiDisplayLetters(): String {
    // Index 1 maps to ORDERED_TYPES[0]; 0 means unset.
    if (this == null || this == 0) return ""
    return MbtiProfileConstants.ORDERED_TYPES.getOrNull(this - 1) ?: ""
}
