/*
 * Hosts a transparent full-screen web view that loads a remote page and lets touches through only
 * inside rectangles that the page reports. Incoming page messages arrive as JSON strings in
 * handleMessage, which dispatches on the event type to update hitboxes, toggle debug mode, close,
 * request an in-app review or run registered hooks. Outgoing traffic goes through
 * evaluateJavascript: sendCommand and postHookResult post to the main looper before building and
 * running script. The hitboxes map is the shared state: updateHitbox shows the view, releaseHitbox
 * hides it once the map is empty, and onTouchEvent and onDraw read it.
 */
package app.sdk.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import app.renlera.sdk.Renlera
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction configures settings, installs the clients and the JS bridge, starts hidden with no
 * hitboxes, and defers the page load to the main looper.
 */
internal class RenleraWebView(context: Context, val onRecover: () -> Unit) : WebView(context) {

    /**
     * Enabling debug forces the view visible. setWebContentsDebuggingEnabled is static, so it
     * applies to every WebView in the process. invalidate lets onDraw add or drop the red
     * outlines.
     */
    var debugMode = false
        set(value) {
            field = value
            if (value) {
                show()
            }
            WebView.setWebContentsDebuggingEnabled(field)
            invalidate()
        }

	// callback for when Renlera SDK is ready
	public var onSdkLoaded: (() -> Unit)? = null

	/**
	 * Set true only when the core frame reports "booted", and cleared again in destroy.
	 */
	var sdkLoaded: Boolean = false

	// registry of Renlera hooks that will be / are being called
	public var hooksRegistry: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

	/**
	 * Rectangles in view pixels, keyed by the sender's from value. A non-empty map means the view
	 * is visible and accepts touches.
	 */
	var hitboxes = ConcurrentHashMap<String, Rect>()

	/**
	 * Scheme, host and optional port of the loaded page, used as the postMessage target origin for
	 * hook results.
	 */
	var sdkOrigin : String? = null

