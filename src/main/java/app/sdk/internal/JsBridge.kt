/*
 * Takes messages from the page's JavaScript and posts each one to the web view's handler on the
 * main thread.
 */
package app.sdk.internal

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class JsBridge(private val webView: RenleraWebView) {
    @JavascriptInterface
    fun postMessage(message: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            webView.handleMessage(message)
        }
    }
}
