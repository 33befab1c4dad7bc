package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * 第 1 题。
 *
 * @property options 预定义选项卡片。
 * @property freeInputEntry 自由输入入口卡片标题。
 * @property freeInputPlaceholder 输入框占位文字。
 */
data class Survey1(
    @SerializedName("title")                val title: String,
    @SerializedName("options")              val options: List<Q1Option>,
    @SerializedName("freeInputEntry")       val freeInputEntry: String,
    @SerializedName("freeInputPlaceholder") val freeInputPlaceholder: String
)
