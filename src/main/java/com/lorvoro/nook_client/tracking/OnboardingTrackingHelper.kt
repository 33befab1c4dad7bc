/*
 * Reports the first-run profile entry step as one structured event through trackBehavior, tagged
 * as onboarding input with the privacy-boundary purpose. Gender and birthday may be null, location
 * is required, and both timing values pass through in seconds without rounding.
 */
package com.lorvoro.nook_client.tracking

import com.lorvoro.nook_client.tracking.model.OnboardingAction
import com.lorvoro.nook_client.tracking.model.Scene
import com.lorvoro.nook_client.tracking.model.StandardTrackPurpose
import com.lorvoro.nook_client.tracking.model.StandardTrackResult
import com.lorvoro.nook_client.tracking.model.TrackPurpose
import com.lorvoro.nook_client.tracking.model.TrackResult
import com.lorvoro.nook_client.tracking.model.context.InputInitialDataContext

/**
 * 引导侧埋点 Helper。
 */
object OnboardingTrackingHelper {

    fun trackInputInitialData(
        gender: String?,
        birthday: String?,
        location: String,
        durationSeconds: Double,
        hesitationSeconds: Double
    ) {
        // Nothing is checked or defaulted here, and each argument goes into
        // InputInitialDataContext as given.
        trackBehavior(
            scene = Scene.Onboarding(OnboardingAction.InputInitialData),
            result = TrackResult.standard(StandardTrackResult.OnboardingInput),
            purpose = TrackPurpose.standard(StandardTrackPurpose.DetectPrivacyBoundary),
            context = InputInitialDataContext(
                gender = gender,
                birthday = birthday,
                location = location,
                duration = durationSeconds,
                hesitationSeconds = hesitationSeconds
            ).toMap()
        )
    }
}
