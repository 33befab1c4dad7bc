/*
 * Hosts the login flow's fragments in the window's content view and, once login settles, sends the
 * user to the next screen in a fresh task. The first fragment depends on whether this device has
 * logged in before; later fragments are swapped in by the public navigate methods. After login,
 * the entry decision becomes a route. On Android 13 and later, that route may first wait for a
 * one-time notification permission prompt, so it is kept in a field and saved across activity
 * recreation.
 */
package com.lorvoro.nook_client.login.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.base.BaseFragment
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.login.viewmodel.LoginViewModel
import com.lorvoro.nook_client.onboarding.OnboardingEntryGate

class LoginActivity : BaseActivity() {
    companion object {
        private const val NOOK_PREFS = "nook_prefs"
        private const val KEY_POST_NOTIFICATIONS_PROMPTED = "post_notifications_prompted_v1"
        private const val KEY_PENDING_NEXT_ROUTE = "pending_next_route"
    }

    /**
     * Scoped to this activity, so a country code stored through onCountryCodeSelected is kept
     * after the picker fragment is popped.
     */
    val viewModel: LoginViewModel by viewModels { LoginViewModel.factoryFor(this) }

    /**
     * Route waiting on the permission dialog's result; null means no navigation is pending.
     */
    private var pendingNextRoute: String? = null

    // The prompt is shown only once; navigation continues whatever the user chose.
    private val requestPostNotificationsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The granted flag is ignored: denying still marks the prompt as shown and still
            // navigates.
            markNotificationPermissionPrompted()
            val next = pendingNextRoute
            if (next != null) {
                pendingNextRoute = null
                navigateTo(next)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored so a result that arrives after recreation, such as a rotation while the dialog
        // is open, can still navigate.
        pendingNextRoute = savedInstanceState?.getString(KEY_PENDING_NEXT_ROUTE)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // Runs only on first creation; after recreation the fragment manager restores the current
        // fragment and its back stack, which a new replace would discard.
        if (savedInstanceState == null) {
            val startFragment: BaseFragment = if (UserSessionManager.hasLoggedInBefore(this)) {
                SecondLoginFragment()
            } else {
                LoginFragment()
            }
            // The start fragment is not added to the back stack, so pressing back from it leaves
            // the activity.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, startFragment)
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PENDING_NEXT_ROUTE, pendingNextRoute)
    }

    override fun useComposeContent(): Boolean = false

    fun navigateAfterLogin(entryDecision: OnboardingEntryGate.EntryDecision) {
        val target = when (entryDecision) {
            OnboardingEntryGate.EntryDecision.ONBOARDING -> "/app/onboarding_v2"
            OnboardingEntryGate.EntryDecision.MAIN -> "/app/main"
            // LOGIN also goes through the router and finishes this activity, rather than staying
            // on the current fragment.
            OnboardingEntryGate.EntryDecision.LOGIN -> "/app/login"
        }
        maybeRequestNotificationsThenNavigateOnce(target)
    }

    private fun navigateTo(route: String) {
        ARouter.getInstance()
            .build(route)
            .withFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .navigation(this)
        finish()
    }

    private fun maybeRequestNotificationsThenNavigateOnce(route: String) {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            navigateTo(route)
            return
        }

        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            navigateTo(route)
            return
        }

        // Once the prompt has been recorded, it is never shown again, even if the user denied it.
        val prompted = hasPromptedNotificationPermission()
        if (prompted) {
            navigateTo(route)
            return
        }

        // Set before launch because the result callback reads it to decide where to go.
        pendingNextRoute = route
        requestPostNotificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun hasPromptedNotificationPermission(): Boolean {
        val sp = getSharedPreferences(NOOK_PREFS, Context.MODE_PRIVATE)
        return sp.getBoolean(KEY_POST_NOTIFICATIONS_PROMPTED, false)
    }

    private fun markNotificationPermissionPrompted() {
        val sp = getSharedPreferences(NOOK_PREFS, Context.MODE_PRIVATE)
        // apply() writes asynchronously; the in-memory value is updated at once, so the next read
        // already sees true.
        sp.edit().putBoolean(KEY_POST_NOTIFICATIONS_PROMPTED, true).apply()
    }

    fun navigateToVerifyCode(phone: String, countryCode: String) {
        val fragment = VerifyCodeFragment().apply {
            arguments = Bundle().apply {
                putString("phone", phone)
                putString("countryCode", countryCode)
            }
        }
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .addToBackStack("verify_code")
            .commit()
    }

    fun navigateToLogin(prefillPhone: String?) {
        val fragment = LoginFragment().apply {
            arguments = Bundle().apply {
                // A null prefillPhone is stored as a null string value, so the fragment gets
                // arguments either way.
                putString("prefillPhone", prefillPhone)
            }
        }
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .addToBackStack("login")
            .commit()
    }

    fun navigateToCountryCode() {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, CountryCodeFragment())
            .addToBackStack("country_code")
            .commit()
    }

    fun onCountryCodeSelected(code: String) {
        viewModel.updateCountryCode(code)
        // Pops the picker asynchronously, returning to the fragment under it, which can then read
        // the updated code from the view model.
        supportFragmentManager.popBackStack()
    }
}
