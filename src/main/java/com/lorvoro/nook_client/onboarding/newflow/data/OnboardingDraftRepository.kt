/*
 * Stores onboarding state per user: a completion flag in SharedPreferences through static helpers
 * that take any Context, and a Gson-encoded draft in a per-user MMKV instance keyed by the
 * session's user id. Storage calls do nothing for a non-positive user id. clearFromStep only
 * rewinds a draft in memory, so callers must save the result.
 */
package com.lorvoro.nook_client.onboarding.newflow.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.newflow.OnboardingStep
import com.tencent.mmkv.MMKV

class OnboardingDraftRepository(private val appContext: Context) {

    companion object {
        private const val PREFS_NAME_V2 = "onboarding_v2_prefs"
        private const val LEGACY_KEY_COMPLETED_V2 = "has_completed_v2"
        private const val KEY_DRAFT = "draft"

        /**
         * Example: user 42 maps to has_completed_v2_42; isCompleted migrates the unsuffixed legacy
         * key into it.
         */
        private fun keyCompletedFor(userId: Long): String = "has_completed_v2_${userId}"

        fun isCompleted(context: Context, userId: Long): Boolean {
            if (userId <= 0L) return false
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME_V2, Context.MODE_PRIVATE)
            val key = keyCompletedFor(userId)
            val hasNew = prefs.contains(key)
            if (hasNew) return prefs.getBoolean(key, false)

            // Reached only when no per-user key exists, not even a false one; the first user to
            // check claims the legacy flag, which is then removed so other users read false.
            val legacy = prefs.getBoolean(LEGACY_KEY_COMPLETED_V2, false)
            if (legacy) {
                prefs.edit { putBoolean(key, true); remove(LEGACY_KEY_COMPLETED_V2) }
                return true
            }
            return false
        }

        fun setCompleted(context: Context, userId: Long) {
            if (userId <= 0L) return
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME_V2, Context.MODE_PRIVATE)
            prefs.edit { putBoolean(keyCompletedFor(userId), true) }
        }

        fun clearCompleted(context: Context, userId: Long) {
            if (userId <= 0L) return
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME_V2, Context.MODE_PRIVATE)
            prefs.edit { remove(keyCompletedFor(userId)) }
        }

        fun clearAllForUser(context: Context, userId: Long) {
            if (userId <= 0L) return
            // Wipes the whole per-user MMKV file; the SharedPreferences completion flag is left as
            // is.
            mmkvForUserId(userId)?.clearAll()
        }

        private fun mmkvForUserId(userId: Long): MMKV? {
            if (userId <= 0L) return null
            // Multi-process mode lets several processes open this per-user file.
            return MMKV.mmkvWithID("onboarding_v2_draft_$userId", MMKV.MULTI_PROCESS_MODE)
        }
    }

    private val gson = Gson()

    /**
     * Read on every call, so load, save and clear act on whoever is signed in at that moment.
     */
    private fun resolveCurrentUserId(): Long = UserSessionManager.getUserId(appContext)

    fun load(): OnboardingDraft? {
        val userId = resolveCurrentUserId()
        val mmkv = mmkvForUserId(userId) ?: return null
        val jsonStr = mmkv.decodeString(KEY_DRAFT, null) ?: return null
        // A parse error or a null result counts as corruption, and the entry is deleted so later
        // loads return null directly.
        val draft = runCatching { gson.fromJson(jsonStr, OnboardingDraft::class.java) }.getOrNull()
        if (draft == null) {
            // 数据错乱或结构变更，清理损坏数据并返回 null
            mmkv.removeValueForKey(KEY_DRAFT)
        }
        return draft
    }

    fun save(draft: OnboardingDraft) {
        val userId = resolveCurrentUserId()
        val mmkv = mmkvForUserId(userId) ?: return
        // Whatever updatedAt the caller passed is replaced with the current time.
        val toSave = draft.copy(updatedAt = System.currentTimeMillis())
        mmkv.encode(KEY_DRAFT, gson.toJson(toSave))
    }

    fun clear() {
        val userId = resolveCurrentUserId()
        val mmkv = mmkvForUserId(userId) ?: return
        mmkv.removeValueForKey(KEY_DRAFT)
    }

    fun clearFromStep(back: OnboardingStep, current: OnboardingDraft): OnboardingDraft {
        // 简单策略：返回且要继续时，清空当前步骤之后的内容；对于Guide，允许全量回退
        return when (back) {
            // Going back to any Guide step resets both questions' answers to their defaults.
            OnboardingStep.Guide1, OnboardingStep.Guide2, OnboardingStep.Guide3 -> {
                // 回到 Guide 阶段时，清空所有答案
                current.copy(
                    step = back.name,
                    q1UsesFreeInput = false,
                    q1OptionId = null,
                    q1FreeText = "",
                    q2UsesFreeInput = false,
                    q2OptionId = null,
                    q2FreeText = "",
                    q2EnteredVia = "None",
                )
            }

            // Going back to a Q1 screen keeps the Q1 answer but resets every Q2 field, since Q2
            // options come from the variant keyed by the Q1 option.
            OnboardingStep.Q1Choice,
            OnboardingStep.Q1Free -> {
                current.copy(
                    step = back.name,
                    q2UsesFreeInput = false,
                    q2OptionId = null,
                    q2FreeText = "",
                    q2EnteredVia = "None",
                )
            }

            else -> current.copy(step = back.name)
        }
    }
}
