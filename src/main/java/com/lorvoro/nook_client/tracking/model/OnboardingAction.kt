/*
 * Onboarding actions whose code and desc Scene.Onboarding exposes as action fields.
 */
package com.lorvoro.nook_client.tracking.model

enum class OnboardingAction(val code: String, val desc: String) {
    InputInitialData("inputInitialData", "录入初始数据"),
    ClickAhaSuggestion("clickAhaSuggestion", "点击 aha 推荐 Sug")
}
