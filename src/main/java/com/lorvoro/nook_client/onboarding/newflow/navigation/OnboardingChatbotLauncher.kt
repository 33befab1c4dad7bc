/*
 * Opens the main route with tab index 1 and both texts as string extras under the shared keys,
 * then finishes the caller.
 */
package com.lorvoro.nook_client.onboarding.newflow.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.alibaba.android.arouter.launcher.ARouter

object OnboardingChatbotLauncher {

    /** 进入主容器并跳到对应 Tab，携带两问文案，随后结束当前 Activity */
    fun launch(context: Context, q1: String, q2: String) {
        // NEW_TASK lets a non-Activity context start this, and CLEAR_TASK removes earlier screens
        // so Back cannot return to them.
        ARouter.getInstance()
            .build("/app/main")
            .withInt("homeSelectedTab", 1)
            .withString(OnboardingChatbotExtras.KEY_Q1_TEXT, q1)
            .withString(OnboardingChatbotExtras.KEY_Q2_TEXT, q2)
            .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .navigation(context)
        (context as? Activity)?.finish()
    }
}
