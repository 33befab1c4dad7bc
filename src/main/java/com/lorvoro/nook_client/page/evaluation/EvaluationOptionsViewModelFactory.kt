/*
 * Supplies EvaluationOptionsViewModel with a questionnaire id, a type, and optional
 * latest-submission and favorite ids, so the ViewModelProvider can construct it with these
 * arguments.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.NookApplication

class EvaluationOptionsViewModelFactory(
    private val app: NookApplication,
    private val questionnaireId: Long,
    private val questionnaireType: String,
    private val latestSubmissionId: Long?,
    private val favoriteId: Long?,
) : ViewModelProvider.AndroidViewModelFactory(app) {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of EvaluationOptionsViewModel.
        // The unchecked cast to T holds because the built instance is always a subtype of
        // modelClass.
        if (modelClass.isAssignableFrom(EvaluationOptionsViewModel::class.java)) {
            return EvaluationOptionsViewModel(
                application = app,
                questionnaireId = questionnaireId,
                questionnaireType = questionnaireType,
                latestSubmissionId = latestSubmissionId,
                favoriteId = favoriteId,
            ) as T
        }
        // Any other class is left to the base AndroidViewModelFactory, which was given app.
        return super.create(modelClass)
    }
}