	companion object {
        private var instanceCount = 0

        private fun loadSdkUrl(platform: String?, renleraWebView: RenleraWebView) {
            var urlString = "https://t.renlera.app/webview.html?version=3"
            if (platform != null) {
                urlString += "&platform=$platform"
            }
            val url = Uri.parse(urlString)
            // Uri.getPort returns -1 when the URL has no explicit port, so the origin is then just
            // scheme and host with no colon suffix.
            val baseUrl = "${url.scheme}://${url.host}${if (url.port != -1) ":${url.port}" else ""}"
            renleraWebView.sdkOrigin = baseUrl
            renleraWebView.loadUrl(urlString)
        }
        fun evaluateCommand(cmd: List<Any?>, renleraWebView: RenleraWebView) {
            try {
                val str = JSONArray(cmd).toString()
                // The list ["a", 1] serialises to ["a",1], and dropping the outer brackets leaves
                // "a",1, which becomes the argument list of the page-side function call.
                val substring = str.substring(1, str.length - 1)
                renleraWebView.evaluateJavascript("window[window[\"RenleraObject\"]]($substring)", null)
            } catch (e: Exception) {
                Logger.logError("Command", "error while sending command: $cmd", e)
            }
        }

        private fun hideIframe(renleraWebView: RenleraWebView, iframeIdentifier: String) {
            // This drops only this iframe's rectangle, and it hides the view only if that was the
            // last one.
            renleraWebView.releaseHitbox(iframeIdentifier)
        }

        private fun clearSessionAndReload(renleraWebView: RenleraWebView) {
            // Session storage is cleared before the reload so that the page restarts without
            // session-scoped state.
            renleraWebView.evaluateJavascript("sessionStorage.clear();", null)
            renleraWebView.reload()
        }

        private fun evaluateHookResult(hook: String, result: Any?, renleraWebView: RenleraWebView) {
            try {
                val payload = JSONObject()
                payload.put("type", "hook.result")
                payload.put("hook", hook)
                payload.put("result", result)
                // The payload's toString output is embedded directly as a JavaScript object
                // literal inside the message.
                val cmd = "{ renlera: { from: 'core', to: 'loader', event: $payload}}"
                // The message goes to the window of the element with id renlera-core, and it is
                // delivered only if that frame's origin matches sdkOrigin.
                renleraWebView.evaluateJavascript("document.getElementById('renlera-core').contentWindow.postMessage($cmd, '${renleraWebView.sdkOrigin}');", null)
            } catch (e: Exception) {
                Logger.logError("Core", "error while sending hook result", e)
            }
        }

        /**
         * The review flow needs an activity, taken as the first entry of Renlera.activitySet. If
         * there is none, nothing is launched and nothing is logged.
         */
        private fun onReviewFlowComplete(manager: ReviewManager, task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val activity = Renlera.activitySet.firstOrNull()
                if (activity != null) {
                    manager.launchReviewFlow(activity, reviewInfo)
                }
            } else {
                Logger.logError("Core", "error while launching app store rating", task.exception)
            }
        }
    }

    init {
        scrollBarSize = 0
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        fitsSystemWindows = false
        settings.userAgentString = "Renlera android 2.2.9"
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.loadsImagesAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportZoom(false)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setNeedInitialFocus(false)
        // The hardware layer keeps the transparent overlay composited on the GPU.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }
        val platform = PlatformResolver.INSTANCE.getPlatform(context)
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // The view is laid out to screen size right away so it has a size even before a parent
        // lays it out.
        layout(0, 0, width, height)
        var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        if (layoutParams.width == 0 || layoutParams.height == 0) {
            layoutParams = FrameLayout.LayoutParams(width, height)
        }
        setLayoutParams(layoutParams)
        setBackgroundColor(Color.TRANSPARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        webViewClient = SdkWebViewClient(this)
        webChromeClient = SdkWebChromeClient(this)
        // With the map empty, this hides the view and disables clicks until the page reports a
        // hitbox.
        releaseHitbox()
        if (debugMode) {
            refreshDebug()
        }
        // Script in the page reaches the JsBridge object under the global name webviewSdk.
        addJavascriptInterface(JsBridge(this), "webviewSdk")
        // The load is posted, so it runs on the main thread after the constructor has returned.
        Handler(Looper.getMainLooper()).post {
            loadSdkUrl(platform, this)
        }
    }

    override fun destroy() {
        // The flag is cleared so callers that check sdkLoaded stop treating the view as ready.
        sdkLoaded = false
        super.destroy()
    }

    fun handleMessage(message: String?) {
        // Expected shape: {from, event: {type, ...}}. A missing from or type yields an empty
        // string that matches no branch, and a missing event returns early.
        message ?: return
        try {
            val responseObject = JSONObject(message)
            val from = responseObject.optString("from") ?: return
            val event = responseObject.optJSONObject("event") ?: return
            val type = event.optString("type") ?: return
            if (debugMode) {
                Logger.logDebug("Command", "message type received: $type, object: $responseObject")
            }
            when (type) {
                "booted" -> {
                    if (from == "core") {
                        // A boot replaces the map, so rectangles from before a reload are dropped.
                        // Visibility is left unchanged here.
                        hitboxes = ConcurrentHashMap()
                        sdkLoaded = true
                        onSdkLoaded?.invoke()
                    }
                }
                "webview.debug" -> {
                    // This goes through the debugMode setter, so toggling also changes visibility
                    // and the debugging flag.
                    debugMode = !debugMode
                }
                "side-effect.close" -> {
                    close()
                }
                "widget.destroy" -> {
                    val identifier = event.optString("iframeId", "")
                    if (identifier != "") {
                        // Removal runs 100 ms later on the main thread. An iframe.update for the
                        // same id that arrives within that window is still discarded.
                        Handler(Looper.getMainLooper()).postDelayed({
                            hideIframe(this, identifier)
                        }, 100)
                    }
                }
                "widget.appstore-rating" -> {
                    requestAppReview()
                }
                "iframe.update" -> {
                    // The sender's from value is the key, so each sender holds at most one
                    // rectangle.
                    updateHitbox(from, event)
                }
                "command.return" -> {
                    val response = event.optString("response")
                    if (response != null && response != "") {
                        Log.i("Renlera", response)
                    }
                    val err = event.optString("error")
                    if (err != null && err != "") {
                        Log.e("Renlera", err)
                    }
                }
                "query.pick-dom-element" -> {
                }
                "query.pick-dom-element.result" -> {
                }
                "hook" -> {
                    dispatchHook(event)
                }
            }
        } catch (e: Exception) {
            // Any exception, including one thrown by a hook callback or a missing payload, is
            // logged and swallowed.
            Logger.logError("Command", "error while handling message: $message", e)
        }
    }

    private fun close() {
        // The view is hidden at once, while the session clear and reload are queued for the main
        // thread.
        releaseHitbox()
        Handler(Looper.getMainLooper()).post {
            clearSessionAndReload(this)
        }
    }

    private fun show() {
        if (debugMode) {
            if (visibility != View.VISIBLE) {
                Logger.logDebug("Core", "Renlera frame is now visible")
            } else {
                Logger.logDebug("Core", "Renlera frame remains visible")
            }
        }
        visibility = View.VISIBLE
        isClickable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The maximum elevation together with bringToFront puts the overlay above its
            // siblings.
            z = Float.MAX_VALUE
        }
        bringToFront()
    }

    fun releaseHitbox(iframeIdentifier: String? = null) {
        // A null id clears every rectangle, while an id removes only that key. Removing an unknown
        // id changes nothing but still hides the view if the map is empty.
        if (iframeIdentifier != null) {
            hitboxes.remove(iframeIdentifier)
        } else {
            hitboxes.clear()
        }
        if (hitboxes.isEmpty()) {
            if (debugMode) {
                if (visibility != View.GONE) {
                    Logger.logDebug("Core", "Renlera frame is now hidden")
                } else {
                    Logger.logDebug("Core", "Renlera frame remains hidden")
                }
            }
            visibility = View.GONE
            isClickable = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                z = 0.0f
            }
        }
    }

    private fun updateHitbox(iframeIdentifier: String, data: JSONObject) {
        val hitbox = data.optJSONObject("hitbox")
        val width = hitbox?.optDouble("width", 0.0)
        val height = hitbox?.optDouble("height", 0.0)
        val x = hitbox?.optDouble("x", 0.0)
        val y = hitbox?.optDouble("y", 0.0)
        val visible = data.optBoolean("visible", false)
        // A missing hitbox, zero width or height, or visible false all remove the sender's
        // rectangle instead of storing it.
        if (x == null || y == null || width == null || width == 0.0 || height == null || height == 0.0 || !visible) {
            releaseHitbox(iframeIdentifier)
            return
        }
        val scaleFactor = resources.displayMetrics.density
        // Page units are scaled by density. With x=10, y=20, width=100, height=50 and density 2.5,
        // the result is Rect(25, 50, 275, 175).
        val left = (x * scaleFactor).toInt()
        val top = (y * scaleFactor).toInt()
        val right = ((width + x) * scaleFactor).toInt()
        val bottom = ((height + y) * scaleFactor).toInt()
        hitboxes[iframeIdentifier] = Rect(left, top, right, bottom)
        show()
    }

    private fun refreshDebug() {
        if (debugMode) {
            show()
        }
        WebView.setWebContentsDebuggingEnabled(debugMode)
        invalidate()
    }

    @Suppress("UNCHECKED_CAST")
    private fun dispatchHook(data: JSONObject) {
        val hookType = data.optString("hook") ?: return
        // An unregistered hook type returns without replying. A registered value that is not a
        // one-argument function fails at the call, not at this cast.
        val hookCallback = (hooksRegistry[hookType] ?: return) as (Any) -> Any?
        val args = data.get("payload")
        // The callback runs on the thread that called handleMessage, and only the reply is moved
        // to the main thread.
        val result = hookCallback(args)
        postHookResult(hookType, result)
    }

    private fun requestAppReview() {
        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener {
            onReviewFlowComplete(manager, it)
        }
    }

    /**
     * evaluateJavascript is called from the main looper, so this method can be used from any
     * thread.
     */
    fun sendCommand(cmd: List<Any?>) {
        Handler(Looper.getMainLooper()).post {
            evaluateCommand(cmd, this)
        }
    }

    fun postHookResult(hook: String, result: Any?) {
        Handler(Looper.getMainLooper()).post {
            evaluateHookResult(hook, result, this)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the event unconsumed, so the parent passes it on to views
        // underneath.
        if (hitboxes.isEmpty()) {
            return false
        }
        for ((_, rect) in hitboxes) {
            // Event coordinates are view-local, matching the rectangles because the view is laid
            // out from 0,0.
            if (rect.contains(event.x.toInt(), event.y.toInt())) {
                return super.onTouchEvent(event)
            }
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (debugMode) {
            if (hitboxes.isEmpty()) {
                return
            }
            val paint = Paint().apply {
                style = Paint.Style.STROKE
                color = Color.RED
                // Outlines are 3 dp wide, drawn only in debug mode over each stored rectangle.
                strokeWidth = 3 * resources.displayMetrics.density
            }
            for ((_, rect) in hitboxes) {
                canvas.drawRect(rect, paint)
            }
        }
    }
}
