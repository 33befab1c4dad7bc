// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: version check (SystemApi), frontend config
// (ConfigApi) and the files those answers point at (APK, customer-service QR image).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO

/** Customer-service contact published through api/config/frontend. */
private const val SERVICE_CONTACT_URL = "https://support.example/contact"
private const val SERVICE_QR_TEXT = "扫码添加客服，获取帮助"
private const val SERVICE_EMAIL = "help@support.example"
private const val SERVICE_QR_PATH = "static/customer-service-qr.png"

internal fun RouteTable.installSystemRoutes(state: BackendState) {
    // SystemApi.getVersionInfo -> VersionResponse, whose data is a JSON *string* of
    // {"version_info":{"androidofficial":PlatformVersion,"androiddev":PlatformVersion}}.
    get("/api/users/system/version", Auth.NONE) { call ->
        val release = state.release
        val platform = JsonObject().apply {
            addProperty("version", release.version)
            addProperty("url", call.baseUrl + apkPath(release.version))
            addProperty("updateContent", release.updateContent)
            addProperty("md5", MessageDigest.getInstance("MD5").digest(release.apk).joinToString("") { "%02x".format(it) })
            addProperty("size", release.apk.size)
            add("in_review", gson.toJsonTree(release.inReview))
        }
        val versionInfo = JsonObject().apply {
            add("androidofficial", platform)
            add("androiddev", platform.deepCopy())
        }
        ok(gson.toJson(JsonObject().apply { add("version_info", versionInfo) }))
    }

    // The APK the version answer links to.
    get("/download/{file}", Auth.NONE) { call ->
        val release = state.release
        if (call.pathParams["file"] == apkPath(release.version).substringAfterLast('/') && release.apk.isNotEmpty()) {
            Reply.Raw(200, "application/vnd.android.package-archive", release.apk)
        } else {
            Reply.Envelope(404, "文件不存在", null, httpStatus = 404)
        }
    }

    // ConfigApi.getFrontendConfig -> ApiResponse<FrontendConfigData>; customerServiceQrCode is a JSON
    // *string* of CustomerServiceQrCode {qrImageUrl, qrText, officialEmail}.
    get("/api/config/frontend", Auth.NONE) { call ->
        val qr = JsonObject().apply {
            addProperty("qrImageUrl", call.baseUrl + SERVICE_QR_PATH)
            addProperty("qrText", SERVICE_QR_TEXT)
            addProperty("officialEmail", SERVICE_EMAIL)
        }
        ok(JsonObject().apply { addProperty("customerServiceQrCode", gson.toJson(qr)) })
    }

    // The QR image HelpAndCustomerActivity loads (Glide): a real QR code of the contact URL.
    get("/$SERVICE_QR_PATH", Auth.NONE) { Reply.Raw(200, "image/png", serviceQrPng) }
}

private fun apkPath(version: String) = "download/nook-$version.apk"

private val serviceQrPng: ByteArray by lazy {
    val matrix = QRCodeWriter().encode(
        SERVICE_CONTACT_URL, BarcodeFormat.QR_CODE, 360, 360, mapOf(EncodeHintType.MARGIN to 1),
    )
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_BYTE_BINARY)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    }
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
