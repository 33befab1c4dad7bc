/*
 * Wraps one questionnaire detail payload and exposes its title, step count and per-step questions
 * in UI form. Steps are 1-based positions into the payload's questions list, so step 1 reads index
 * 0.
 */
package com.lorvoro.nook_client.page.evaluation

import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireDetailData
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireQuestion
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireResult
import com.lorvoro.nook_client.page.evaluation.data.RawOption

import java.util.HashMap

class QuestionnaireParser(
    private val data: QuestionnaireDetailData
) {
    fun getTitle(): String {
        // survey_info's title is preferred, then survey_metadata's, and an empty string is
        // returned if both are missing.
        return data.survey_info?.title ?: data.survey_metadata?.title ?: ""
    }

    fun getTotalSteps(): Int = data.questions.size

    /**
     * 将服务端的 RawQuestion 转为 UI 层的 QuestionnaireQuestion
     *
     * 1. 优先用 q_id，没有则用 step（1-based）
     * 2. Question 文本取 question_text 或 title
     *
     * @param step 1-based 步骤号
     */
    fun getQuestionByStep(step: Int): QuestionnaireQuestion? {
        // Out-of-range steps return null instead of throwing; with 5 questions, steps 0 and 6 both
        // give null.
        if (step < 1 || step > data.questions.size) return null
        val raw = data.questions[step - 1]

        // If q_id is missing, the step stands in as the ID, so a third question without q_id gets
        // ID 3.
        val id = raw.q_id ?: step
        val text = raw.question_text
            ?: raw.title
            ?: ""
        val options: List<RawOption> = raw.options
            ?: emptyList()

        return QuestionnaireQuestion(q_id = id, question_text = text, options = options)
    }

    /**
     * 暂未实现，始终返回 null
     */
    fun queryResultFromRemote(
        id: String,
        params: HashMap<String, String>
    ): QuestionnaireResult? = null
}
