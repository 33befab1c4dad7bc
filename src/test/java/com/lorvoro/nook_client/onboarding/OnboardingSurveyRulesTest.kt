/*
 * Checks where the onboarding survey config comes from and how the answer composer turns a draft
 * into answer text. coldStart clears the loader's static cached field by reflection, so every load
 * goes through the bundle-or-MMKV path instead of reusing a copy left by an earlier test in the
 * same process. The first test pins the order: the bundled config comes first, then a server
 * refresh is stored in MMKV, and only a later cold start picks that refresh up. The second test
 * builds drafts from the loaded config's own options and compares the composed text.
 */
package com.lorvoro.nook_client.onboarding

import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingAnswerComposer
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraft
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingSurveyConfigLoader
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnboardingSurveyRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The loader's memory copy lives as long as the process; a cold start has none. */
    private fun coldStart() {
        // Sets the static field to null. If the field is renamed in the loader, getDeclaredField
        // throws NoSuchFieldException and every test here fails.
        OnboardingSurveyConfigLoader::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun configComesFromTheBundleUntilTheServersIsCachedThenFromTheCache() {
        coldStart()
        assertEquals(2, OnboardingSurveyConfigLoader.load(app).version) // raw/onboarding_v2

        // The server's prologue is a JSON string inside {key, prologue}; it is parsed and kept in MMKV.
        val fromServer = runBlocking { OnboardingSurveyConfigLoader.refreshFromServer(app) }
        assertNotNull(fromServer)
        assertNotNull(MMKV.mmkvWithID("onboarding_survey_config").decodeString("cached_json", null))
        assertEquals(2, OnboardingSurveyConfigLoader.load(app).version) // the running process keeps its copy

        coldStart()
        val cached = OnboardingSurveyConfigLoader.load(app)
        assertEquals(fromServer!!.version, cached.version)
        assertEquals(fromServer.survey1.options.map { it.id }, cached.survey1.options.map { it.id })
    }

    @Test
    fun answerComposerTakesFreeTextOrTheChosenOptionsText() {
        coldStart()
        val config = OnboardingSurveyConfigLoader.load(app)
        // Index 1 here and index 2 in its variant need at least two Q1 options and three Q2
        // options in the config, or the lookup throws.
        val q1 = config.survey1.options[1]
        val q2 = config.survey2.variants.getValue(q1.id).options[2]
        val chosen = OnboardingDraft(step = "Q2Choice", q1OptionId = q1.id, q2OptionId = q2.id, updatedAt = 0)
        assertEquals(q1.title, OnboardingAnswerComposer.composeQ1Text(chosen, config))
        assertEquals(q2.text, OnboardingAnswerComposer.composeQ2Text(chosen, config))

        // Free input takes precedence over the chosen option ids, which stay set in the copy.
        val free = chosen.copy(q1UsesFreeInput = true, q1FreeText = "减重", q2UsesFreeInput = true, q2FreeText = "三个月五公斤")
        assertEquals("减重", OnboardingAnswerComposer.composeQ1Text(free, config))
        assertEquals("三个月五公斤", OnboardingAnswerComposer.composeQ2Text(free, config))

        // A Q2 option of another Q1 variant, or an unknown Q1, composes nothing.
        val otherVariant = config.survey2.variants.getValue(config.survey1.options[0].id).options[0]
        assertEquals("", OnboardingAnswerComposer.composeQ2Text(chosen.copy(q2OptionId = otherVariant.id), config))
        assertEquals("", OnboardingAnswerComposer.composeQ1Text(chosen.copy(q1OptionId = "gone"), config))
        assertEquals("", OnboardingAnswerComposer.composeQ2Text(chosen.copy(q1OptionId = "gone"), config))
    }
}
