package com.lorvoro.nook_client.login.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.baselib.base.BaseFragment
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.viewmodel.CountryCodeViewModel
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class CountryCodeFragment : BaseFragment() {

    // Fragment 作用域的 ViewModel，由自定义工厂直接创建
    private val viewModel: CountryCodeViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The requested modelClass is ignored and a new CountryCodeViewModel is always
                // returned, so this factory only fits this property's type.
                return CountryCodeViewModel() as T
            }
        }
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val uiState by viewModel.uiState.collectAsState()

        // 使用 LaunchedEffect 加载数据
        LaunchedEffect(Unit) {
            // Keyed on Unit, so loading starts once when this content enters composition, not on
            // every recomposition; failures are only logged.
            try {
                LogUtil.d("CountryCodeFragment", "开始加载国家代码数据")
                viewModel.loadCountryCodes(context)
            } catch (e: Exception) {
                LogUtil.e("CountryCodeFragment", "加载数据异常", e)
                e.printStackTrace()
            }
        }

        val listState = rememberLazyListState()

        NookclientTheme {
            // The chosen code reaches the host only when it is a LoginActivity; any other host
            // drops it without notice.
            CountryCodeScreen(
                viewModel = viewModel,
                onCountrySelected = { code ->
                    // 通过宿主 Activity 回传选择的国家代码
                    (activity as? LoginActivity)?.onCountryCodeSelected(code)
                },
                onBack = { requireActivity().onBackPressedDispatcher.onBackPressed() }
            )
        }
    }


}
