/*
 * Turns Chinese text into lowercase ASCII pinyin, mainly through ICU's Han-Latin transliteration;
 * if that throws, hard-coded tables give a rough result. getFirstLetter runs toPinyin and reduces
 * the result to one uppercase letter, or "#" when the text yields no leading letter. The object
 * holds no state between calls, so calls can come in any order.
 */
package com.lorvoro.nook_client.login.utils

import android.icu.text.Transliterator
import com.lorvoro.nook_client.baselib.utils.LogUtil
import java.util.Locale

/**
 * 拼音转换工具类
 * 用于将中文转换为拼音
 * 
 * 转换策略：
 * 1. 使用 ICU Transliterator 将汉字转换为拼音
 * 2. 转换失败时，使用预定义映射表和 Unicode 范围判断作为备用方案
 */
object PinyinUtils {
    
    /**
     * 将中文转换为拼音（去除空格并转为小写）
     * 
     * @param chinese 中文字符串
     * @return 拼音字符串，如果输入为空则返回空字符串
     */
    fun toPinyin(chinese: String): String {
        // Whitespace-only input counts as empty here, so ICU is never called for it.
        if (chinese.isEmpty() || chinese.isBlank()) {
            return ""
        }
        
        return try {
            // 使用 ICU Transliterator 转换汉字为拼音
            val transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII")
            // A new transliterator is built on each call. "Latin-ASCII" strips tone marks from
            // ICU's pinyin, and the next line removes the spaces between syllables, so "中国" comes
            // out as "zhongguo".
            val pinyin = transliterator.transliterate(chinese)
            
            // 去除空格并转为小写
            pinyin.replace(" ", "").lowercase(Locale.getDefault())
            
        } catch (e: Exception) {
            // Any exception from ICU is logged and handed to the table lookup instead, so toPinyin
            // itself never throws.
            LogUtil.w("PinyinUtils", "拼音转换失败: $chinese, 使用备用方案", e)
            // 备用方案：使用预定义映射表
            getPinyinFallback(chinese)
        }
    }
    
    
    /**
     * 备用拼音转换方案（当 ICU 转换失败时使用）
     * 使用 Unicode 范围判断和预定义映射表
     */
    private fun getPinyinFallback(chinese: String): String {
        // Lookups run in order: whole-string map, then the first character's syllable, then a
        // code-range estimate. Only the first step returns pinyin for the whole input.
        if (chinese.isEmpty()) return ""
        
        // 优先检查是否是国家名，使用映射表（完整匹配）
        val pinyinMap = mapOf(
            "中国" to "zhongguo",
            "美国" to "meiguo",
            "日本" to "riben",
            "韩国" to "hanguo",
            "德国" to "deguo",
            "法国" to "faguo",
            "英国" to "yingguo",
            "意大利" to "yidali",
            "俄罗斯" to "eluosi",
            "加拿大" to "jianada",
            "澳大利亚" to "aodaliya",
            "新加坡" to "xinjiapo",
            "马来西亚" to "malaixiya",
            "泰国" to "taiguo",
            "印度" to "yindu",
            "越南" to "yuenan",
            "菲律宾" to "feilvbin",
            "中国香港" to "zhongguoxianggang",
            "中国台湾" to "zhongguotaiwan",
            "中国澳门" to "zhongguoaomen",
            "扎伊尔" to "zhayier",
            "赞比亚" to "zanbiya",
            "津巴布韦" to "jinbabuwei"
        )
        
        // 检查完整国家名
        pinyinMap[chinese]?.let { return it }
        
        // 检查首字匹配
        val firstChar = chinese[0]
        // Only the first character is looked up here, so "中文" returns just "zhong", not full
        // pinyin.
        val firstCharPinyin = mapOf(
            '中' to "zhong",
            '美' to "mei",
            '日' to "ri",
            '韩' to "han",
            '德' to "de",
            '法' to "fa",
            '英' to "ying",
            '意' to "yi",
            '俄' to "e",
            '加' to "jia",
            '澳' to "ao",
            '新' to "xin",
            '马' to "ma",
            '泰' to "tai",
            '印' to "yin",
            '越' to "yue",
            '菲' to "fei",
            '香' to "xiang",
            '台' to "tai",
            '港' to "gang",
            '扎' to "zha",
            '赞' to "zan",
            '津' to "jin"
        )
        // A hit ends the lookup, so the code-range estimate below is skipped for these characters.
        firstCharPinyin[firstChar]?.let { return it }
        
        // 通用 Unicode 范围判断
        val code = firstChar.code
        // Only the first character decides the result. For example, U+5000 falls in 0x4E00..0x52FF
        // and yields "a", Latin letters are lowercased, and anything else gives "", which
        // getFirstLetter turns into "#".
        val pinyin = when {
            // 中文（CJK）范围
            code in 0x4E00..0x9FFF -> {
                // 简化处理：按 Unicode 范围估算拼音首字母
                getPinyinByUnicode(firstChar).lowercase(Locale.getDefault())
            }
            // 英文字母
            firstChar.isLetter() -> firstChar.lowercaseChar().toString()
            // 其他字符
            else -> ""
        }
        
        return pinyin
    }
    
