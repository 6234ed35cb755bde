package app.renlera.example

import android.os.Looper
import android.webkit.WebView
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/**
 * Plays the SDK's remote page, which is absent here: it posts the page's messages through the
 * `webviewSdk` bridge as the page's JavaScript would, and reads back what the SDK evaluated in it.
 */
class SdkPage(private val webView: WebView) {
    private var lastSeen: String? = null

    fun post(message: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("webviewSdk")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
    }

    fun boot() = post("""{"from":"core","event":{"type":"booted"}}""")

    /** Runs the main looper's due tasks one by one; returns each script evaluated, in order. */
    fun evaluated(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = ArrayList<String>()
        while (!looper.isIdle) {
            looper.runOneTask()
            val script = shadowOf(webView).lastEvaluatedJavascript
            // Every evaluation builds a new string, so a repeated command is still seen twice.
            if (script != null && script !== lastSeen) {
                scripts.add(script)
                lastSeen = script
            }
        }
        return scripts
    }

    /** The commands among [evaluated], each as its argument array (the command's name first). */
    fun commands(): List<JSONArray> = evaluated()
        .filter { it.startsWith(COMMAND) }
        .map { JSONArray("[" + it.removePrefix(COMMAND).removeSuffix(")") + "]") }

    companion object {
        const val COMMAND = "window[window[\"RenleraObject\"]]("
    }
}
