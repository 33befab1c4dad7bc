/*
 * Hosts the algorithm filing page, reached through the route that the About screen opens, in a
 * white, edge-to-edge window. Besides going back, its only action is the ICP filing entry. The
 * fixed filing address is checked by isValidIcpFilingUrl, and a failed check shows a short toast
 * instead of navigating. A passing check opens the shared web route, titled with the record-info
 * string.
 */
package com.lorvoro.nook_client.settings

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils

/**
 * 算法备案信息页
 * 路由：/app/algorithm_announcement
 */
@Route(path = "/app/algorithm_announcement")
class AlgorithmAnnouncementActivity : BaseActivity() {

    companion object {
        private const val TAG = "AlgorithmAnnouncement"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Unlike the About screen, both bars are opaque white, so the insets controller switches
        // both status and navigation icons to dark for contrast.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.WHITE
        window.navigationBarColor = android.graphics.Color.WHITE
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current

        AlgorithmAnnouncementScreen(
            onBackClick = { finish() },
            onIcpFilingClick = {
                LogUtil.d(TAG, "[备案公示信息] 点击 ICP 备案信息")
                val url = "https://beian.miit.gov.cn/#/home"
                if (!isValidIcpFilingUrl(url)) {
                    ToastUtils.showShort(context.getString(R.string.algorithm_announcement_icp_url_invalid))
                } else {
                    ARouter.getInstance()
                        .build("/base/web")
                        .withString("url", url)
                        .withString("title", context.getString(R.string.about_nook_record_info))
                        .navigation(context)
                }
            }
        )
    }
}
