/*
 * Checks that each public Renlera call, and the page's boot, reaches the page as an evaluated
 * command. Each test starts the SDK through open(), which opens an activity, lets the page load
 * and boots it, then reads page.commands() and compares names or JSON arguments. Calls made before
 * boot wait and follow init and client.internal, while calls made after boot are evaluated at
 * once. Some tests also play the page's side, posting hook or debug events through the bridge and
 * checking the SDK's answer or the overlay's state.
 */
package app.renlera.sdk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What the app calls and the page's boot reach the page as commands. */
class CommandsTest : SdkTest() {
    @Test
    fun startLoadsThePageThenBootSendsInitClientConfigAndTheQueueOnce() {
        // Sets the manifest meta-data key app.renlera.sdk.PLATFORM to flutter, which is what adds
        // platform=flutter to the loaded URL below.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("app.renlera.sdk.PLATFORM", "flutter") }
        // trackEvent and trackScreen run before any activity or boot, so they must be held and
        // sent only after init and client.internal, in call order.
        val commands = open {
            Renlera.initSdk(app, "ch", initOptions = InitOptions(isDebugMode = true))
            Renlera.trackEvent("first")
            Renlera.trackScreen("second")
        }
        assertEquals("https://t.renlera.app/webview.html?version=3&platform=flutter", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("init", "client.internal", "event.track", "event.screen"), commands.names())
        assertEquals("""["init","ch"]""", commands[0].toString())
        // The third argument of client.internal still reports android as its platform, even though
        // the URL carries flutter from the meta-data.
        assertEquals("android", commands[1].getJSONObject(2).getString("platform"))
        assertTrue(webView.debugMode)

        // Once booted, a new call goes out alone, which shows the held commands were not sent a
        // second time.
        Renlera.trackEvent("third")
        assertEquals(listOf("event.track"), page.commands().names())
    }

    @Test
    fun pluginInitWaitsForAContextThenStartsWithTheKeptValues() {
        // With no context, pluginInit only keeps its values and builds no webview; the isDebugMode
        // entry of the options map acts like InitOptions(isDebugMode = true).
        Renlera.pluginInit("ch", "v1", hashMapOf("plan" to "pro"), hashMapOf("isDebugMode" to true), null)
        assertNull(Renlera.webView)
        // Given before any context exists, the secondary SDK name and version still end up in
        // client.internal's config.
        Renlera.setSecondarySDK("flutter-plugin", "1.2.3")

        val commands = open { Renlera.initSdkWithContextOnly(app) }
        // No PLATFORM meta-data is set in this test, so the URL has no platform parameter.
        assertEquals("https://t.renlera.app/webview.html?version=3", shadowOf(webView).lastLoadedUrl)
        val identity = commands[0].getJSONObject(2).getJSONObject("identity")
        assertEquals("v1", identity.getString("id"))
        assertEquals("pro", identity.getJSONObject("properties").getString("plan"))
        val config = commands[1].getJSONObject(2)
        assertEquals("flutter-plugin", config.getString("secondary_sdk_name"))
        assertEquals("1.2.3", config.getString("secondary_sdk_version"))
        assertTrue(webView.debugMode)
    }

    @Test
    fun initCarriesIdentityOnlyWithAnIdOrProperties() {
        // A null id with empty properties gives init only the channel, with no identity object.
        assertEquals("""["init","ch"]""", open { Renlera.initSdk(app, "ch", null, hashMapOf()) }[0].toString())

        // Started again once the page is loaded: the new init runs at once.
        Renlera.initSdk(app, "ch", null, hashMapOf("plan" to "pro"))
        // The page is already booted, so the second init is evaluated at once and is the first new
        // command; its identity holds a null id because properties are present.
        val identity = page.commands()[0].getJSONObject(2).getJSONObject("identity")
        assertTrue(identity.isNull("id"))
        assertEquals("pro", identity.getJSONObject("properties").getString("plan"))
    }

