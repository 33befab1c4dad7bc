/*
 * Shows one web page inside a Compose screen, with its address and starting title read from the
 * route parameters "url" and "title". initData stores those parameters before ComposeContent runs,
 * and the AndroidView factory builds a BaseWebView, stores it in webViewRef and starts the load.
 * The view's progress and title callbacks write into Compose state, which drives the loading
 * overlay, the progress bar and the title bar. Both the system back press and the title bar's back
 * button step back through the page history first and leave the screen only when there is nothing
 * left to go back to.
 */
package com.lorvoro.nook_client.baselib.webView

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorvoro.nook_client.baselib.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.ui.BaselibFlowTitleBar
import com.lorvoro.nook_client.baselib.utils.LogUtil

/**
 * 通用 WebView Activity，通过路由参数 "url" 和 "title" 打开网页。
 */
class WebActivity : BaseActivity() {

    /**
     * Set inside the AndroidView factory so the back handlers can reach the view; it stays null
     * until the first composition creates it.
     */
    private var webViewRef: WebView? = null
    private var url: String? = null
    private var title: String? = null

    override fun initData() {
        super.initData()
        // The unchecked casts throw ClassCastException if a route value is present but not a
        // String; a missing value leaves the field null.
        url = getRouteParam<Any>("url") as String?
        title = getRouteParam<Any>("title") as String?
        
        LogUtil.d("WebActivity", "initData: url=$url, title=$title")
    }

    @Deprecated("Activity.onBackPressed 已废弃，后续可迁移至 OnBackPressedDispatcher")
    override fun onBackPressed() {
        // goBack returns Unit, which is never null, so the elvis branch runs only when there is no
        // view yet or it has no history to go back to.
        webViewRef?.takeIf { it.canGoBack() }?.goBack() ?: super.onBackPressed()
    }

    @Composable
    override fun ComposeContent() {
        // Starts at 0, so the white loading overlay covers the page until the view reports 100.
        var progress by remember { mutableStateOf(0) }
        // Empty means the title bar falls back to the loading text.
        var currentTitle by remember { mutableStateOf(title ?: "") }
        // Captured once at first composition; with the empty update block below, later changes are
        // never pushed to the view.
        val targetUrl = remember { url }
        val loadingText = stringResource(R.string.baselib_web_loading)
        var navBarHeightPx by remember { mutableStateOf(0) }
        // Example: a title bar measured at 168 px on a density of 3 gives 56 dp of top padding.
        // Until onSizeChanged fires, the value is 0 and the content starts at the top edge.
        val navBarHeightDp = LocalDensity.current.run { navBarHeightPx.toDp() }

        Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF3F3F1))) {
            // The title bar is drawn over this box, so the padding keeps the page from sitting
            // under it.
            Box(modifier = Modifier.fillMaxSize().padding(top = navBarHeightDp)) {
                AndroidView(
                    factory = { ctx ->
                        LogUtil.d("WebActivity", "Creating WebView with URL: $targetUrl")

                        BaseWebView(ctx).apply {
                            webViewRef = this
                            onProgressChanged = { progress = it }
                            // Null or empty titles are ignored, so the route title or the last
                            // good title stays on screen.
                            onTitleReceived = { received ->
                                received?.takeIf { it.isNotEmpty() }?.let { currentTitle = it }
                            }

                            // With no address nothing is loaded, progress stays 0 and the overlay
                            // never goes away.
                            if (!targetUrl.isNullOrEmpty()) {
                                LogUtil.d("WebActivity", "Loading URL: $targetUrl")
                                // The cache is cleared for every host except those matched by
                                // isMiitGovHost.
                                if (!BaseWebView.isMiitGovHost(targetUrl!!)) {
                                    clearCache(true)
                                }
                                // Clearing first leaves canGoBack false until the user follows a
                                // link inside the page.
                                clearHistory()
                                if (BaseWebView.isMiitGovHost(targetUrl!!)) {
                                    // Standard Accept-Language weighting: zh-CN first, then zh at
                                    // 0.9, then en at 0.8.
                                    val headers = mapOf("Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8")
                                    loadUrlWithHeaders(targetUrl!!, headers)
                                } else {
                                    loadUrl(targetUrl!!)
                                }

                                // 延迟检查实际加载的页面，若落到 about:blank 则重新加载
                                postDelayed({
                                    // evaluateJavascript hands back the result as a JSON-encoded
                                    // string, for example the text "about:blank" inside quotes, so
                                    // the check uses contains rather than equality.
                                    evaluateJavascript("window.location.href") { actualUrl ->
                                        LogUtil.d("WebActivity", "Actual URL after load: $actualUrl")
                                        if (actualUrl?.contains("about:blank") == true) {
                                            LogUtil.e("WebActivity", "Page loaded to about:blank instead of target URL!")
                                            LogUtil.e("WebActivity", "Expected: $targetUrl")
                                            LogUtil.e("WebActivity", "Actual: $actualUrl")
                                            LogUtil.d("WebActivity", "Retrying to load URL...")
                                            // Only one retry is made, because no further check is
                                            // scheduled after this reload.
                                            if (BaseWebView.isMiitGovHost(targetUrl!!)) {
                                                val headers = mapOf("Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8")
                                                loadUrlWithHeaders(targetUrl!!, headers)
                                            } else {
                                                loadUrl(targetUrl!!)
                                            }
                                        }
                                    }
                                    // Only writes a log line. The script reports whether the body
                                    // exists, how long the markup and text are, the readyState,
                                    // the title and the address, and it returns an error object
                                    // instead of throwing.
                                    evaluateJavascript("""
                                        (function() {
                                            try {
                                                var body = document.body;
                                                var html = document.documentElement;
                                                return JSON.stringify({
                                                    bodyExists: body != null,
                                                    bodyLength: body ? body.innerHTML.length : 0,
                                                    bodyTextLength: body ? body.innerText.length : 0,
                                                    htmlLength: html ? html.innerHTML.length : 0,
                                                    readyState: document.readyState,
                                                    title: document.title,
                                                    url: window.location.href
                                                });
                                            } catch(e) {
                                                return JSON.stringify({error: e.message});
                                            }
                                        })();
                                    """.trimIndent()) { result ->
                                        LogUtil.d("WebActivity", "Page content check: $result")
                                    }
                                }, 3000)
                            } else {
                                LogUtil.e("WebActivity", "URL is null or empty!")
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { }
                )

                // The thin bar appears only while a load is under way; it is hidden at 0 and again
                // at 100.
                if (progress in 1..99) {
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(2.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }

                // Drawn after the bar in the same Box, so it sits above the bar and the page until
                // progress reaches 100.
                if (progress < 100) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 2.dp
                            )
                            Text(
                                text = loadingText,
                                modifier = Modifier.padding(top = 12.dp),
                                color = Color(0xFF898989),
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }

            BaselibFlowTitleBar(
                title = if (currentTitle.isEmpty()) loadingText else currentTitle,
                onBack = {
                    webViewRef?.takeIf { it.canGoBack() }?.goBack() ?: finish()
                },
                modifier = Modifier.align(Alignment.TopCenter).onSizeChanged { size -> navBarHeightPx = size.height }
            )
        }
    }
}