    /**
     * 根据 Unicode 值获取拼音首字母（简化版本）
     */
    private fun getPinyinByUnicode(char: Char): String {
        // 个别汉字的拼音首字母映射
        val specialMap = mapOf(
            '扎' to "Z", '赞' to "Z", '津' to "J",
            '中' to "Z"
        )
        
        // The listed characters return their letter before the range checks below are reached.
        specialMap[char]?.let { return it }
        
        // 基于 Unicode 范围的拼音首字母估算
        // 注意：这是一个简化的估算方法，可能不完全准确
        return when (char.code) {
            in 0x4E00..0x52FF -> "A"
            in 0x5300..0x58FF -> "B"
            in 0x5900..0x5FFF -> "C"
            in 0x6000..0x64FF -> when (char) {
                '扎' -> "Z"
                else -> "D"
            }
            in 0x6500..0x68FF -> "E"
            in 0x6900..0x6FFF -> "F"
            in 0x7000..0x74FF -> "G"
            in 0x7500..0x78FF -> "H"
            in 0x7900..0x7DFF -> "J"
            in 0x7E00..0x81FF -> "K"
            in 0x8200..0x86FF -> "L"
            in 0x8700..0x8AFF -> "M"
            in 0x8B00..0x8FFF -> when (char) {
                '赞' -> "Z"
                else -> "N"
            }
            in 0x9000..0x93FF -> "P"
            in 0x9400..0x97FF -> "Q"
            in 0x9800..0x9BFF -> "R"
            in 0x9C00..0x9FFF -> "S"
            in 0x3400..0x4DFF -> "T"
            in 0x2000..0x33FF -> "W"
            in 0xA000..0xA7FF -> "X"
            in 0xA800..0xABFF -> "Y"
            else -> "#"
        }
    }
    
    /**
     * 获取拼音的首字母
     * 
     * @param chinese 中文字符串
     * @return 拼音首字母（大写），如果转换失败或输入为空则返回 #
     */
    fun getFirstLetter(chinese: String): String {
        // This matches toPinyin's own blank check but returns the "#" bucket instead of "".
        if (chinese.isEmpty() || chinese.isBlank()) {
            return "#"
        }
        
        return try {
            val pinyin = toPinyin(chinese)
            // An empty result from toPinyin, such as fallback input that starts with a symbol, is
            // put in the "#" bucket.
            if (pinyin.isEmpty()) {
                "#"
            } else {
                val firstChar = pinyin[0]
                // Pinyin can start with a digit or punctuation, for example "1号", so only a letter
                // becomes the index. Anything else falls back to "#".
                if (firstChar.isLetter()) {
                    firstChar.uppercaseChar().toString()
                } else {
                    "#"
                }
            }
        } catch (e: Exception) {
            // Any exception that gets past toPinyin is logged and mapped to "#" as well, so
            // callers always get a one-character string back.
            LogUtil.w("PinyinUtils", "获取首字母失败: $chinese", e)
            "#"
        }
    }
}
