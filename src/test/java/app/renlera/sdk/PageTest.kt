/*
 * Checks where the overlay webview sits and when it is shown, how it passes touches to its engine
 * or lets them fall through, and how the SDK answers the page's requests: frame destroy and close,
 * command results, app store rating, links, a lost renderer, camera and microphone requests, and
 * an init that fails. Each test opens through SdkTest and posts page events with SdkPage. It then
 * reads the view, Robolectric's shadows or the log tagged Renlera.
 */
package app.renlera.sdk

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebViewProvider
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** The overlay and what the page asks of the app. */
class PageTest : SdkTest() {
    /** Lets the webview's engine take every touch handed to it, as a loaded page does. */
    private fun engineTakesTouches() {
        // Wraps the webview's provider in proxies whose view delegate answers true to onTouchEvent
        // and forwards every other call, so a true from touch() shows the SDK handed the event on
        // to the engine.
        val provider = ReflectionHelpers.getField<WebViewProvider>(webView, "mProvider")
        val loader = WebViewProvider::class.java.classLoader
        // args is null for methods without parameters, hence the empty array.
        val delegate = Proxy.newProxyInstance(loader, arrayOf(WebViewProvider.ViewDelegate::class.java)) { _, method, args ->
            if (method.name == "onTouchEvent") true else method.invoke(provider.viewDelegate, *(args ?: arrayOf()))
        }
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(loader, arrayOf(WebViewProvider::class.java)) { _, method, args ->
            if (method.name == "getViewDelegate") delegate else method.invoke(provider, *(args ?: arrayOf()))
        })
    }

    /**
     * Sends an ACTION_DOWN at pixel (x, y) and returns the webview's onTouchEvent result.
     */
    private fun touch(x: Float, y: Float) =
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

    private fun logged(level: Int, text: String) =
        ShadowLog.getLogsForTag("Renlera").any { it.type == level && it.msg.contains(text) }

    @Test
    fun overlayFollowsTheActivityShowsForHitboxesAndHidesOnClose() {
        open()
        // The overlay is added to the activity's decor view and stays hidden until a frame reports
        // a visible hitbox.
        assertSame(activity.window.decorView, webView.parent)
        assertEquals(View.GONE, webView.visibility)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        ViewCompat.dispatchApplyWindowInsets(webView, insets)
        val margins = webView.layoutParams as FrameLayout.LayoutParams
        // The top margin comes from the bars' top inset (24); the bottom margin is the IME's 300,
        // not the bars' 48.
        assertEquals(listOf(24, 300), listOf(margins.topMargin, margins.bottomMargin))

        update("w1", true, 10, 10, 100, 50)
        assertEquals(View.VISIBLE, webView.visibility)
        engineTakesTouches()
        // (20, 20) lies inside the hitbox spanning x 10 to 110 and y 10 to 60, so the touch
        // reaches the engine.
        assertTrue(touch(20f, 20f))
        page.post("""{"from":"core","event":{"type":"widget.destroy","iframeId":"w1"}}""")
        // The hide caused by widget.destroy is only seen after the looper runs up to 100 ms of
        // posted work.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, webView.visibility)

        update("w2", true, 0, 0, 10, 10)
        // side-effect.close clears sessionStorage, hides the overlay and reloads the page once.
        page.post("""{"from":"core","event":{"type":"side-effect.close"}}""")
        assertEquals(listOf("sessionStorage.clear();"), page.evaluated())
        assertEquals(View.GONE, webView.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The response is logged at info level and the error at error level.
        page.post("""{"from":"core","event":{"type":"command.return","response":"done","error":"bad"}}""")
        page.evaluated()
        assertTrue(logged(Log.INFO, "done") && logged(Log.ERROR, "bad"))

        val dialog = Dialog(activity)
        // attachToWindow moves the overlay into the given window's decor view; it is moved back so
        // that destroying the activity below can detach it.
        Renlera.attachToWindow(dialog.window)
        assertSame(dialog.window!!.decorView, webView.parent)
        Renlera.attachToWindow(activity.window)
        screen.pause().stop().destroy()
        assertNull(webView.parent)
    }

    @Test
    fun emptyOrHiddenHitboxesReleaseTheFrameAndOtherTouchesFallThrough() {
        open()
        update("w1", true, 10, 10, 100, 50)
        update("w2", true, 0, 200, 10, 10)
        engineTakesTouches()
        // (5, 205) lies inside w2 at x 0 to 10 and y 200 to 210; (5, 100) lies in neither frame,
        // so that touch falls through to the app.
        assertTrue(touch(5f, 205f))
        assertFalse(touch(5f, 100f))
        // Hiding w2 leaves w1 shown, so the overlay stays; giving w1 a zero width leaves no usable
        // hitbox, so the overlay goes and touches fall through.
        update("w2", false, 0, 200, 10, 10)
        assertEquals(View.VISIBLE, webView.visibility)
        update("w1", true, 10, 10, 0, 50)
        assertEquals(View.GONE, webView.visibility)
        assertFalse(touch(20f, 20f))
    }

    @Test
    fun appStoreRatingAsksPlaysReviewAndLogsItsFailure() {
        open()
        page.post("""{"from":"core","event":{"type":"widget.appstore-rating"}}""")
        // The rating request fails here and its error is logged off the main thread, so the loop
        // idles the looper and sleeps until the log appears or 10 seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (!logged(Log.ERROR, "error while launching app store rating") && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        assertTrue(logged(Log.ERROR, "error while launching app store rating"))
    }

    @Test
    fun pageUrlsStayInTheWebviewAndOtherLinksOpenOutside() {
        open()
        val client = shadowOf(webView).webViewClient
        // This URL stays in the webview (false), while a different path on the SDK's host opens
        // outside through an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/webview.html?version=3"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.renlera.app/terms"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://t.renlera.app/terms"), intent.data)
        // A host that only begins with renlera.app is treated as outside too.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://renlera.app.example.com/webview.html"))
        assertEquals(Uri.parse("https://renlera.app.example.com/webview.html"), shadowOf(activity).nextStartedActivity.data)

        // With activity checks on, no activity resolves the link; the call still returns true
        // rather than throwing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "no-app-handles-this:x"))
    }

    @Test
    fun aGoneRendererIsReplacedByANewWebviewThatBoots() {
        open()
        update("w1", true, 0, 0, 10, 10)
        val dead = webView
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Reporting the renderer gone returns true, hides and detaches the dead view, and puts a
        // new webview into the same decor view.
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, detail))
        assertEquals(View.GONE, dead.visibility)
        assertNull(dead.parent)
        assertNotSame(dead, webView)
        assertSame(activity.window.decorView, webView.parent)

        // The new webview boots again with the same channel.
        assertEquals("""["init","ch"]""", bootPage()[0].toString())
    }

    /**
     * Records whether the SDK granted (and which resources) or denied the request.
     */
    private class Request(private val origin: String, private val resources: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraAndMicrophoneAreGrantedOnlyToTheSdksPages() {
        open()
        val chrome = shadowOf(webView).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val fromSdk = Request("https://t.renlera.app", arrayOf(video, PermissionRequest.RESOURCE_MIDI_SYSEX, audio))
        // Without the runtime permission the request is denied, and the activity is asked for
        // CAMERA.
        chrome.onPermissionRequest(fromSdk)
        assertTrue(fromSdk.denied)
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val afterAnswer = Request("https://t.renlera.app", fromSdk.resources)
        chrome.onPermissionRequest(afterAnswer)
        // Once both permissions are held, only the video and audio resources are granted and MIDI
        // is dropped.
        assertArrayEquals(arrayOf(video, audio), afterAnswer.granted)

        val elsewhere = Request("https://renlera.app.example.com", arrayOf(video))
        val nothingGrantable = Request("http://localhost:8080", arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(elsewhere)
        chrome.onPermissionRequest(nothingGrantable)
        // A look-alike host is denied, and so is the SDK's local page when it asks for nothing
        // grantable.
        assertTrue(elsewhere.denied && nothingGrantable.denied)
        assertNull(elsewhere.granted ?: nothingGrantable.granted)
    }

    @Test
    fun errorsAreLoggedAndPostedOnTheirOwnThread() {
        // The socket stands in as the HTTPS proxy on the port named in https.proxyPort; the
        // ten-second timeout makes accept fail instead of hanging.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { proxy ->
            proxy.soTimeout = 10_000
            System.setProperty("https.proxyPort", proxy.localPort.toString())
            // The test thread is blocked in accept when the connection comes, so the error report
            // must be sent from another thread.
            Renlera.initSdk(null, "ch")
            proxy.accept().use {
                // The port is moved off this socket as soon as its one connection is taken.
                System.setProperty("https.proxyPort", "9")
                val request = BufferedReader(InputStreamReader(it.getInputStream())).readLine()
                // The first request line shows the report is sent over HTTPS to r.renlera.app.
                assertEquals("CONNECT r.renlera.app:443 HTTP/1.1", request)
            }
        }
        assertTrue(logged(Log.ERROR, "can't init sdk, context is nil"))
    }
}
