/*
 * Drives one in-app APK update from offer to install. activateUpdate publishes a Ready state,
 * onPrimaryAction moves it through download, install or retry by phase, and onHostResumed judges
 * the outcome when the host Activity returns. Downloads go through the system DownloadManager, and
 * a main-thread coroutine polls that download every 300 ms, mapping its status and byte counts to
 * Downloading, InstallReady or Failed. A finished download reaches InstallReady only when its
 * package name and signing certificates match the running app. The two awaiting flags only clear
 * through onHostResumed, so the host must call it on every resume.
 */
package com.lorvoro.nook_client.system.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.system.VersionService
import com.lorvoro.nook_client.system.data.model.PlatformVersion
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 应用内升级流程：
 * 1. 驱动 [InAppUpdateUiState]；
 * 2. 负责 APK 下载并拉起安装器；
 * 3. 回到前台后根据当前版本判断安装结果。
 */
class InAppUpdateManager private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val downloadManager =
        appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate keeps all
     * field and state changes on the main thread; blocking queries move to Dispatchers.IO with
     * withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _uiState = MutableStateFlow<InAppUpdateUiState?>(null)
    /** 当前需要展示的升级卡片状态，null 表示无可见升级。 */
    val uiState: StateFlow<InAppUpdateUiState?> = _uiState.asStateFlow()

    /**
     * The polling loop runs only while this still equals its own id, so clearing or replacing it
     * ends an older loop.
     */
    private var activeDownloadId: Long? = null
    private var downloadJob: Job? = null
    /**
     * A fallback path for launchInstaller when the phase no longer carries apkPath, as in
     * Failed(Install).
     */
    private var downloadedApkFile: File? = null
    /** 标记当前是否正在等待系统安装器返回，Resume 后据此判断是否需要校验版本。 */
    private var awaitingInstallResult = false
    /**
     * Set when the user is sent to the unknown-sources settings screen; onHostResumed checks it
     * before the install result.
     */
    private var awaitingUnknownSourcesGrant = false

    /**
     * A repeat call with the same version string and force flag is ignored, so a running download
     * or a ready APK is kept; any difference resets everything.
     */
    fun activateUpdate(version: PlatformVersion, isForceUpdate: Boolean) {
        val current = _uiState.value
        if (current?.platformVersion?.version == version.version &&
            current.isForceUpdate == isForceUpdate
        ) {
            return
        }
        // 版本变化则彻底重置下载态，重新提示用户
        clearActiveDownload(removeFromSystem = true)
        // Unlike dismissUpdate, which only forgets the file reference, a version change deletes
        // the old APK.
        downloadedApkFile?.delete()
        downloadedApkFile = null
        awaitingInstallResult = false
        awaitingUnknownSourcesGrant = false
        _uiState.value = InAppUpdateUiState(
            platformVersion = version,
            isForceUpdate = isForceUpdate,
            phase = InAppUpdatePhase.Ready,
        )
    }

    /**
     * The download task stays in DownloadManager and the file stays on disk; only polling and
     * local tracking stop. With a null state, later onPrimaryAction and onHostResumed calls return
     * at once.
     */
    fun dismissUpdate() {
        clearActiveDownload(removeFromSystem = false)
        downloadedApkFile = null
        awaitingInstallResult = false
        awaitingUnknownSourcesGrant = false
        _uiState.value = null
    }

    /**
     * 用户点击弹窗主按钮后的统一入口。
     * 根据当前阶段分别执行下载、安装或重试。
     */
    fun onPrimaryAction(activity: Activity) {
        val state = _uiState.value ?: return
        when (val phase = state.phase) {
            InAppUpdatePhase.Ready -> startDownload(state.platformVersion)
            // Taps while a download runs or an install is pending do nothing, so no second
            // download is queued and no second installer is opened.
            InAppUpdatePhase.Installing, is InAppUpdatePhase.Downloading -> Unit
            is InAppUpdatePhase.InstallReady -> launchInstaller(activity)
            is InAppUpdatePhase.Failed -> when (phase.kind) {
                UpdateFailureKind.Download -> startDownload(state.platformVersion)
                UpdateFailureKind.Install -> launchInstaller(activity)
            }
        }
    }

    fun onHostResumed(activity: Activity) {
        val state = _uiState.value ?: return
        // Returning from settings: if permission was granted the installer opens straight away; if
        // not, and the phase is still Installing, it becomes an install failure.
        if (awaitingUnknownSourcesGrant) {
            awaitingUnknownSourcesGrant = false
            if (canRequestPackageInstalls()) {
                launchInstaller(activity)
            } else if (state.phase == InAppUpdatePhase.Installing) {
                markInstallFailed()
            }
            return
        }
        if (!awaitingInstallResult) return
        awaitingInstallResult = false
        val currentVersion = getVersionName()
        val comparison = VersionService.getInstance(appContext)
            .compareVersion(currentVersion, state.platformVersion.version)
        // A non-negative comparison means the running version has reached the offered one. A lower
        // version leaves a failure only if the phase is still Installing.
        if (comparison >= 0) {
            // 版本已达标，说明安装成功，清除状态。
            dismissUpdate()
        } else if (state.phase == InAppUpdatePhase.Installing) {
            markInstallFailed()
        }
    }

    /**
     * Cancels any earlier download and its file, then queues a new one and starts polling it.
     */
    private fun startDownload(platformVersion: PlatformVersion) {
        clearActiveDownload(removeFromSystem = true)
        downloadedApkFile?.delete()
        val apkFile = createApkFile(platformVersion)
        downloadedApkFile = apkFile
        apkFile.parentFile?.mkdirs()
        // Removes a leftover file at the same path before the new download writes there.
        if (apkFile.exists()) {
            apkFile.delete()
        }

        // The destination directory and file name match createApkFile, so apkFile names the file
        // DownloadManager writes.
        val request = DownloadManager.Request(Uri.parse(platformVersion.url))
            .setTitle(appContext.getString(R.string.app_name))
            .setDescription(appContext.getString(R.string.version_update_title))
            .setMimeType("application/vnd.android.package-archive")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_DOWNLOADS,
                apkFile.name,
            )

        val downloadId = downloadManager.enqueue(request)
        activeDownloadId = downloadId
        // Shows 0% at once, before the first poll result.
        _uiState.update { it?.copy(phase = InAppUpdatePhase.Downloading(0)) }

        downloadJob = scope.launch {
            while (isActive && activeDownloadId == downloadId) {
                val snapshot = withContext(Dispatchers.IO) { queryDownload(downloadId) }
                // No row means the download is gone, for example removed in the system, and this
                // counts as a download failure.
                if (snapshot == null) {
                    markDownloadFailed()
                    break
                }
                when (snapshot.status) {
                    DownloadManager.STATUS_PENDING,
                    DownloadManager.STATUS_PAUSED,
                    DownloadManager.STATUS_RUNNING -> {
                        _uiState.update { state ->
                            state?.copy(phase = InAppUpdatePhase.Downloading(snapshot.progress))
                        }
                    }

                    // Passing false keeps the finished task, since removing a task from
                    // DownloadManager also deletes its file. clearActiveDownload cancels this same
                    // coroutine, but the steps after it do not suspend, so they still run before
                    // the break.
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val matches = withContext(Dispatchers.IO) {
                            matchesInstalledPackage(apkFile)
                        }
                        clearActiveDownload(removeFromSystem = false)
                        if (matches) {
                            onDownloadSucceeded(apkFile)
                        } else {
                            apkFile.delete()
                            markDownloadFailed()
                        }
                        break
                    }

                    DownloadManager.STATUS_FAILED -> {
                        markDownloadFailed()
                        break
                    }
                }
                // The poll interval; progress updates at most about three times a second.
                delay(300)
            }
        }
    }

    private fun onDownloadSucceeded(apkFile: File) {
        if (!apkFile.exists()) {
            markDownloadFailed()
            return
        }
        // The token is a nonzero timestamp here. consumeAutoLaunchToken sets it to 0, so a
        // consumer can act once on each new ready state.
        _uiState.update { state ->
            state?.copy(
                phase = InAppUpdatePhase.InstallReady(
                    apkPath = apkFile.absolutePath,
                    autoLaunchToken = System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Does nothing unless the phase is InstallReady with a nonzero token, which avoids emitting an
     * unchanged state.
     */
    fun consumeAutoLaunchToken() {
        val state = _uiState.value ?: return
        val ready = state.phase as? InAppUpdatePhase.InstallReady ?: return
        if (ready.autoLaunchToken == 0L) return
        _uiState.value = state.copy(
            phase = ready.copy(autoLaunchToken = 0L),
        )
    }

    private fun launchInstaller(activity: Activity) {
        val state = _uiState.value ?: return
        // Prefers the path in InstallReady, then the remembered file; with neither, the failure is
        // a download failure so retry downloads again.
        val apkPath = (state.phase as? InAppUpdatePhase.InstallReady)?.apkPath
            ?: downloadedApkFile?.absolutePath
            ?: run {
                markDownloadFailed()
                return
            }
        val apkFile = File(apkPath)
        if (!apkFile.exists()) {
            markDownloadFailed()
            return
        }

        // The phase is set to Installing before opening settings, so onHostResumed can turn a
        // refusal into an install failure.
        if (!canRequestPackageInstalls()) {
            awaitingUnknownSourcesGrant = true
            _uiState.update { it?.copy(phase = InAppUpdatePhase.Installing) }
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${appContext.packageName}"),
                ),
            )
            return
        }

        val apkUri = FileProvider.getUriForFile(
            activity,
            "${appContext.packageName}.fileprovider",
            apkFile,
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI that FileProvider issues for
            // the private file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching {
            // Flags and phase are set before startActivity, so the resume that follows sees them;
            // a launch error resets the flag and marks an install failure.
            awaitingInstallResult = true
            _uiState.update { it?.copy(phase = InAppUpdatePhase.Installing) }
            activity.startActivity(installIntent)
        }.onFailure {
            LogUtil.e(TAG, "拉起安装器失败: ${it.message}", it)
            awaitingInstallResult = false
            markInstallFailed()
        }
    }

    private fun markDownloadFailed() {
        // Also drops the queued task from DownloadManager, along with its partial or finished
        // file.
        clearActiveDownload(removeFromSystem = true)
        _uiState.update { state ->
            state?.copy(
                phase = InAppUpdatePhase.Failed(
                    UpdateFailureKind.Download,
                    appContext.getString(
                        R.string.version_update_failed_download_content,
                        appContext.getString(R.string.app_name),
                    ),
                ),
            )
        }
    }

    /**
     * Keeps the downloaded file, so retrying opens the installer again instead of downloading.
     */
    private fun markInstallFailed() {
        _uiState.update { state ->
            state?.copy(
                phase = InAppUpdatePhase.Failed(
                    UpdateFailureKind.Install,
                    appContext.getString(
                        R.string.version_update_failed_install_content,
                        appContext.getString(R.string.app_name),
                    ),
                ),
            )
        }
    }

    private fun clearActiveDownload(removeFromSystem: Boolean) {
        // The poller is cancelled first, and errors from remove are logged, not thrown.
        downloadJob?.cancel()
        downloadJob = null
        val downloadId = activeDownloadId
        activeDownloadId = null
        if (removeFromSystem && downloadId != null) {
            runCatching { downloadManager.remove(downloadId) }
                .onFailure { LogUtil.w(TAG, "移除下载任务失败: ${it.message}") }
        }
    }

    private fun createApkFile(platformVersion: PlatformVersion): File {
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore:
        // "1.2 beta/3" gives nook-1.2_beta_3.apk.
        val safeVersion = platformVersion.version.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val downloadDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(appContext.filesDir, "downloads")
        return File(downloadDir, "nook-$safeVersion.apk")
    }

    private fun canRequestPackageInstalls(): Boolean {
        return appContext.packageManager.canRequestPackageInstalls()
    }

    /** 校验下载的 APK 与当前应用包名一致且由相同证书签名。 */
    @Suppress("DEPRECATION")
    private fun matchesInstalledPackage(apkFile: File): Boolean {
        if (!apkFile.exists()) return false
        return try {
            val packageManager = appContext.packageManager
            // API 28 and later read SigningInfo; older versions read the deprecated signatures
            // array.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
                ?: return false
            if (archive.packageName != appContext.packageName) return false
            val installed = packageManager.getPackageInfo(appContext.packageName, flags)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archiveInfo = archive.signingInfo ?: return false
                val installedInfo = installed.signingInfo ?: return false
                // If either side has multiple signers, both must, with equal signer sets. With a
                // single signer, one shared certificate in the signing history is enough, so an
                // APK signed with a rotated key still matches.
                if (archiveInfo.hasMultipleSigners() || installedInfo.hasMultipleSigners()) {
                    archiveInfo.hasMultipleSigners() && installedInfo.hasMultipleSigners() &&
                        archiveInfo.apkContentsSigners.toSet() == installedInfo.apkContentsSigners.toSet()
                } else {
                    val installedHistory = installedInfo.signingCertificateHistory ?: return false
                    val archiveHistory = archiveInfo.signingCertificateHistory ?: return false
                    archiveHistory.any { it in installedHistory }
                }
            } else {
                // Before API 28, the archive must have at least one signature and the same set as
                // the installed app.
                val archiveSignatures = archive.signatures ?: return false
                val installedSignatures = installed.signatures ?: return false
                archiveSignatures.isNotEmpty() &&
                    archiveSignatures.toSet() == installedSignatures.toSet()
            }
        } catch (e: Exception) {
            // Any exception during the check counts as a mismatch, and the download is then
            // treated as failed.
            LogUtil.w(TAG, "校验安装包失败: ${e.message}")
            false
        }
    }

    private fun getVersionName(): String {
        return try {
            // "0.0.0" is returned when the name is missing or the lookup fails.
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "0.0.0"
        } catch (e: Exception) {
            "0.0.0"
        }
    }

    private fun queryDownload(downloadId: Long): DownloadSnapshot? {
        val query = DownloadManager.Query().setFilterById(downloadId)
        return downloadManager.query(query)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val bytesSoFar = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
            )
            val totalBytes = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
            )
            // Example: 5,242,880 of 10,485,760 bytes gives 50; an unknown total (0 or -1) gives 0.
            // The result is clamped to 0 to 100.
            val progress = if (totalBytes > 0L) {
                ((bytesSoFar * 100L) / totalBytes).toInt().coerceIn(0, 100)
            } else {
                0
            }
            DownloadSnapshot(status, progress)
        }
    }

    companion object {
        private const val TAG = "InAppUpdateManager"

        @Volatile
        private var instance: InAppUpdateManager? = null

        /**
         * Double-checked locking on a volatile field creates one instance. Only the application
         * context is kept, so passing an Activity does not hold it.
         */
        fun getInstance(context: Context): InAppUpdateManager {
            return instance ?: synchronized(this) {
                instance ?: InAppUpdateManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