    @Test
    fun identifyCommandsReachThePage() {
        open()
        Renlera.setIdentity("v1")
        Renlera.resetIdentity()
        Renlera.setVisitorProperties(hashMapOf("age" to 3))
        Renlera.assignGroup("company", "acme")
        // Only a name is given, so the group type goes out as null and the properties follow as
        // given.
        Renlera.unassignGroup(name = "acme", properties = hashMapOf("size" to 10))
        assertEquals(
            listOf(
                """["identity","v1",{}]""", """["identity.reset"]""", """["identity.properties",{"age":3}]""",
                """["identity.group.assign","company","acme",{}]""",
                """["identity.group.unassign",null,"acme",{"size":10}]"""
            ),
            page.commands().map { it.toString() }
        )
    }

    @Test
    fun trackCommandsReachThePage() {
        open()
        Renlera.trackEvent("bought", hashMapOf("price" to 5))
        Renlera.trackScreen("Cart")
        assertEquals(
            listOf("""["event.track","bought",{"price":5}]""", """["event.screen","Cart",{}]"""),
            page.commands().map { it.toString() }
        )
    }

    @Test
    fun surveysStartWithTheirOptionsAndClose() {
        open()
        // Both flags are false here, so options must carry false for allow_multiple_responses and
        // ignore_survey_status rather than leave them out.
        Renlera.startSurvey("s1", false, hashMapOf("source" to "ad"), false, language = "fr", distributionId = "d1")
        // With no survey id, close sends null as its argument.
        Renlera.closeSurvey()
        @Suppress("DEPRECATION")
        Renlera.startSurveyFromNotification(null)
        @Suppress("DEPRECATION")
        Renlera.startSurveyFromNotification("s2")

        val commands = page.commands()
        assertEquals(listOf("survey.start", "survey.close", "survey.start"), commands.names())
        val options = commands[0].getJSONObject(2)
        assertEquals("s1", commands[0].getString(1))
        assertFalse(options.getBoolean("allow_multiple_responses"))
        assertFalse(options.getBoolean("ignore_survey_status"))
        assertEquals("ad", options.getJSONObject("hidden_fields").getString("source"))
        assertEquals("fr", options.getString("language"))
        assertEquals("d1", options.getString("distribution_id"))
        assertEquals("""["survey.close",null]""", commands[1].toString())
        assertEquals("s2", commands[2].getString(1))
        // Without hidden fields the key is still present, with a null value.
        assertTrue(commands[2].getJSONObject(2).isNull("hidden_fields"))
    }

    @Test
    fun messagesStartWithTheirOptionsAndClose() {
        open()
        Renlera.startMessage("m1", ignoreMessageStatus = false, language = "de")
        Renlera.closeMessage("m1")

        val commands = page.commands()
        assertEquals(listOf("message.start", "message.close"), commands.names())
        val options = commands[0].getJSONObject(2)
        assertFalse(options.getBoolean("ignore_message_status"))
        assertEquals("de", options.getString("language"))
        // A missing distribution id leaves the key out of the message options altogether.
        assertFalse(options.has("distribution_id"))
        assertEquals("""["message.close","m1"]""", commands[1].toString())
    }

