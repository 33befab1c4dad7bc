/*
 * Reads the country code list from a bundled JSON asset once and keeps it in memory for an indexed
 * picker. Each load parses with Gson, drops entries lacking a Chinese name or code, adds pinyin
 * and a letter tag, then sorts; callers group a list by tag and order the keys with "#" last.
 */
package com.lorvoro.nook_client.login.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.data.model.CountryCode
import java.lang.reflect.Type

/**
 * 国家代码管理工具类
 * 负责加载和处理国家代码数据
 */
object CountryCodeManager {
    
    private var countryCodes: List<CountryCode> = emptyList()
    private var groupedCodes: Map<String, List<CountryCode>> = emptyMap()
    
    /**
     * 从 assets 目录加载国家代码数据
     */
    fun loadCountryCodes(context: Context): List<CountryCode> {
        // Later calls return the cache; a failed or empty load leaves it empty, so the next call
        // reads the asset again.
        if (countryCodes.isNotEmpty()) {
            return countryCodes
        }
        
        return try {
            val jsonString = context.assets.open("country_code.json")
                .bufferedReader()
                .use { it.readText() }
            
            val gson = Gson()
            // TypeToken keeps the generic List<CountryCode> type that erasure would drop, so Gson
            // builds CountryCode items, not maps.
            val type: Type = object : TypeToken<List<CountryCode>>() {}.type
            val codes = gson.fromJson<List<CountryCode>>(jsonString, type)
            
            if (!codes.isNullOrEmpty()) {
                LogUtil.d("CountryCodeManager", "成功解析 ${codes.size} 个国家代码")
                countryCodes = codes
                processCountryCodes()
                countryCodes
            } else {
                LogUtil.e("CountryCodeManager", "JSON 解析结果为空")
                emptyList()
            }
        } catch (e: Exception) {
            LogUtil.e("CountryCodeManager", "加载国家代码数据失败", e)
            e.printStackTrace()
            emptyList()
        }
    }
    
    /**
     * 处理国家代码数据，添加拼音和索引标签
     */
    private fun processCountryCodes() {
        // A blank or missing name or code, or an exception while handling one entry, drops only
        // that entry, not the whole list.
        countryCodes = countryCodes.mapNotNull { code ->
            try {
                // 检查必要字段
                val cn = code.cn?.takeIf { it.isNotBlank() }
                val codeStr = code.code?.takeIf { it.isNotBlank() }
                
                if (cn == null || codeStr == null) {
                    LogUtil.w("CountryCodeManager", "跳过无效数据: cn=${code.cn}, code=${code.code}")
                    null
                } else {
                    // 生成拼音和索引标签
                    val firstLetter = PinyinUtils.getFirstLetter(cn)
                    // The whole string must be one uppercase ASCII letter, so a result such as ""
                    // or "a" falls back to the "#" tag.
                    val isValidLetter = firstLetter.matches(Regex("[A-Z]"))
                    val tagIndex = if (isValidLetter) firstLetter else "#"
                    
                    // 在原对象上设置拼音和索引标签
                    code.apply {
                        namePinyin = PinyinUtils.toPinyin(cn)
                        this.tagIndex = tagIndex
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("CountryCodeManager", "处理国家代码失败: cn=${code.cn}, code=${code.code}", e)
                null
            }
        }
        
        // 按索引标签和中文名称排序
        countryCodes = countryCodes.sortedWith(
            compareBy<CountryCode> { it.suspensionTag }
                .thenBy { it.cn ?: "" }
        )
        
        LogUtil.d("CountryCodeManager", "处理完成，共 ${countryCodes.size} 个国家代码")
    }
    
    /**
     * 按索引标签分组国家代码
     */
    fun groupCountryCodes(codes: List<CountryCode>): Map<String, List<CountryCode>> {
        // groupBy keeps input order inside each group, so the sorted list from loadCountryCodes
        // gives groups already sorted by name.
        return codes.groupBy { it.suspensionTag }
    }
    
    /**
     * 获取所有索引标签（按字母排序，# 排在最后）
     */
    fun getSortedIndexTags(grouped: Map<String, List<CountryCode>>): List<String> {
        // Keys sort alphabetically except "#", which always goes last: for A, #, C the result is
        // A, C, #.
        return grouped.keys.sortedWith { a, b ->
            when {
                a == "#" -> 1
                b == "#" -> -1
                else -> a.compareTo(b)
            }
        }
    }
}
