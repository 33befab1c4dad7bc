package com.lorvoro.nook_client.login.utils

/**
 * 手机号校验工具类
 * 提供手机号格式校验功能
 */
object PhoneValidator {
    
    /**
     * 校验中国标准手机号格式
     * 规则：
     * - 长度为11位
     * - 以1开头
     * - 第二位为3-9
     * - 第三位及之后为0-9
     * 
     * @param phone 手机号 返回true表示手机号格式正确
     */
    fun isValidChinesePhoneNumber(phone: String): Boolean {
        // For example, "13812345678" passes; "12812345678" fails on the second digit.
        return phone.matches("^1[3-9]\\d{9}$".toRegex())
    }
    
    /**
     * 格式化手机号为易读格式
     * 
     * @param phone 原始手机号（11位数字）返回格式化后的手机号（按 3-4-4 分组，以空格分隔）
     */
    fun formatPhoneNumber(phone: String): String {
        val normalized = phone
        return when {
            // Only the length is checked. "13812345678" becomes "138 1234 5678"; other lengths are
            // returned unchanged.
            normalized.length == 11 -> {
                val ph = phone.take(3)
                val phm = phone.substring(3, 7)
                val phe = phone.substring(7)
                "$ph $phm $phe"
            }
            else -> phone
        }
    }
}
