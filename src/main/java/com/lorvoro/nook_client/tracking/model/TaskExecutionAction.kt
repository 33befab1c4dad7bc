/*
 * Task execution actions; Scene.TaskExecution copies the chosen entry's code and desc into
 * actionName and actionDesc.
 */
package com.lorvoro.nook_client.tracking.model

enum class TaskExecutionAction(val code: String, val desc: String) {
    CompleteTodayTask("completeTodayTask", "完成今日任务"),
    CompletePreviousTask("completePreviousTask", "完成前日任务"),
    ViewTaskHelp("viewTaskHelp", "点击查看任务帮助"),
    AbandonTask("abandonTask", "删除/放弃任务")
}