    @Test
    fun hooksRunTheAppsCallbackAndAnswerThePage() {
        var payload: Any? = null
        // A function value is a callback that the SDK replaces with an id; a plain value such as
        // "version" is passed to the page unchanged.
        val hooks = hashMapOf<String, Any>("onSurveyDisplayed" to { p: Any -> payload = p; "shown" }, "version" to "2")
        val init = open { Renlera.initSdk(app, "ch", hooks = hooks) }[0]
        val ids = init.getJSONObject(2).getJSONObject("hooks")
        assertEquals("2", ids.getString("version"))
        val id = ids.getString("onSurveyDisplayed")
        // The id sent to the page is the key under which the webview keeps the callback.
        assertTrue(webView.hooksRegistry.containsKey(id))

        // The page calls the hook by id. The SDK runs the callback with the payload as a
        // JSONObject and evaluates exactly one hook.result carrying the callback's return value.
        page.post("""{"from":"core","event":{"type":"hook","hook":"$id","payload":{"survey":"s1"}}}""")
        val result = page.evaluated().single()
        assertEquals("s1", (payload as JSONObject).getString("survey"))
        assertTrue(result.contains("""{"type":"hook.result","hook":"$id","result":"shown"}"""))

        // onHookResult lets the app answer the same hook id again later, and produces another
        // hook.result.
        Renlera.onHookResult(id, "later")
        assertTrue(page.evaluated().single().contains(""""result":"later""""))
    }

    @Test
    fun editorLinkStartsTheSdkWithItsChannelAndSendsTheToken() {
        // initSdkWithContextOnly has no channel of its own; the link's scheme renlera-ch2 supplies
        // channel ch2, and its token is sent as editor.start after init.
        val commands = open {
            Renlera.initSdkWithContextOnly(app)
            Renlera.handleDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse("renlera-ch2://editor?token=T1")))
        }
        assertEquals(listOf("init", "client.internal", "editor.start"), commands.names())
        assertEquals("ch2", commands[0].getString(1))
        assertEquals("""["editor.start","T1"]""", commands[2].toString())
    }

    @Test
    fun deepLinksAreParsedAndOthersChangeNothing() {
        open()
        // The token is still found after a parameter whose value contains "=".
        Renlera.handleDeepLink("renlera-ch://editor?a=b=c&token=T")
        // Of these links only the first yields a command: the second has no token, the third is
        // not a renlera- scheme, the fourth is not the editor host, and the nulls are ignored.
        Renlera.handleDeepLink("renlera-ch://editor?a=b")
        Renlera.handleDeepLink("https://renlera.app/editor?token=T")
        Renlera.handleDeepLink("renlera-ch://other?token=T")
        Renlera.handleDeepLink(null as String?)
        Renlera.handleDeepLink(null as Intent?)
        assertEquals(listOf("""["editor.start","T"]"""), page.commands().map { it.toString() })
    }

    @Test
    fun debugCommandsAndThePagesDebugToggle() {
        open()
        Renlera.debug()
        Renlera.debugTargeting()
        assertEquals(listOf("debug", "targeting.debug"), page.commands().names())

        val console = ConsoleMessage("m", "page.js", 1, ConsoleMessage.MessageLevel.LOG)
        val chrome = shadowOf(webView).webChromeClient
        // Before the page's debug toggle the chrome client reports console messages as handled
        // (true); afterwards it returns false.
        assertTrue(chrome.onConsoleMessage(console))
        // The webview.debug event turns on debug mode and shows the overlay even though no frame
        // has reported a hitbox yet.
        page.post("""{"from":"core","event":{"type":"webview.debug"}}""")
        page.evaluated()
        assertTrue(webView.debugMode)
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(chrome.onConsoleMessage(console))

        // In debug mode onDraw marks the 50 by 50 hitbox: a pixel at its left side is red, and one
        // outside it stays transparent.
        update("w1", true, 0, 0, 50, 50)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // onDraw is protected, so it is reached through reflection.
        webView.javaClass.getDeclaredMethod("onDraw", Canvas::class.java).apply { isAccessible = true }
            .invoke(webView, Canvas(bitmap))
        assertEquals(Color.RED, bitmap.getPixel(0, 25))
        assertEquals(0, bitmap.getPixel(75, 75))
    }

    @Test
    fun closeSendsCloseHidesTheOverlayAndQueuesLaterCommands() {
        open()
        update("w1", true, 0, 0, 50, 50)
        assertEquals(View.VISIBLE, webView.visibility)

        // After closeSdk, close is the only command evaluated and the overlay is hidden, even
        // though a frame was visible.
        Renlera.closeSdk()
        Renlera.trackEvent("after")
        assertEquals(listOf("close"), page.commands().names())
        assertEquals(View.GONE, webView.visibility)
        // Commands issued after close wait in commandsQueue; each entry is a list whose first
        // element is the command's name.
        assertEquals(listOf("event.track"), Renlera.commandsQueue.map { it[0] })
    }
}
