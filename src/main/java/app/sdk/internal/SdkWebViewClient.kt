/*
 * Keeps the SDK's web view on its own page: navigations to SDK hosts whose path contains
 * webview.html load in place, and any other link is handed to an external app through the first
 * tracked activity. When this web view's renderer dies, the client logs the error, releases the
 * hitbox, detaches the view from its parent and starts recovery.
 */
package app.sdk.internal

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.renlera.sdk.Renlera

internal class SdkWebViewClient(private val webView: RenleraWebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val parsedUrl = Uri.parse(url)
        return handleNavigation(parsedUrl)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val parsedUrl = request.url
        return handleNavigation(parsedUrl)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        if (view == webView) {
            Logger.logError("Core", "Renlera frame renderer gone")
            
            webView.releaseHitbox()
            
            val parent = webView.parent
            if (parent is ViewGroup) {
                parent.removeView(webView)
            }
            
            webView.onRecover()
        }
        // Returning true tells WebView the app handled the loss, so the process is not killed;
        // this holds even for other web views.
        return true
    }
    
    // Only the SDK's own webview page stays inside the webview; everything else opens externally
    fun handleNavigation(parsedUrl: Uri): Boolean {
        // Only the SDK's hosts match; only paths containing webview.html load inside the webview.
        if (isSdkOrigin(parsedUrl)) {
            if (parsedUrl.path?.contains("webview.html") == true) {
                return false
            }
        }
        
        val activity = Renlera.activitySet.firstOrNull()
        if (activity != null) {
            val intent = Intent(Intent.ACTION_VIEW, parsedUrl)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Logger.logError("Core", "no app can open link: $parsedUrl", e)
            }
        }
        // This stays true even when there is no activity or no app can open the link, so the link
        // is simply not loaded.
        return true
    }
}
