package com.lorvoro.nook_client.onboarding

import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingVideoTest {
    /**
     * The video raw/res_1 is not in the project: the activity's own fallback waits 2 s and goes on
     * to the NOOK tab. (The gender, birthday and birthplace sheets hang on the video's timeline.)
     */
    @Test
    fun withoutItsVideoTheOldOnboardingGoesOnToTheNookTab() {
        val app = RuntimeEnvironment.getApplication()
        Session.login(app)
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        Screen.waitUntil { activity.isFinishing }
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(1, main.getIntExtra("homeSelectedTab", -1))
    }
}
