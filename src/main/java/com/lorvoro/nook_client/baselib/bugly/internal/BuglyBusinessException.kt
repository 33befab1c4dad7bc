package com.lorvoro.nook_client.baselib.bugly.internal

/**
 * 行为说明：上报给腾讯侧的合成异常类，用于标识一次业务异常。
 * 输入：type（异常类型标签）、message（摘要）、detail（详细信息）
 * 输出：RuntimeException 实例，message 拼接成 "[Type] message\ndetail"
 *
 * 注意：不重写 stackTrace / getStackTrace，使用调用 CrashReport.postCatchedException 时刻的调用栈；
 * type / detail 拼进 message。
 */
internal class BuglyBusinessException(
    type: String,
    message: String,
    detail: String
) : RuntimeException("[$type] $message\n$detail")
