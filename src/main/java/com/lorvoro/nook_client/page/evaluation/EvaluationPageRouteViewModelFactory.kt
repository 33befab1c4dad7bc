/*
 * Creates view models with the application instance. A request that EvaluationViewModel satisfies
 * gets a new instance built with app, and any other class goes to the default
 * AndroidViewModelFactory.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.NookApplication

private class EvaluationPageRouteViewModelFactory(
    private val app: NookApplication
) : ViewModelProvider.AndroidViewModelFactory(app) {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is true when modelClass is EvaluationViewModel or one of its supertypes, so the
        // cast to T below holds.
        if (modelClass.isAssignableFrom(EvaluationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return EvaluationViewModel(app) as T
        }
        return super.create(modelClass)
    }
}
