/*
 * Keeps a registry of filters keyed by name, seeded with six built-in filters at construction and
 * extended at run time from JSON definitions parsed with Gson. analysisJson turns each usable
 * definition into an anonymous BaseCameraFilter and stores it under its name, so a definition with
 * an existing name replaces the earlier entry, built-in ones included. getFilters and getFilter
 * read that same map.
 */
package com.lorvoro.nook_client.photo.renderer

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.photo.renderer.filters.BlackWhiteFilter
import com.lorvoro.nook_client.photo.renderer.filters.NegativeFilter
import com.lorvoro.nook_client.photo.renderer.filters.NoiseFilter
import com.lorvoro.nook_client.photo.renderer.filters.OriginalFilter

class CameraFilterManager {
    /**
     * HashMap keeps no order, so getFilters returns filters in no fixed order.
     */
    private val filterList = HashMap<String, BaseCameraFilter>()
    private val gson = Gson()

    init {
        // 注册基础滤镜
        OriginalFilter().also { filterList[it.name] = it }
        BlackWhiteFilter().also { filterList[it.name] = it }
        NegativeFilter().also { filterList[it.name] = it }
        NoiseFilter.NaturalFilmGrain().also { filterList[it.name] = it }
        NoiseFilter.SubtleTVSnow().also { filterList[it.name] = it }
        NoiseFilter.OldPhotoNoise().also { filterList[it.name] = it }
    }

    /**
     * 数据类，用于自动映射JSON字段
     * @param name 滤镜名称
     * @param vertexShader 外部传入的顶点着色器代码，可为null
     * @param fragmentShader 外部传入的片段着色器代码，可为null
     */
    data class FilterDefinition(
        @SerializedName("name") val name: String,
        @SerializedName("vertexShader") val vertexShader: String?,
        @SerializedName("fragmentShader") val fragmentShader: String?
    )

    fun analysisJson(jsonStr: String) {
        /**
         * Any exception from parsing, such as malformed JSON, is caught and logged, leaving the
         * registry unchanged.
         */
        try {
            // 使用Gson将JSON字符串解析为FilterDefinition对象
            val definition = gson.fromJson(jsonStr, FilterDefinition::class.java)

            // 获取片段着色器代码。如果为空，则不创建该滤镜。
            val fragmentShaderSource = definition.fragmentShader
            // A null or empty fragment shader drops the definition silently, with nothing logged.
            if (fragmentShaderSource.isNullOrEmpty()) {
                return
            }

            val name = definition.name

            // 创建一个新的滤镜实例
            val newFilter = object : BaseCameraFilter(name) {
                // The getters read the captured definition on each access; for example a
                // vertexShader of "  " is blank, so the default shader from BaseCameraFilter is
                // returned.
                override val fragmentShader: String
                    get() = fragmentShaderSource

                // 判断JSON中是否提供了自定义的顶点着色器
                // 如果提供了，则使用它；否则，回退到父类的默认实现。
                override val vertexShader: String
                    get() = definition.vertexShader.takeIf { !it.isNullOrBlank() }
                        ?: super.vertexShader
            }

            // 添加到过滤列表中
            filterList[name] = newFilter
        } catch (e: Exception) {
            // 解析失败
            LogUtil.e("CameraFilterManager", "使用Gson解析滤镜JSON失败", e)
        }
    }

    /**
     * Returns a copied list, so later registrations do not change it.
     */
    fun getFilters(): List<BaseCameraFilter> {
        return filterList.values.toList()
    }

    fun getFilter(name: String): BaseCameraFilter? {
        return filterList[name]
    }
}
