/*
 * Hosts the evaluation options screen, which is opened through the router by start. start puts the
 * questionnaire id, type, latest submission id and favorite id into extras, writing 0 for any
 * missing id. The lazy fields read these extras back, and ComposeContent turns the optional ids
 * back into null before passing everything to EvaluationOptionsRoute inside the app theme.
 */
package com.lorvoro.nook_client.page.evaluation

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * This path must match the one built in start, or navigation will not reach this activity.
 */
@Route(path = "/app/evaluation/options")
class EvaluationOptionsActivity : BaseActivity() {

    /**
     * Each field is read lazily on first use, once the intent is available, and a missing extra
     * gives 0 or an empty type.
     */
    private val questionnaireId by lazy { intent.getLongExtra(EXTRA_QUESTIONNAIRE_ID, 0L) }
    private val questionnaireType by lazy { intent.getStringExtra(EXTRA_QUESTIONNAIRE_TYPE).orEmpty() }
    private val latestSubmissionId by lazy { intent.getLongExtra(EXTRA_LATEST_SUBMISSION_ID, 0L) }
    private val favoriteId by lazy { intent.getLongExtra(EXTRA_FAVORITE_ID, 0L) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /** 导航栏底色使用浅色窗口导航栏色 */
    override fun navigationBarScrimColorInt(): Int = ColorPalette.windowNavBarLight.toArgb()

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            // Ids of 0 or below become null here, so start with latestSubmissionId = null arrives
            // as 0 and reaches the route as null; onBack closes this activity.
            EvaluationOptionsRoute(
                questionnaireId = questionnaireId,
                questionnaireType = questionnaireType,
                latestSubmissionId = latestSubmissionId.takeIf { it > 0L },
                favoriteId = favoriteId.takeIf { it > 0L },
                onBack = { finish() }
            )
        }
    }

    companion object {
        const val EXTRA_QUESTIONNAIRE_ID = "questionnaire_id"
        const val EXTRA_QUESTIONNAIRE_TYPE = "questionnaire_type"
        const val EXTRA_LATEST_SUBMISSION_ID = "latest_submission_id"
        const val EXTRA_FAVORITE_ID = "favorite_id"

        fun start(
            context: Context,
            questionnaireId: Long,
            questionnaireType: String = "",
            latestSubmissionId: Long? = null,
            favoriteId: Long? = null
        ) {
            ARouter.getInstance().build("/app/evaluation/options")
                .withLong(EXTRA_QUESTIONNAIRE_ID, questionnaireId)
                .withString(EXTRA_QUESTIONNAIRE_TYPE, questionnaireType)
                .withLong(EXTRA_LATEST_SUBMISSION_ID, latestSubmissionId ?: 0L)
                .withLong(EXTRA_FAVORITE_ID, favoriteId ?: 0L)
                .navigation(context)
        }
    }
}
