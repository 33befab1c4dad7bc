/*
 * Extends the platform WebView so that one constructor call sets up web settings, cookies, the
 * page clients and a JavaScript bridge, in that order, from the init block. Page events reach the
 * host through three nullable lambdas: one for progress, one for the title and one that can take
 * over URL loading. If a main-frame load fails, a request or HTTP error is replaced by an inline
 * HTML error page, and a delayed runnable then clears the back stack. That runnable is shared with
 * onDetachedFromWindow, which cancels it. The remaining callbacks and evaluated scripts only log
 * page state, except one delayed check that can reload the page.
 */
package com.lorvoro.nook_client.baselib.webView

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.showShortToast

import java.util.Locale

/**
 * 通用 WebView 组件
 * 提供：JS 交互、Cookie 设置、URL 拦截、进度回调、SSL 错误处理
 */
class BaseWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Kept as one field so the same instance can be removed before it is reposted and again on
     * detach. clearHistory keeps only the current entry, so canGoBack turns false after an error
     * page is shown. Exceptions are logged rather than rethrown because the runnable runs from the
     * view's message queue.
     */
    private val clearHistoryAfterErrorPageRunnable = Runnable {
        try {
            clearHistory()
            LogUtil.d(TAG, "clearHistory after injected error page (back stack normalized)")
        } catch (e: Exception) {
            LogUtil.w(TAG, "clearHistory after error page failed", e)
        }
    }

    /**
     * Removing the pending runnable first means that several error callbacks in quick succession
     * produce one clearHistory, 450 ms after the last of them. Callers invoke this just before
     * loadDataWithBaseURL, so the clear always runs after the error page load has been requested.
     */
    private fun scheduleClearHistoryAfterInjectedErrorPage() {
        removeCallbacks(clearHistoryAfterErrorPageRunnable)
        postDelayed(clearHistoryAfterErrorPageRunnable, 450L)
    }

    /**
     * Drops a pending history clear so it cannot run once the view has left the window; the
     * platform teardown follows.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(clearHistoryAfterErrorPageRunnable)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TAG = "BaseWebView"

        /** 工信部页不在 WebView 内注入替换失败页 */
        fun isMiitGovHost(url: String?): Boolean {
            // runCatching turns any parse failure into null, and a null or host-less URL also
            // yields a null host, so both cases return false. Locale.US keeps lowercasing
            // independent of the device locale.
            val host = runCatching {
                Uri.parse(url.orEmpty()).host?.lowercase(Locale.US)
            }.getOrNull()
            return host?.contains("miit.gov.cn") == true
        }
    }

    // 页面事件回调
    var onProgressChanged: ((progress: Int) -> Unit)? = null
    /**
     * Invoked from onReceivedTitle with the title the WebView reports, which may be null.
     */
    var onTitleReceived: ((title: String?) -> Unit)? = null
    /**
     * Returning true tells the WebView the host handled the URL, and the WebView does not load it.
     * When the lambda is null, shouldOverrideUrlLoading returns false and the WebView loads the
     * URL itself.
     */
    var onUrlOverride: ((url: String) -> Boolean)? = null

    /**
     * Runs after the property initializers above, so the runnable and the callback fields exist
     * before the clients that use them are installed.
     */
    init {
        // 仅在可调试构建中启用WebView调试模式
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // setWebContentsDebuggingEnabled is static, so it enables inspection for every WebView
            // in the process, not just this one.
            WebView.setWebContentsDebuggingEnabled(true)
            LogUtil.d(TAG, "WebView debugging enabled (Chrome DevTools: chrome://inspect)")
        }

        // Settings come first because the clients and bridge assume JavaScript is enabled;
        // evaluateJavascript and the bridge both need it.
        initSettings()
        initClients()
        initJsBridge()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initSettings() {
        // CookieManager is a process-wide singleton, so setAcceptCookie affects every WebView,
        // while the third-party setting applies to this view only.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(this@BaseWebView, true)
        }

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // useWideViewPort honours the page's viewport meta tag, and with loadWithOverviewMode
            // a wide page is first shown zoomed out to the screen width.
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = true
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            // Lets HTTPS pages load HTTP subresources instead of blocking them.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // LOAD_DEFAULT uses the cache according to the HTTP caching headers of each response.
            cacheMode = WebSettings.LOAD_DEFAULT

            /**
             * 在默认 UA 后追加 NOOK-Android 标识，默认 UA 为空时使用固定 UA
             */
            val defaultUserAgent = WebSettings.getDefaultUserAgent(context.applicationContext)
            // Example: a default agent "X" becomes "X NOOK-Android". If the platform returns null
            // or blank, a fixed agent ending in the same token is used, so servers see the token
            // either way.
            userAgentString = if (!defaultUserAgent.isNullOrBlank()) {
                "$defaultUserAgent NOOK-Android"
            } else {
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36 NOOK-Android"
            }
        }
    }

    /**
     * Installs anonymous clients that close over this view, so they can read the callback lambdas
     * and call scheduleClearHistoryAfterInjectedErrorPage.
     */
    private fun initClients() {
        webViewClient = object : WebViewClient() {
            // Only the WebResourceRequest overload is overridden, so the decision is delegated to
            // onUrlOverride on the platform versions that call this overload.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                val isForMainFrame = request.isForMainFrame
                LogUtil.d(TAG, "shouldOverrideUrlLoading: $url, isForMainFrame=$isForMainFrame")

                // 检测 about:blank，这可能表示页面加载失败
                if (url == "about:blank" && isForMainFrame) {
                    LogUtil.w(TAG, "Detected about:blank navigation - page load may have failed")
                    // 即使检测到 about:blank，也要放行，让页面有机会加载
                }

                return onUrlOverride?.invoke(url) ?: false
            }

            // Every SSL error cancels the request, so the load does not continue; the error is
            // only logged.
            @Suppress("DEPRECATION")
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                LogUtil.e(TAG, "onReceivedSslError: ${error?.toString()}")
                handler?.cancel()
            }

            // Logging only; nothing here changes loading or the callbacks.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtil.d(TAG, "onPageStarted: $url")
                if (url == "about:blank") {
                    LogUtil.w(
                        TAG,
                        "Page started with about:blank - this may indicate a loading issue"
                    )
                } else {
                    LogUtil.d(TAG, "Page started loading: $url")
                }
            }

            // Schedules two read-only diagnostic scripts, one right after the current callback and
            // one 3 s later. Neither runnable is removed on a new load or on detach, so the later
            // one inspects whatever page is current at that moment.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtil.d(TAG, "onPageFinished: $url")

                // 立即检查一次
                view?.post {
                    // The script returns a JSON string, which evaluateJavascript passes to the
                    // callback JSON-encoded again, as a quoted string literal.
                    val checkScript = """
                        (function() {
                            try {
                                var body = document.body;
                                var html = document.documentElement;
                                var result = {
                                    bodyExists: body != null,
                                    bodyLength: body ? body.innerHTML.length : 0,
                                    bodyTextLength: body ? body.innerText.length : 0,
                                    htmlLength: html ? html.innerHTML.length : 0,
                                    readyState: document.readyState,
                                    title: document.title || '',
                                    url: window.location.href || ''
                                };
                                console.log('=== Page Content Check (onPageFinished) ===');
                                console.log(JSON.stringify(result));
                                return JSON.stringify(result);
                            } catch(e) {
                                return JSON.stringify({error: e.message});
                            }
                        })();
                    """.trimIndent()
                    // The result callback runs on the main thread and is only logged.
                    view.evaluateJavascript(checkScript) { result ->
                        LogUtil.d(TAG, "Page content check (immediate): $result")
                    }
                }

                // 延迟 3 秒再检查一次
                view?.postDelayed({
                    // Warns when the URL is about:blank or the body looks empty, for example
                    // innerHTML "<p>x</p>" (length 8, text length 1) passes both thresholds. The
                    // warnings go to the console, which onConsoleMessage routes to LogUtil.w;
                    // nothing is reloaded here.
                    val checkScript = """
                        (function() {
                            try {
                                var body = document.body;
                                var html = document.documentElement;
                                var result = {
                                    bodyExists: body != null,
                                    bodyLength: body ? body.innerHTML.length : 0,
                                    bodyTextLength: body ? body.innerText.length : 0,
                                    htmlLength: html ? html.innerHTML.length : 0,
                                    readyState: document.readyState,
                                    title: document.title || '',
                                    url: window.location.href || '',
                                    stylesheetsCount: document.styleSheets ? document.styleSheets.length : 0,
                                    scriptsCount: document.scripts ? document.scripts.length : 0
                                };
                                console.log('=== Page Content Check (delayed 3s) ===');
                                console.log(JSON.stringify(result));
                                
                                // 如果内容为空或 URL 是 about:blank，尝试重新加载
                                if (result.url === 'about:blank' || (result.bodyLength < 100 && result.bodyTextLength < 10)) {
                                    console.warn('Page content seems empty or URL is about:blank!');
                                    console.warn('Expected URL: https://help.example/help-qa.html');
                                    console.warn('Actual URL: ' + result.url);
                                }
                                
                                return JSON.stringify(result);
                            } catch(e) {
                                return JSON.stringify({error: e.message});
                            }
                        })();
                    """.trimIndent()
                    view.evaluateJavascript(checkScript) { result ->
                        LogUtil.d(TAG, "Page content check (delayed 3s): $result")
                    }
                }, 3000)
            }

            // Called for every subresource the page fetches, so this logs once per image, script
            // or stylesheet.
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                LogUtil.d(TAG, "onLoadResource: $url")
            }

            // Reached for network-level failures of any request. Only main-frame failures on hosts
            // other than the excluded one lead to the injected error page.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                val url = request.url.toString()
                val errorCode = error.errorCode
                val errorDescription = error.description.toString()
                val isForMainFrame = request.isForMainFrame
                LogUtil.e(
                    TAG,
                    "onReceivedError: url=$url, code=$errorCode, description=$errorDescription, isForMainFrame=$isForMainFrame"
                )

                // Logging only; the decision to replace the page is made separately below.
                if (isForMainFrame) {
                    LogUtil.e(TAG, "Main frame error - page failed to load!")

                }

                // 只处理主框架的错误（主页面加载失败），忽略子资源或第三方资源的失败
                if (request.isForMainFrame && !isMiitGovHost(url)) {
                    // Posting defers the page swap until after this callback has returned to the
                    // WebView.
                    view.post {
                        // Scheduled before the error page load so the history clear always lands
                        // after that load has been requested.
                        scheduleClearHistoryAfterInjectedErrorPage()
                        // The description and URL go through htmlEncode so any markup in them is
                        // shown as text. The numeric code is inserted as is.
                        val errorHtml = """
                            <html>
                                <head>
                                    <meta charset="UTF-8">
                                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                                    <style>
                                        body { 
                                            font-family: Arial, sans-serif; 
                                            padding: 20px; 
                                            text-align: center;
                                            background-color: #f5f5f5;
                                        }
                                        .error-container {
                                            background: white;
                                            padding: 30px;
                                            border-radius: 10px;
                                            box-shadow: 0 2px 10px rgba(0,0,0,0.1);
                                            margin-top: 50px;
                                        }
                                        h1 { color: #333; }
                                        p { color: #666; line-height: 1.6; }
                                        .error-code { color: #999; font-size: 12px; margin-top: 20px; }
                                    </style>
                                </head>
                                <body>
                                    <div class="error-container">
                                        <h1>页面加载失败</h1>
                                        <p>错误代码: $errorCode</p>
                                        <p>错误描述: ${TextUtils.htmlEncode(errorDescription)}</p>
                                        <p>URL: ${TextUtils.htmlEncode(url)}</p>
                                        <div class="error-code">请检查网络连接后重试</div>
                                    </div>
                                </body>
                            </html>
                        """.trimIndent()
                        // With a null base URL the document location is about:blank. This is why
                        // the 2 s check in onProgressChanged looks for .error-container before
                        // reloading, and why the 3 s check in onPageFinished warns about this
                        // page.
                        view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
                    }
                }
            }

            // Reached when a response carries an HTTP error status, for main frames and
            // subresources alike.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                val url = request.url.toString()
                val statusCode = errorResponse.statusCode
                LogUtil.e(TAG, "onReceivedHttpError: url=$url, statusCode=$statusCode")

                // Example: a 404 for the main frame on an ordinary host gets the error page, while
                // a 500 for an image, or any status on the excluded host, is only logged.
                if (request.isForMainFrame && statusCode >= 400 && !isMiitGovHost(url)) {
                    view.post {
                        scheduleClearHistoryAfterInjectedErrorPage()
                        val errorHtml = """
                            <html>
                                <head>
                                    <meta charset="UTF-8">
                                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                                    <style>
                                        body { 
                                            font-family: Arial, sans-serif; 
                                            padding: 20px; 
                                            text-align: center;
                                            background-color: #f5f5f5;
                                        }
                                        .error-container {
                                            background: white;
                                            padding: 30px;
                                            border-radius: 10px;
                                            box-shadow: 0 2px 10px rgba(0,0,0,0.1);
                                            margin-top: 50px;
                                        }
                                        h1 { color: #333; }
                                        p { color: #666; line-height: 1.6; }
                                        .error-code { color: #999; font-size: 12px; margin-top: 20px; }
                                    </style>
                                </head>
                                <body>
                                    <div class="error-container">
                                        <h1>HTTP 错误</h1>
                                        <p>状态码: $statusCode</p>
                                        <p>URL: ${TextUtils.htmlEncode(url)}</p>
                                        <div class="error-code">页面可能不存在或服务器错误</div>
                                    </div>
                                </body>
                            </html>
                        """.trimIndent()
                        // Loaded the same way as the network error page, so the same about:blank
                        // base and reload guard apply.
                        view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
                    }
                }
            }
        }

        // Forwards progress and titles to the host, adds delayed diagnostics at 100 % and routes
        // console output to LogUtil.
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                LogUtil.d(TAG, "Progress: $newProgress%")
                // Forwarded before any checks, so the host sees every progress value, including
                // 100.
                onProgressChanged?.invoke(newProgress)

                // 当进度达到100%时，检查页面内容
                if (newProgress == 100) {
                    // The content check waits 1 s after 100 %, and the URL and HTML checks wait
                    // another 2 s after that.
                    LogUtil.d(TAG, "Progress reached 100%, checking page content...")
                    view.postDelayed({
                        // Besides the sizes, the script returns the first 500 characters of body
                        // HTML and 200 of body text as previews.
                        val contentCheckScript = """
                            (function() {
                                try {
                                    var body = document.body;
                                    var html = document.documentElement;
                                    
                                    // 获取前 500 个字符的 HTML，用于调试
                                    var bodyHtml = body ? body.innerHTML.substring(0, 500) : '';
                                    var bodyText = body ? body.innerText.substring(0, 200) : '';
                                    
                                    var result = {
                                        bodyExists: body != null,
                                        bodyLength: body ? body.innerHTML.length : 0,
                                        bodyTextLength: body ? body.innerText.length : 0,
                                        htmlLength: html ? html.innerHTML.length : 0,
                                        readyState: document.readyState,
                                        title: document.title || '',
                                        url: window.location.href || '',
                                        stylesheetsCount: document.styleSheets ? document.styleSheets.length : 0,
                                        scriptsCount: document.scripts ? document.scripts.length : 0,
                                        bodyHtmlPreview: bodyHtml,
                                        bodyTextPreview: bodyText
                                    };
                                    console.log('=== Page Content Check (Progress 100%) ===');
                                    console.log(JSON.stringify(result, null, 2));
                                    return JSON.stringify(result);
                                } catch(e) {
                                    return JSON.stringify({error: e.message, stack: e.stack});
                                }
                            })();
                        """.trimIndent()
                        view.evaluateJavascript(contentCheckScript) { result ->
                            LogUtil.d(TAG, "Page content check (Progress 100%): $result")
                            try {
                                // The callback receives a JSON-encoded string literal, such as
                                // "{\"bodyLength\":0,...}", quotes included. Removing the outer
                                // quotes and unescaping the inner ones gives {"bodyLength":0,...}
                                // for the substring test. Other escapes are left as they are.
                                val cleanResult = result?.removeSurrounding("\"")
                                    ?.replace("\\\"", "\"")
                                // Because JSON numbers have no leading zeros, "bodyLength":0
                                // matches only a zero length. A match only logs a warning.
                                if (cleanResult?.contains("\"bodyLength\":0") == true ||
                                    cleanResult?.contains("\"bodyTextLength\":0") == true
                                ) {
                                    LogUtil.w(
                                        TAG,
                                        "Page content seems empty, might need to reload or check network"
                                    )
                                }
                            } catch (e: Exception) {
                                // Catches failures of the string handling above so a malformed
                                // result does not escape the callback.
                                LogUtil.e(TAG, "Error parsing content check result", e)
                            }
                        }

                        // 延迟检查当前 URL 和完整 HTML
                        view.postDelayed({
                            // The value also arrives JSON-encoded, as "\"about:blank\"" with
                            // quotes, so a contains test is used instead of equality.
                            view.evaluateJavascript("window.location.href") { currentUrl ->
                                LogUtil.d(TAG, "Current URL after 2s: $currentUrl")
                                if (currentUrl?.contains("about:blank") == true) {
                                    LogUtil.w(
                                        TAG,
                                        "Detected about:blank after 2s - page load may have failed silently"
                                    )

                                    // 尝试重新加载页面
                                    view.evaluateJavascript("if (!document.querySelector('.error-container')) window.location.reload()", null)
                                }
                            }

                            // 检查完整的 HTML 内容
                            view.evaluateJavascript("document.documentElement.outerHTML.substring(0, 1000)") { html ->
                                LogUtil.d(TAG, "Full HTML preview (first 1000 chars): $html")
                            }
                        }, 2000)
                    }, 1000) // 延迟1秒
                }
            }

            // Forwards whatever title the WebView reports, including null, after logging it.
            override fun onReceivedTitle(view: WebView, title: String?) {
                LogUtil.d(TAG, "Received title: $title")
                onTitleReceived?.invoke(title)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // 捕获 JavaScript 控制台消息
                val message = consoleMessage?.message() ?: ""
                val sourceId = consoleMessage?.sourceId() ?: ""
                val lineNumber = consoleMessage?.lineNumber() ?: 0

                // ERROR and WARNING map to the matching log levels; every other level, and a null
                // message, is logged at debug.
                when (consoleMessage?.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> {
                        LogUtil.e(TAG, "JS Error [$sourceId:$lineNumber]: $message")
                    }
                    ConsoleMessage.MessageLevel.WARNING -> {
                        LogUtil.w(TAG, "JS Warning [$sourceId:$lineNumber]: $message")
                    }
                    else -> {
                        LogUtil.d(TAG, "JS [$sourceId:$lineNumber]: $message")
                    }
                }
                // Returning true tells the WebView the message was handled, so the platform's own
                // console logging is skipped.
                return true
            }
        }
    }

    private fun initJsBridge() {
        addJavascriptInterface(AndroidBridge(), "AndroidBridge")
    }

    /** JS 调用 APP 的桥 */
    inner class AndroidBridge {
        /**
         * Bridge methods are invoked on a WebView background thread, so each one posts its work to
         * the view's main thread.
         */
        @JavascriptInterface
        fun showToast(message: String) {
            post { showShortToast(message) }
        }

        @JavascriptInterface
        fun closePage() {
            // Finishes the page that hosts this WebView (the context may wrap the Activity).
            post {
                // Walks the ContextWrapper chain until it reaches an Activity. For example, a
                // ContextThemeWrapper around an Activity unwraps to that Activity, which is
                // finished; a chain that ends elsewhere finishes nothing.
                var host = context
                while (host is android.content.ContextWrapper && host !is android.app.Activity) host = host.baseContext
                (host as? android.app.Activity)?.finish()
            }
        }
    }

    // 辅助方法：安全加载 URL
    fun loadSafe(url: String?) {
        // Null or blank input is ignored without logging, unlike loadUrlWithHeaders.
        if (!url.isNullOrBlank()) {
            loadUrl(url)
        }
    }

    /**
     * 加载 URL 并设置请求头
     */
    fun loadUrlWithHeaders(url: String, headers: Map<String, String> = emptyMap()) {
        // Blank URLs are logged and dropped; the headers are not looked at.
        if (url.isBlank()) {
            LogUtil.e(TAG, "loadUrlWithHeaders: URL is blank")
            return
        }

        LogUtil.d(TAG, "loadUrlWithHeaders: $url, headers=$headers")

        // An empty map takes the plain loadUrl path, so no header map is passed for this
        // navigation.
        if (headers.isEmpty()) {
            loadUrl(url)
        } else {
            loadUrl(url, headers)
        }
    }

    // 辅助方法：检查是否可以返回
    fun canGoBackPage(): Boolean = canGoBack()

    // 辅助方法：返回上一页
    fun goBackPage(): Boolean {
        // Returns whether a back step was taken. Right after an injected error page has had its
        // history cleared, it returns false.
        if (canGoBack()) {
            goBack()
            return true
        }
        return false
    }
}
