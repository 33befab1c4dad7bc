/*
 * Wraps one action enum value in a scene-specific subtype, so callers read a fixed scene name and
 * description plus the action's code and description through one common shape. Because Scene is
 * sealed, the only scenes are the four nested data classes, so a when over Scene can be
 * exhaustive. Scene names are snake_case, while the action codes taken from the enums are
 * camelCase.
 */
package com.lorvoro.nook_client.tracking.model

sealed class Scene {
    abstract val sceneName: String
    abstract val sceneDesc: String
    abstract val actionName: String
    abstract val actionDesc: String

    /**
     * actionName and actionDesc are copied from the enum once, at construction. Data class
     * equality uses only the action parameter, so two scenes built from the same action compare
     * equal.
     */
    data class TaskExecution(val action: TaskExecutionAction) : Scene() {
        override val sceneName: String = "task_execution"
        override val sceneDesc: String = "任务执行"
        override val actionName: String = action.code
        override val actionDesc: String = action.desc
    }

    data class Decision(val action: DecisionAction) : Scene() {
        override val sceneName: String = "decision"
        override val sceneDesc: String = "决策建议"
        override val actionName: String = action.code
        override val actionDesc: String = action.desc
    }

    data class Onboarding(val action: OnboardingAction) : Scene() {
        override val sceneName: String = "onboarding"
        override val sceneDesc: String = "新手引导"
        override val actionName: String = action.code
        override val actionDesc: String = action.desc
    }

    data class Review(val action: ReviewAction) : Scene() {
        override val sceneName: String = "review"
        override val sceneDesc: String = "复盘回执与状态互动"
        override val actionName: String = action.code
        override val actionDesc: String = action.desc
    }
}
