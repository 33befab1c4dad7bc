/*
 * Holds the state of the user's own profile page: the profile itself, a seven-day completion
 * chart, the review-card and favorites counts, and a key that changes when the avatar URL changes.
 * Creating the model starts four separate loads, each writing only its own field of the shared
 * state flow. Each edit handler first changes the local profile right away, then sends a one-field
 * patch through updateProfileRemote. A successful patch replaces the local profile with the one
 * the server returns, refreshes the session user info and asks for talent generation.
 */
package com.lorvoro.nook_client.page.profile

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.favorites.data.UserFavoritesApi
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi
import com.lorvoro.nook_client.page.online.data.model.UserProfile
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl
import com.lorvoro.nook_client.page.online.data.requestGenUserTalentAfterProfileUpdated
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val profileApi = HttpRequest.create(ProfileApi::class.java)
    private val talentApi = HttpRequest.create(TalentApi::class.java)
    private val userTaskPersonalApi = HttpRequest.create(UserTaskPersonalApi::class.java)
    private val userFavoritesApi = HttpRequest.create(UserFavoritesApi::class.java)

    /**
     * Starts with isLoading true because init calls loadProfile() with the spinner on.
     */
    private val _uiState = MutableStateFlow(UserProfileUiState(isLoading = true))
    val uiState: StateFlow<UserProfileUiState> = _uiState.asStateFlow()

    /** 用于跳过首次进入时的重复请求 */
    private var myPageResumeCount = 0

    fun onMyPageResumed() {
        myPageResumeCount++
        // 首次进入（数 = 1）不请求，由 init 已发起
        if (myPageResumeCount <= 1) return
        loadProfile(false)
    }

    /**
     * The four loads run as separate coroutines in no fixed order. Each one writes through
     * update/copy, so one result never overwrites another's field.
     */
    init {
        loadProfile()
        loadWeekStats()
        loadReviewCardsCount()
        loadFavoritesCount()

        // 监听人设头像变化，重新拉取最新 profile
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled. Each emission reloads the profile with
            // displayLoading=false, so the spinner is left as it is.
            UserSessionManager.personaImageUpdated.collect {
                loadProfile(displayLoading = false)
            }
        }
    }

    private fun loadReviewCardsCount() {
        viewModelScope.launch {
            val response = runCatching { profileApi.getReviewCardsCount() }.getOrNull()
            // If the call throws, fails or returns null data, the count already in the state
            // stays.
            if (response?.isSuccess == true) {
                response.data?.let { count ->
                    _uiState.update { it.copy(reviewCardsCount = count) }
                }
            }
        }
    }

    private fun loadFavoritesCount() {
        viewModelScope.launch {
            val response = runCatching { userFavoritesApi.getFavoritesCount() }.getOrNull()
            if (response?.isSuccess == true) {
                response.data?.let { count ->
                    _uiState.update { it.copy(favoritesCount = count) }
                }
            }
        }
    }

    private fun loadWeekStats() {
        viewModelScope.launch {
            val response = runCatching { userTaskPersonalApi.getWeekStats() }.getOrNull()
            // Unlike the counts, a failed call here writes an empty list and clears any chart
            // already shown.
            val stats = if (response?.isSuccess == true) {
                // 每日完成率限制在 0..100，最多取 7 天
                response.data?.dailyCompletion
                    ?.map { it.completionPercent.toFloat().coerceIn(0f, 100f) }
                    ?.take(7)
                    ?: emptyList()
            } else {
                emptyList()
            }
            _uiState.update { it.copy(weekChartData = stats) }
        }
    }

    /**
     * 选中新头像（本地路径）后更新本地状态
     */
    fun onAvatarSelected(localUri: String) {
        // Each handler below falls back to a default UserProfile() when nothing has loaded yet, so
        // an edit made before the first load still lands in the state.
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(avatarUrl = localUri)
            )
        }
    }

    fun onNicknameUpdated(nickname: String) {
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(nickname = nickname)
            )
        }
        // Runs after the update above, so the session gets the new nickname along with the avatar
        // URL of the profile now in the state.
        UserSessionManager.updateUserInfo(
            context = getApplication(),
            nickname = nickname,
            avatarUrl = _uiState.value.userProfile?.displayAvatarUrl()
        )
        updateProfileRemote(mapOf("nickname" to nickname), successToastRes = R.string.profile_toast_nickname_updated)
    }

    fun onSchoolUpdated(school: String) {
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(school = school)
            )
        }
        updateProfileRemote(mapOf("school" to school))
    }

    fun onBioUpdated(bio: String) {
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(bio = bio)
            )
        }
        updateProfileRemote(mapOf("bio" to bio))
    }

    fun onOccupationUpdated(occupation: String) {
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(occupation = occupation)
            )
        }
        updateProfileRemote(mapOf("occupation" to occupation))
    }

    fun onBirthdayUpdated(birthday: String) {
        // This block may run again if the state changes at the same moment. That is why the zodiac
        // is computed inside it, and computed once more below for the patch.
        _uiState.update { current ->
            val zodiac = calculateZodiacFromBirthday(birthday)
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(
                    zodiac = zodiac,
                    birthday = birthday
                )
            )
        }
        // An unparseable birthday gives null here, and that null goes into the patch as the zodiac
        // value.
        val zodiac = calculateZodiacFromBirthday(birthday)
        updateProfileRemote(mapOf("birthday" to birthday, "zodiac" to zodiac))
    }

    fun onGenderUpdated(gender: Int) {
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(gender = gender)
            )
        }
        updateProfileRemote(mapOf("gender" to gender))
    }

    fun onMbtiUpdated(storageIndexOneBased: Int) {
        // A value outside 1..16 throws IllegalArgumentException before any state changes.
        require(storageIndexOneBased in 1..16) { "mbti storage index must be 1..16" }
        val current = _uiState.value.userProfile?.mbti
        // Choosing the same index again sends nothing and shows no toast.
        if (current == storageIndexOneBased) return
        _uiState.update { state ->
            state.copy(
                userProfile = (state.userProfile ?: UserProfile()).copy(
                    mbti = storageIndexOneBased
                )
            )
        }
        updateProfileRemote(mapOf("mbti" to storageIndexOneBased))
    }

    fun onRegionUpdated(region: String) {
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(region = region)
            )
        }
        updateProfileRemote(
            mapOf("region" to region),
            successToastRes = R.string.profile_toast_region_updated
        )
    }

    fun onBirthplaceUpdated(birthplace: String) {
        _uiState.update { current ->
            current.copy(
                userProfile = (current.userProfile ?: UserProfile()).copy(birthplace = birthplace)
            )
        }
        updateProfileRemote(mapOf("birthplace" to birthplace))
    }

    /**
     * Maps a "yyyy-MM-dd ..." string to a sign number from 1 to 12, or null. The year is ignored.
     * For example, "2000-01-15 00:00:00" gives month 1 and day 15, which falls in the 12/22–1/19
     * range and returns 10.
     */
    private fun calculateZodiacFromBirthday(birthday: String): Int? {
        // 解析生日格式：2000-01-15 00:00:00
        val datePart = birthday.split(" ").getOrNull(0) ?: return null
        // A string with no space is used whole as the date part, so "2000-03-25" works the same
        // way.
        val parts = datePart.split("-")

        // Month and day only need to parse as integers. Values with no match, such as month 13,
        // reach the else branch and return null.
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return null
        val day = parts.getOrNull(2)?.toIntOrNull() ?: return null

        // 根据月份和日期判断星座
        return when {
            (month == 3 && day >= 21) || (month == 4 && day <= 19) -> 1 // 白羊座 Aries
            (month == 4 && day >= 20) || (month == 5 && day <= 20) -> 2 // 金牛座 Taurus
            (month == 5 && day >= 21) || (month == 6 && day <= 21) -> 3 // 双子座 Gemini
            (month == 6 && day >= 22) || (month == 7 && day <= 22) -> 4 // 巨蟹座 Cancer
            (month == 7 && day >= 23) || (month == 8 && day <= 22) -> 5 // 狮子座 Leo
            (month == 8 && day >= 23) || (month == 9 && day <= 22) -> 6 // 处女座 Virgo
            (month == 9 && day >= 23) || (month == 10 && day <= 23) -> 7 // 天秤座 Libra
            (month == 10 && day >= 24) || (month == 11 && day <= 22) -> 8 // 天蝎座 Scorpio
            (month == 11 && day >= 23) || (month == 12 && day <= 21) -> 9 // 射手座 Sagittarius
            (month == 12 && day >= 22) || (month == 1 && day <= 19) -> 10 // 摩羯座 Capricorn
            (month == 1 && day >= 20) || (month == 2 && day <= 18) -> 11 // 水瓶座 Aquarius
            (month == 2 && day >= 19) || (month == 3 && day <= 20) -> 12 // 双鱼座 Pisces
            else -> null
        }
    }

    /**
     * With displayLoading=false, isLoading is left untouched on both success and failure, so a
     * background refresh never shows or hides the spinner.
     */
    fun loadProfile(displayLoading: Boolean = true) {
        viewModelScope.launch {
            if (displayLoading) {
                _uiState.update { it.copy(isLoading = true) }
            }
            val response = runCatching { profileApi.getProfile() }.getOrNull()
            if (response?.isSuccess == true) {
                // A successful response with null data sets userProfile to null.
                val profile = response.data
                _uiState.update { current ->
                    val oldUrl = current.userProfile.displayAvatarUrl()
                    val headUrlChanged = profile.displayAvatarUrl() != oldUrl
                    // Builds a new state instead of calling copy. The four fields carried over are
                    // passed by hand, and any field not passed takes its constructor default.
                    UserProfileUiState(
                        isLoading = if (displayLoading) false else current.isLoading,
                        userProfile = profile,
                        weekChartData = current.weekChartData,
                        reviewCardsCount = current.reviewCardsCount,
                        favoritesCount = current.favoritesCount,
                        avatarCacheKey = if (headUrlChanged) System.currentTimeMillis() else current.avatarCacheKey
                    )
                }
                profile?.let { p ->
                    UserSessionManager.updateUserInfo(
                        context = getApplication(),
                        nickname = p.nickname,
                        avatarUrl = p.displayAvatarUrl(),
                        nookNumber = p.nookNumber
                    )
                    val birthdayStr = p.birthday?.trim()
                    // Fills in a zodiac on the server when it is missing or 0 but a non-blank
                    // birthday exists. If the birthday does not parse, nothing is sent.
                    if ((p.zodiac == null || p.zodiac == 0) && !birthdayStr.isNullOrBlank()) {
                        calculateZodiacFromBirthday(birthdayStr)?.let { zodiac ->
                            updateProfileRemote(mapOf("zodiac" to zodiac))
                        }
                    }
                }
            } else if (displayLoading) {
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * The caller has already changed the local state. This method only syncs the server and then
     * applies the server's answer.
     */
    private fun updateProfileRemote(
        patch: Map<String, Any?>,
        @StringRes successToastRes: Int? = null,
    ) {
        // An empty patch returns early, so no request, toast or talent call happens.
        if (patch.isEmpty()) return
        viewModelScope.launch {
            val response = runCatching { @Suppress("UNCHECKED_CAST") profileApi.updateProfile(patch as Map<String, Any>) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            // runCatching turns thrown errors other than cancellation into null, so network errors
            // and failed responses both show the same toast. The optimistic local edit stays in
            // place either way.
            if (response == null || !response.isSuccess) {
                ToastUtils.showShort(R.string.profile_update_failed)
                return@launch
            }
            val profile = response.data
            // A success with null data keeps the local profile and skips the session update.
            if (profile != null) {
                _uiState.update { it.copy(userProfile = profile) }
                UserSessionManager.updateUserInfo(
                    context = getApplication(),
                    nickname = profile.nickname,
                    avatarUrl = profile.displayAvatarUrl(),
                    nookNumber = profile.nookNumber
                )
            }

            // Talent generation uses the server's profile when there is one, and otherwise the
            // local state as it is now.
            val profileForTalent = profile ?: _uiState.value.userProfile

            // Only nickname and region edits pass a success toast. The other edits succeed
            // silently.
            successToastRes?.let { ToastUtils.showShort(it) }

            // 资料更新后请求生成用户天赋
            requestGenUserTalentAfterProfileUpdated(
                talentApi,
                profileForTalent
            )
        }
    }
}
