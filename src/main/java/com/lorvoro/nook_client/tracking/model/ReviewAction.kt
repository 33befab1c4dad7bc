/*
 * Review actions; Scene.Review surfaces each code as actionName and desc as actionDesc.
 */
package com.lorvoro.nook_client.tracking.model

enum class ReviewAction(val code: String, val desc: String) {
    ViewReviewCard("viewReviewCard", "点击查看复盘卡"),
    ClickSixDimension("clickSixDimension", "点击首页六维入口")
}
