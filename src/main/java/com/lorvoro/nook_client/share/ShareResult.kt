package com.lorvoro.nook_client.share

/**
 * The class is sealed so a when over results stays exhaustive.
 */
sealed class ShareResult {
	/** 成功 */
	object Success : ShareResult()
	/** 用户取消 */
	object Cancel : ShareResult()
	/** 平台不支持该内容/格式 */
	object Unsupported : ShareResult()
	/** 未安装 */
	object NotInstalled : ShareResult()
	/** 其他错误，[code] 为平台错误码，[message] 为错误信息 */
	data class Failure(val code: Int, val message: String?) : ShareResult()
}
