/*
 * Filter base holding named parameters as strings; setFilterParams stores each value's toString(),
 * replacing earlier ones.
 */
package com.lorvoro.nook_client.photo.renderer

/**
 * 参数化效果
 */
abstract class ParameterFilters(name: String) : BaseCameraFilter(name) {
    protected val param = HashMap<String, String>()

    /**
     * 设置滤镜参数
     */
    fun setFilterParams(paramName: String, paramValue: Any) {
        param[paramName] = paramValue.toString()
    }
}
