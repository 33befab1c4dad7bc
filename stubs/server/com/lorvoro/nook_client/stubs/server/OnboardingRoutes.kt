// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the onboarding survey config the server publishes
// (OnboardingPrologueApi). The server keeps one survey, shaped like the app's bundled
// raw/onboarding_v2 (SurveyConfig), and answers it as a JSON *string* inside {key, prologue}.
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private const val PROLOGUE_KEY = "onboarding_v2"

private fun option(vararg pairs: Pair<String, String>) = JsonObject().apply { pairs.forEach { (k, v) -> addProperty(k, v) } }

private fun array(vararg items: JsonObject) = JsonArray().apply { items.forEach(::add) }

/** The survey the server publishes now (its operators' current version, newer than the bundled one). */
private val publishedSurvey: JsonObject = JsonObject().apply {
    addProperty("version", 3)
    add("survey1", JsonObject().apply {
        addProperty("title", "这段时间，\n你最想改变\n什么？")
        add("options", array(
            option("id" to "sleep", "emoji" to "🌙", "title" to "作息与睡眠", "subtitle" to "熬夜、失眠、起不来"),
            option("id" to "money", "emoji" to "💰", "title" to "存钱与理财", "subtitle" to "月光、记账、第一笔投资"),
        ))
        addProperty("freeInputEntry", "都不是？直接说说你的情况")
        addProperty("freeInputPlaceholder", "例如：我想每天早起一小时")
    })
    add("survey2", JsonObject().apply {
        addProperty("freeFallbackTitle", "说说\n你现在的\n具体情况")
        addProperty("freeFallbackPlaceholder", "写得越具体，Nook 给你的建议越贴合")
        add("variants", JsonObject().apply {
            add("sleep", JsonObject().apply {
                addProperty("titleChoice", "睡眠上\n最困扰你\n的是？")
                addProperty("titleFree", "睡眠上\n具体遇到了\n什么问题？")
                add("options", array(
                    option("id" to "sleep_late", "text" to "总是忍不住熬夜刷手机"),
                    option("id" to "sleep_wake", "text" to "早上怎么都起不来"),
                ))
                addProperty("freeInputEntry", "没有合适的？自己说说")
                addProperty("freeInputPlaceholder", "例如：每天两点才睡")
            })
            add("money", JsonObject().apply {
                addProperty("titleChoice", "理财上\n最想解决\n的是？")
                addProperty("titleFree", "理财上\n具体遇到了\n什么问题？")
                add("options", array(
                    option("id" to "money_save", "text" to "每个月都存不下钱"),
                    option("id" to "money_invest", "text" to "想开始投资但不知道从哪入手"),
                ))
                addProperty("freeInputEntry", "没有合适的？自己说说")
                addProperty("freeInputPlaceholder", "例如：想一年存下两万")
            })
        })
    })
}

internal fun RouteTable.installOnboardingRoutes() {
    // OnboardingPrologueApi.getPrologue -> ApiResponse<PrologueWrapper {key, prologue}>, prologue
    // being the SurveyConfig JSON as a string. Optional auth: the splash may ask before sign-in.
    get("/api/tasks/agent/prologue/local", Auth.OPTIONAL) { _ ->
        ok(JsonObject().apply {
            addProperty("key", PROLOGUE_KEY)
            addProperty("prologue", gson.toJson(publishedSurvey))
        })
    }
}
