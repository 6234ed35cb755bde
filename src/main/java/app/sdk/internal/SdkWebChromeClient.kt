package app.sdk.internal

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.app.ActivityCompat
import app.renlera.sdk.Renlera

internal class SdkWebChromeClient(private val webView: RenleraWebView) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // Only the exact host, its subdomains or localhost may request camera or microphone; other
        // origins are denied.
        if (!isSdkOrigin(request.origin)) {
            request.deny()
            return
        }
        val requestPermission = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
        )
        val activity = Renlera.activitySet.firstOrNull()
        if (activity != null) {
            for (permission in requestPermission) {
                if (!isGranted(permission)) {
                    ActivityCompat.requestPermissions(activity, requestPermission, 1)
                    break
                }
            }
        }
        // Only video and audio capture are granted, whatever else was requested, and each only once
        // the app holds its runtime permission; if none is left, the request is denied.
        val grantedResources = request.resources.filter {
            (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && isGranted(Manifest.permission.CAMERA)) ||
                (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && isGranted(Manifest.permission.RECORD_AUDIO))
        }.toTypedArray()
        if (grantedResources.isEmpty()) {
            request.deny()
        } else {
            request.grant(grantedResources)
        }
    }

    private fun isGranted(permission: String): Boolean =
        ActivityCompat.checkSelfPermission(webView.context, permission) == PackageManager.PERMISSION_GRANTED
    
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Returning false lets WebView log console messages in debug mode; true suppresses them.
        return !webView.debugMode
    }
}

// Only the exact host, its subdomains or localhost count as the SDK's own pages.
internal fun isSdkOrigin(origin: Uri?): Boolean {
    val host = origin?.host ?: return false
    return host == "renlera.app" || host.endsWith(".renlera.app") || host == "localhost"
}
