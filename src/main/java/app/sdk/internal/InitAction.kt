/*
 * Sends the init command to the web view with the channel id and any identity, language or hooks,
 * then sends the client config. It then marks the SDK initialized and sends, in queue order, the
 * commands queued before that point. The work runs when an instance is invoked as a no-argument
 * function.
 */
package app.sdk.internal

import app.renlera.sdk.InitOptions
import app.renlera.sdk.Renlera

internal class InitAction(
    private val options: InitOptions,
    private val userId: String?,
    private val userProperties: HashMap<String, Any?>?,
    private val language: String?,
    private val hooks: HashMap<String, Any>?,
    private val renlera: Renlera,
    private val channelId: String
) : () -> Unit {
    override fun invoke() {
        if (options.isDebugMode) {
            Logger.logError("Command", "\u203c\ufe0f debug mode enabled, don't forget to disable it in production")
            Renlera.webView?.debugMode = true
        }

        // This shadows the constructor's options, so from here on `options` means this payload
        // map.
        val options = HashMap<String, Any?>()
        // Identity is added when an id is given or the properties are non-empty, so the id sent
        // may be null.
        if (userId != null || (userProperties != null && userProperties.isNotEmpty())) {
            options["identity"] = hashMapOf(
                "id" to userId,
                "properties" to userProperties
            )
        }
        if (language != null) {
            options["language"] = language
        }
        if (hooks != null) {
            options["hooks"] = renlera.constructHooks(hooks)
        }
        
        // With no identity, language or hooks, init carries only the channel id.
        if (options.isEmpty()) {
            Renlera.webView?.sendCommand(arrayListOf("init", channelId))
        } else {
            Renlera.webView?.sendCommand(arrayListOf("init", channelId, options))
        }
        renlera.sendClientConfig(channelId)

        // Queued commands go out only after init and the client config, and the queue is emptied
        // once all have been sent.
        Renlera.initialized = true
        for (item in Renlera.commandsQueue) {
            Renlera.webView?.sendCommand(item)
        }
        Renlera.commandsQueue.clear()
    }
}
