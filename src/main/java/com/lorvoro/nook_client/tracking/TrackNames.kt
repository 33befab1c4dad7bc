/*
 * Groups fixed event-name strings into nested objects by feature area, so several call sites can
 * share one literal and check it statically; every value here is a lowercase snake_case identifier
 * and nothing is computed at runtime.
 */
package com.lorvoro.nook_client.tracking

/**
 * 内嵌场景 / 动作名，作为 [com.lorvoro.nook_client.tracking.model.Scene] 的字面量来源。
 *
 * - 这里只放「定长」字面量，方便场景复用 / 静态核对
 * - 带动态参数（结果码、错误描述等）的动作直接内联在业务代码里即可，
 *   不用强行进入这个常量树
 */
@Suppress("SpellCheckingInspection", "SpellCheckingInspection")
object TrackNames {

    /**
     * These are compile-time const vals, so their string values are inlined into each caller when
     * it is compiled.
     */
    object Energy {
        /** 首页六边形「精力和状态」入口点击 */
        const val HOME_HEXAGON_ENTRY_CLICK = "home_hexagon_entry_click"

        /** 精力和状态页加载完成 */
        const val ENERGY_DASHBOARD_VIEW = "energy_dashboard_view"
    }

    object Goal {
        /** 目标任务页 - 执行指令面板「执行」点击 */
        const val SUG_COMMAND_CLICK = "sug_command_click"
    }

    object Login {
        /** 登录页 - 提交验证码后事件 */
        const val LOGIN_SMS_SUBMIT = "login_sms_submit"
    }

    object Favorites {
        /** 用户在「我的喜欢」列表中点击某条喜欢内容 */
        const val FAV_CONTENT_OPEN = "fav_content_open"
    }

    /** 首次使用引导 */
    object Onboarding {
        /** 引导完成点击 */
        const val ONBOARDING_FINISH_CLICK = "onboarding_finish_click"

        /** 从「系统初始化完成」到「首次到达顶点」的耗时。 */
        const val ONBOARDING_INIT_TO_AHA = "onboarding_init_to_aha"
    }
}
