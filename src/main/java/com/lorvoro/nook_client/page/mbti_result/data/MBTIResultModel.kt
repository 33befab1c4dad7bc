/*
 * Builds the result-page model from backend JSON, from local sample values, or from a submitted
 * name and analysis. fromJsonString parses the text and hands the object to fromJsonObject. That
 * method unwraps wrapper fields recursively until it reaches an object carrying cognitive_type,
 * then assembles the lists and scores from it, filling in the labels and share texts as constants.
 * fromSubmit lays two fields over stub, and extractFavorited reads one flag from the same kind of
 * JSON, separately from the model. The only state shared across calls is the constant dimension
 * order.
 */
package com.lorvoro.nook_client.page.mbti_result.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * MBTI/认知测试结果页数据模型，可由后端 JSON 解析，或使用本地 stub 示例数据。
 */
data class MBTIResultModel(
    val subtitle: String,
    val titlePrefix: String,
    val resultName: String,
    val heroImageUrl: String?,
    val quote: String,
    val relatedPersons: List<RelatedPerson>,
    val personalityStages: List<Section>,
    val dimensionScores: List<DimensionScore>,
    val featureSections: List<Section>,
    val shareQRCodeUrl: String,
    val shareHashtag: String,
    val shareDescription: String,
) {
    /** 单个认知维度及其分数。 */
    data class DimensionScore(
        val label: String,
        val score: Int,
    )

    /** 同类型人物。 */
    data class RelatedPerson(
        val name: String,
        val avatarUrl: String?,
    )

    /** 标题 + 正文的内容段落。 */
    data class Section(
        val title: String,
        val body: String,
    )

    companion object {
        /**
         * 解析后端返回结构，解析失败或非 JSON 对象时返回 null。
         */
        fun fromJsonString(jsonString: String?): MBTIResultModel? {
            // Null, empty or whitespace-only text returns null without calling the parser.
            if (jsonString.isNullOrBlank()) return null
            // Any exception from parsing or from fromJsonObject becomes null through getOrNull,
            // such as a wrong JSON type under a field expected to be an array or object. A
            // top-level array or primitive also yields null.
            return runCatching {
                val element = JsonParser.parseString(jsonString)
                if (!element.isJsonObject) return@runCatching null
                fromJsonObject(element.asJsonObject)
            }.getOrNull()
        }

        /**
         * 依次尝试 rawResult、result（对象或字符串化 JSON，需二次解析）、types[0].jungV32Result，
         * 都没有时按当前对象的字段直接装配。
         */
        fun fromJsonObject(obj: JsonObject?): MBTIResultModel? {
            if (obj == null) return null
            // Unwrapping takes priority over this object's own fields. An object-valued rawResult
            // is followed even if cognitive_type sits beside it, while a rawResult of any other
            // type is ignored and the next wrapper is tried.
            val rawResult = obj["rawResult"]?.takeIf { !it.isJsonNull }
            if (rawResult != null && rawResult.isJsonObject) {
                return fromJsonObject(rawResult.asJsonObject)
            }

            val resultElem = obj["result"]?.takeIf { !it.isJsonNull }
            if (resultElem != null) {
                when {
                    resultElem.isJsonObject -> return fromJsonObject(resultElem.asJsonObject)
                    // A string-valued result is parsed a second time. If it is empty, not valid
                    // JSON or not an object, the code falls through to types and then to this
                    // object's own fields instead of failing.
                    resultElem.isJsonPrimitive && resultElem.asJsonPrimitive.isString -> {
                        val str = resultElem.asString
                        if (str.isNotEmpty()) {
                            val parsed = runCatching { JsonParser.parseString(str) }.getOrNull()
                            if (parsed != null && parsed.isJsonObject) {
                                return fromJsonObject(parsed.asJsonObject)
                            }
                        }
                    }
                }
            }

            val typesElem = obj["types"]?.takeIf { !it.isJsonNull }
            // Only the first element of types is examined and later elements are never consulted.
            // A non-object first element or a missing jungV32Result falls through.
            if (typesElem != null && typesElem.isJsonArray && typesElem.asJsonArray.size() > 0) {
                val firstType = typesElem.asJsonArray[0]
                if (firstType.isJsonObject) {
                    val jungResultElem = firstType.asJsonObject["jungV32Result"]?.takeIf { !it.isJsonNull }
                    if (jungResultElem != null && jungResultElem.isJsonObject) {
                        return fromJsonObject(jungResultElem.asJsonObject)
                    }
                }
            }

            // cognitive_type is the one required field: if it is absent, JSON null, non-primitive
            // or empty, the whole model is null. A numeric value is accepted in its string form,
            // so 5 becomes "5".
            val cognitiveType = obj["cognitive_type"].optString() ?: return null
            if (cognitiveType.isEmpty()) return null

            // An empty image string becomes null, so heroImageUrl is either non-empty or null,
            // whereas a missing summary becomes an empty quote.
            val typeImage = obj["cognitive_type_image"].optString()?.takeIf { it.isNotEmpty() }
            val summary = obj["result_summary"].optString().orEmpty()

            // asJsonArray and asJsonObject throw if the field holds another JSON type, while JSON
            // null is treated as absent. Only the runCatching in fromJsonString turns that into
            // null, so direct callers see the exception.
            val sameArr = obj["same_cognitive_type_persons"]?.takeIf { !it.isJsonNull }?.asJsonArray
            // Non-object array entries are dropped, and an object without a name still produces a
            // person with an empty name.
            val sameTypePersons = sameArr?.mapNotNull { elem ->
                if (!elem.isJsonObject) return@mapNotNull null
                val sp = elem.asJsonObject
                val name = sp["name"].optString().orEmpty()
                val avatar = sp["avatar"].optString()?.takeIf { it.isNotEmpty() }
                RelatedPerson(name = name, avatarUrl = avatar)
            } ?: emptyList()

            val scoresObj = obj["dimension_scores"]?.takeIf { !it.isJsonNull }?.asJsonObject
            // For example, {"FE":5,"NI":7,"XX":3,"TI":"high"} yields NI 7, FE 5, XX 3. Preferred
            // keys come first in their fixed order, other keys follow in the object's entry order,
            // and non-numeric values such as TI are skipped.
            val dimensionScores = if (scoresObj == null) {
                emptyList()
            } else {
                // 先按固定维度顺序取分，再追加其余数值字段
                val ordered = mutableListOf<DimensionScore>()
                val used = mutableSetOf<String>()
                PREFERRED_DIMENSION_ORDER.forEach { key ->
                    val v = scoresObj[key]?.takeIf { !it.isJsonNull }
                    if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isNumber) {
                        // asInt narrows the number to Int, so a score of 7.9 is stored as 7.
                        ordered += DimensionScore(label = key, score = v.asInt)
                        // Recording the used keys stops the second pass from adding the same
                        // dimension twice.
                        used += key
                    }
                }
                scoresObj.entrySet().forEach { (key, valElem) ->
                    if (key !in used && valElem.isJsonPrimitive && valElem.asJsonPrimitive.isNumber) {
                        ordered += DimensionScore(label = key, score = valElem.asInt)
                    }
                }
                ordered
            }

            // Stages and descriptions are read the same way, mapping each object's name to title
            // and its content to body. Entries that are not objects are skipped.
            val stagesArr = obj["personality_stages"]?.takeIf { !it.isJsonNull }?.asJsonArray
            val stages = stagesArr?.mapNotNull { elem ->
                if (!elem.isJsonObject) return@mapNotNull null
                val sp = elem.asJsonObject
                Section(
                    title = sp["name"].optString().orEmpty(),
                    body = sp["content"].optString().orEmpty(),
                )
            } ?: emptyList()

            val descArr = obj["descriptions"]?.takeIf { !it.isJsonNull }?.asJsonArray
            val descriptions = descArr?.mapNotNull { elem ->
                if (!elem.isJsonObject) return@mapNotNull null
                val sp = elem.asJsonObject
                Section(
                    title = sp["name"].optString().orEmpty(),
                    body = sp["content"].optString().orEmpty(),
                )
            } ?: emptyList()

            // Only the data fields come from JSON. subtitle, titlePrefix and the three share
            // fields are the same constants stub uses, so every parsed result shows identical
            // share content.
            return MBTIResultModel(
                subtitle = "TEST RESULT",
                titlePrefix = "你的认知类型是",
                resultName = cognitiveType,
                heroImageUrl = typeImage,
                quote = summary,
                relatedPersons = sameTypePersons,
                personalityStages = stages,
                dimensionScores = dimensionScores,
                featureSections = descriptions,
                shareQRCodeUrl = "https://app.example/",
                shareHashtag = "#MBTI测试",
                shareDescription = "扫描二维码下载 NOOK\n快来测测吧！",
            )
        }

        private fun JsonElement?.optString(): String? {
            // Missing fields and JSON null are treated alike, and arrays or objects return null,
            // so callers can chain orEmpty or takeIf without checking types.
            val v = this?.takeIf { !it.isJsonNull } ?: return null
            if (!v.isJsonPrimitive) return null
            // asString on a primitive also turns numbers and booleans into text, so true becomes
            // "true".
            return v.asString
        }

        /**
         * 从 JSON 中提取 favorited 布尔值，缺失或解析失败时返回 null。
         */
        fun extractFavorited(jsonString: String?): Boolean? {
            if (jsonString.isNullOrBlank()) return null
            return runCatching {
                val element = JsonParser.parseString(jsonString)
                // A non-object top level or an absent field yields null rather than false.
                val favoritedField = if (element.isJsonObject) {
                    element.asJsonObject["favorited"]?.takeIf { !it.isJsonNull }
                } else null
                if (favoritedField != null && favoritedField.isJsonPrimitive) {
                    // Only a real JSON boolean counts. The string "true" or the number 1 gives
                    // null, so callers can tell a missing flag from false.
                    favoritedField.asJsonPrimitive.takeIf { it.isBoolean }?.asBoolean
                } else null
            }.getOrNull()
        }

        /**
         * 本地示例数据。
         */
        fun stub(): MBTIResultModel = MBTIResultModel(
            subtitle = "TEST RESULT",
            titlePrefix = "你的认知类型是",
            resultName = "INTP —— 【大邪修】",
            heroImageUrl = null,
            quote = "逻辑挂逼，一眼看穿底层代码。\n全场懵逼时你已封神。",
            relatedPersons = List(6) { RelatedPerson(name = "爱因斯坦", avatarUrl = null) },
            personalityStages = listOf(
                Section(
                    title = "【基础版：杠精】",
                    body = "凌晨两点不睡觉，就为了纠正网友的一个错别字，写出长篇论文让对方认错。"
                ),
                Section(
                    title = "【进阶版：赛博隐士】",
                    body = "收藏夹是知识荒原，外卖只点那几家。为了躲避社交，能编出「太爷跟外星人结婚」这种理由。"
                ),
                Section(
                    title = "【顶配版：智者】",
                    body = "不再纠结对错，直接看穿底层规则。不再纠正蠢人，而是默默利用对方的特征赚该赚的钱。"
                ),
            ),
            dimensionScores = listOf(
                DimensionScore("NI", 7),
                DimensionScore("NE", 13),
                DimensionScore("SI", 11),
                DimensionScore("SE", 9),
                DimensionScore("TI", 12),
                DimensionScore("TE", 8),
                DimensionScore("FI", 15),
                DimensionScore("FE", 5),
            ),
            featureSections = listOf(
                Section(title = "博主", body = "柯洁、无穷小亮"),
                Section(title = "动漫/电视剧", body = "坂田银时、派大星、爱丽丝"),
            ),
            shareQRCodeUrl = "https://app.example/",
            shareHashtag = "#MBTI测试",
            shareDescription = "扫描二维码下载 NOOK\n快来测测吧！",
        )

        /**
         * 基于 stub，用提交的结果名和分析覆盖对应字段；空白输入沿用 stub 的值。
         */
        fun fromSubmit(resultName: String, analysis: String): MBTIResultModel {
            val base = stub()
            // relatedPersons is set to empty, while stages, scores, feature sections and the share
            // fields keep the stub's sample values. A blank name or analysis such as "  " falls
            // back to the stub's text.
            return base.copy(
                resultName = resultName.ifBlank { base.resultName },
                quote = analysis.ifBlank { base.quote },
                relatedPersons = emptyList(),
            )
        }

        /**
         * Fixes the display order for the eight known labels. Keys are matched case-sensitively,
         * so "ni" would land in the trailing group instead.
         */
        private val PREFERRED_DIMENSION_ORDER = listOf(
            "NI", "NE",
            "SI", "SE",
            "TI", "TE",
            "FI", "FE",
        )
    }
}
