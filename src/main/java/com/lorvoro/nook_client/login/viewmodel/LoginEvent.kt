/*
 * One-off login screen actions: objects signal without data, while data classes carry the phone
 * details or error text the receiver needs.
 */
package com.lorvoro.nook_client.login.viewmodel

sealed class LoginEvent {
    object ShowAgreementDialog : LoginEvent()
    
    object NavigateToPrivacyPolicy : LoginEvent()
    
    object NavigateToUserAgreement : LoginEvent()
    
    object NavigateToChildrenPrivacy : LoginEvent()
    
    object NavigateToHelpCenter : LoginEvent()
    
    object NavigateToCountryCode : LoginEvent()
    
    /**
     * Carries the selected country code and phone number to the verification step.
     */
    data class NavigateToVerifyCode(val countryCode: String, val phone: String) : LoginEvent()
    
    data class ShowError(val message: String) : LoginEvent()
}
