package app.renlera.sdk

import android.app.Activity
import android.app.Application
import app.renlera.example.SdkPage
import app.sdk.internal.RenleraWebView
import org.json.JSONArray
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts the SDK as an app does, with a fresh state for each test, and boots its page. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var screen: ActivityController<Activity>
    protected val activity: Activity get() = screen.get()
    protected lateinit var page: SdkPage
    internal val webView: RenleraWebView get() = Renlera.webView!!

    @Before
    fun resetSdk() {
        // Robolectric keeps the Renlera object from one test to the next.
        mapOf(
            "webView" to null, "context" to null, "initialized" to false, "lifecycleSubscribed" to false,
            "channelId" to null, "identity" to null, "visitorProperties" to null, "secondarySDK" to null,
            "initOptions" to InitOptions(), "commandsQueue" to ArrayList<List<Any?>>()
        ).forEach { (name, value) ->
            Renlera::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        Renlera.activitySet.clear()
    }

    /** Opens an activity of the app after [startSdk] ran, lets the page load, and boots it. */
    protected fun open(startSdk: () -> Unit = { Renlera.initSdk(app, "ch") }): List<JSONArray> {
        startSdk()
        screen = Robolectric.buildActivity(Activity::class.java).setup()
        return bootPage()
    }

    /** Lets the current webview load its page, boots it, and returns the commands sent on boot. */
    protected fun bootPage(): List<JSONArray> {
        page = SdkPage(webView)
        page.evaluated()
        page.boot()
        return page.commands()
    }

    /** The page's frame [id] reports its hitbox, in dp. */
    protected fun update(id: String, visible: Boolean, x: Int, y: Int, width: Int, height: Int) = page.post(
        """{"from":"$id","event":{"type":"iframe.update","visible":$visible,
           "hitbox":{"x":$x,"y":$y,"width":$width,"height":$height}}}"""
    ).also { page.evaluated() }

    protected fun List<JSONArray>.names() = map { it.getString(0) }
}
