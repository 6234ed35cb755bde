/*
 * Keeps one process-wide RenleraWebView, queues commands for it and shows it as an overlay on top
 * of the app's activities. Public calls such as trackEvent or startSurvey build a list whose first
 * element is a command name and hand it to sendCommand. sendCommand forwards the list to the web
 * view only when the page reports sdkLoaded and initialized is true; otherwise it appends the list
 * to commandsQueue. initSdk stores the channel, visitor and options, builds the web view through
 * initWebview when none exists, and installs an InitAction as its onSdkLoaded callback. Activity
 * lifecycle callbacks keep a weak set of live activities and move the web view into whichever
 * activity was last created, started or resumed, while most public methods synchronize on this
 * object.
 */
package app.renlera.sdk

import app.sdk.internal.InitAction
import app.sdk.internal.Logger
import app.sdk.internal.RecoverCallback
import app.sdk.internal.RenleraWebView
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

@Keep
@SuppressLint("StaticFieldLeak")
object Renlera : Application.ActivityLifecycleCallbacks {
    /**
     * Null until initWebview runs, and every overlay helper returns early while it is null.
     */
    @JvmField
    internal var webView: RenleraWebView? = null
    /**
     * Set by initSdk, only when it gets a non-null context, and by initSdkWithContextOnly. Because
     * this object is static, whatever Context is stored here stays reachable.
     */
    private var context: Context? = null
    /**
     * sendCommand delivers commands only while this is true. closeSdk and onRecover reset it to
     * false.
     */
    @JvmField
    var initialized: Boolean = false
    /**
     * Makes sure registerActivityLifecycleCallbacks runs at most once, even though initWebview
     * runs again on every re-init and recovery.
     */
    private var lifecycleSubscribed: Boolean = false
    /**
     * The set is backed by a WeakHashMap, so activities that are no longer referenced drop out
     * without an explicit remove. onActivityDestroyed also removes them directly.
     */
    val activitySet: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())

    /**
     * These hold the last values given to initSdk or pluginInit. initSdkWithContextOnly replays
     * channelId, identity, visitorProperties and initOptions when a context arrives later, but it
     * does not replay hooks or language.
     */
    private var channelId: String? = null
    private var identity: String? = null
    private var visitorProperties: HashMap<String, Any?>? = null
    /**
     * Holds the name first and the version second. sendClientConfig is the only reader and sends
     * them as secondary_sdk_name and secondary_sdk_version.
     */
    private var secondarySDK: Pair<String, String>? = null
    private var initOptions: InitOptions = InitOptions()
    /**
     * sendCommand appends to this list in call order, so queued commands keep the order in which
     * they were issued.
     */
    @JvmField
    var commandsQueue: MutableList<List<Any?>> = ArrayList()

    /**
     * webView is read once into wv, so the check and the send use the same instance. Example:
     * trackEvent("signup") before the page loads adds ["event.track","signup",{}] to
     * commandsQueue, while the same call after loading, with initialized true, goes straight to
     * wv.sendCommand.
     */
    @Synchronized
    private fun sendCommand(cmd: List<Any?>) {
        val wv = this.webView

        if (wv?.sdkLoaded == true && initialized) {
            wv.sendCommand(cmd)
        } else {
            commandsQueue.add(cmd)
        }
    }

    /**
     * Each hook value is replaced with a fresh random UUID string, and the value is stored under
     * that id in the web view's hooksRegistry, so only the ids reach the page. The "version" entry
     * is copied through unchanged and must be a String, or the cast throws. Example: {"onShow":
     * cb, "version": "2"} becomes {"onShow": "<random id>", "version": "2"}. When webView is null
     * the ids are still returned, but nothing is registered.
     */
    @Synchronized
    fun constructHooks(hooks: HashMap<String, Any>): HashMap<String, String?> {
        val computedHooks = HashMap<String, String?>()

        for (hook in hooks) {
            if (hook.key == "version") {
                computedHooks[hook.key] = hook.value as String
                continue
            }
            val hookId = UUID.randomUUID().toString()

            this.webView?.hooksRegistry?.put(hookId, hook.value)
            computedHooks[hook.key] = hookId
        }
        return computedHooks
    }

    @Synchronized
    private fun initWebview(context: Context) {
        // Registering on the Application rather than on the passed context lets the callbacks
        // cover every activity in the app.
        if (!lifecycleSubscribed) {
            val application = context.applicationContext as Application
            application.registerActivityLifecycleCallbacks(this)
            lifecycleSubscribed = true
        }

        // From API 28, processes cannot share a WebView data directory. When the process name does
        // not contain the package name, a suffix gives this process its own directory.
        // setDataDirectorySuffix throws if a WebView already exists in the process, and the catch
        // below logs that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val processName = Application.getProcessName()
                val packageName = context.packageName

                if (!processName.contains(packageName)) {
                    WebView.setDataDirectorySuffix("$processName-renlera")
                }
            } catch (e: Exception) {
                Logger.logError("Command", "error while calling initWebview", e)
            }
        }

        // The old web view is destroyed before it is replaced, so at most one instance is held.
        // RecoverCallback receives this object.
        webView?.destroy()
        this.webView = RenleraWebView(context, RecoverCallback(this))
    }

    /**
     * initialized and webView are cleared first because initSdk only builds a RenleraWebView when
     * webView is null. Only the channel id is passed on, so the visitor id, properties, options,
     * hooks and language take initSdk's defaults.
     */
    fun onRecover() {
        this.initialized = false
        this.webView = null

        val ctx = this.context
        val id = this.channelId

        // Without a stored context or channel id nothing is rebuilt. webView stays null, so later
        // commands are only queued and the overlay helpers do nothing until initSdk runs again.
        if (id != null && ctx != null) {
            initSdk(ctx, id)

            Logger.logDebug("Core", "webview recovering")
        } else {
            Logger.logDebug("Core", "can't recover webview")
        }
    }

    /**
     * App, OS, device and network details are gathered into one map and sent as a
     * "client.internal" command straight to the web view. This bypasses sendCommand's queue, so
     * the command is dropped when webView is null. Probes that fail or find nothing leave their
     * key out, except app_version, which is always set and may be null.
     */
    @Synchronized
    fun sendClientConfig(channelId: String) {
        val clientConfig = HashMap<String, Any?>()
        val ctx = this.context
        val pm = ctx?.packageManager

        fun getAppVersion(): String? {
            if (ctx == null || pm == null) {
                return null
            }

            val packageName = ctx.packageName
            var packageInfo: PackageInfo? = null
            // From TIRAMISU on, getPackageInfo takes a PackageInfoFlags object; older API levels
            // use the int-flag overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo =
                    pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageInfo = pm.getPackageInfo(packageName, 0)
            }

            return packageInfo?.versionName
        }

        clientConfig["app_version"] = getAppVersion()
        clientConfig["api_version"] = "1.3.0"
        clientConfig["sdk_version"] = "2.2.9"
        clientConfig["os"] = Build.VERSION.SDK_INT.toString()
        clientConfig["brand_name"] = Build.BRAND
        clientConfig["manufacturer_name"] = Build.MANUFACTURER
        clientConfig["model_name"] = Build.MODEL
        clientConfig["device_name"] = Build.DEVICE
        clientConfig["platform"] = "android"

        this.secondarySDK?.let {
            clientConfig["secondary_sdk_version"] = it.second
            clientConfig["secondary_sdk_name"] = it.first
        }

        // On M and newer, every transport of the active network is reported, in the order of the
        // if chain, so a VPN over Wi-Fi yields ["wifi","vpn"]. The older path reports at most one
        // type and returns an empty list for any type not listed. Any exception also gives an
        // empty list, which leaves the networks key out.
        fun getNetworksType(): List<String> {
            if (ctx === null) {
                return listOf()
            }
            val networks = ArrayList<String>()

            try {
                val connectivityManager =
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = connectivityManager.activeNetwork
                    val capabilities =
                        connectivityManager.getNetworkCapabilities(network) ?: return networks

                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        networks.add("cellular")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        networks.add("wifi")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                        networks.add("bluetooth")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB))
                        networks.add("usb")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))
                        networks.add("lowpan")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                        networks.add("vpn")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
                        networks.add("wifi_aware")
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        networks.add("ethernet")
                } else {
                    val networkInfo = connectivityManager.activeNetworkInfo ?: return networks

                    val networkType = when (networkInfo.type) {
                        ConnectivityManager.TYPE_MOBILE -> "cellular"
                        ConnectivityManager.TYPE_WIFI -> "wifi"
                        ConnectivityManager.TYPE_BLUETOOTH -> "bluetooth"
                        ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                        ConnectivityManager.TYPE_VPN -> "vpn"
                        ConnectivityManager.TYPE_WIMAX -> "wimax"
                        else -> return networks
                    }
                    networks.add(networkType)
                }
            } catch (e: Exception) {
                Logger.logError("Command", "error while calling getNetworkInfo", e)
                return listOf()
            }
            return networks
        }

        // Returns null only when there is no context or an exception is thrown. Otherwise the
        // operator name is sent exactly as TelephonyManager returns it.
        fun getCarrierName(): String? {
            return if (ctx === null) {
                null
            } else try {
                val telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyManager.networkOperatorName
            } catch (e: Exception) {
                Logger.logError("Command", "error while calling getCarrierName", e)

                return null
            }
        }

        // Reads Settings.Secure.ANDROID_ID. A null result means device_id is left out of the
        // config.
        fun getDeviceId(): String? {
            return if (ctx === null) {
                null
            } else try {
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                Logger.logError("Command", "error while calling getDeviceID", e)

                return null
            }
        }

        val networks = getNetworksType()
        if (networks.isNotEmpty()) {
            clientConfig["networks"] = networks
        }
        val carrier = getCarrierName()
        if (carrier != null) {
            clientConfig["carrier"] = carrier
        }
        val deviceId = getDeviceId()
        if (deviceId != null) {
            clientConfig["device_id"] = deviceId
        }

        this.webView?.sendCommand(arrayListOf("client.internal", channelId, clientConfig))
    }

    @Keep
    @Synchronized
    fun handleDeepLink(url: Uri?) {
        if (url == null) {
            return
        }

        try {
            val urlStr = url.toString()
            if (!urlStr.startsWith("renlera-")) {
                return
            }
            val deeplinkType = url.host
            val deeplinkParams = url.query
            val channelIdFromLink =
                url.scheme?.replace("renlera-", "") ?: return

            // maybe it's first init
            if (channelId == null) {
                // context may still be null here. initSdk then falls back to a stored context, or
                // logs and returns if there is none.
                initSdk(context, channelIdFromLink)
            }

            if (deeplinkType == "editor" && deeplinkParams != null) {
                // The query is split on "&" and then on "=". "token=a&x" gives {token: "a", x:
                // ""}. A part with two "=" signs, such as "token=a=b", splits into three pieces
                // and maps token to "". When a key repeats, toMap keeps the last value.
                val params = deeplinkParams.split("&").map {
                    val kv = it.split("=")

                    if (kv.size == 2) {
                        Pair(kv[0], kv[1])
                    } else {
                        Pair(kv[0], "")
                    }
                }.toMap()

                // The token goes through sendCommand, so if loading has only just begun it is
                // queued rather than lost.
                params["token"]?.let { this.sendCommand(arrayListOf("editor.start", it)) }
            }
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling handleDeepLink", e)
        }
    }

    /**
     * Exceptions raised while parsing are logged and are not passed on to the caller.
     */
    @Keep
    @Synchronized
    fun handleDeepLink(url: String?) {
        try {
            handleDeepLink(Uri.parse(url))
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling handleDeepLink(String)", e)
        }
    }

    /**
     * Intents without a data Uri are ignored.
     */
    @Keep
    @Synchronized
    fun handleDeepLink(intent: Intent?) {
        val url = intent?.data ?: return

        handleDeepLink(url)
    }

    /**
     * initOptions arrives as a plain map, and only isDebugMode is read from it, and only when that
     * value is a Boolean. Every other InitOptions field keeps its default. With no stored context
     * nothing starts, but the channel, visitor and options are kept so initSdkWithContextOnly can
     * replay them.
     */
    @Keep
    @Synchronized
    fun pluginInit(
        channelId: String,
        visitorId: String?,
        visitorProperties: HashMap<String, Any?>?,
        initOptions: HashMap<String, Any>?,
        hooks: HashMap<String, Any>?,
        language: String? = null
    ) {
        this.channelId = channelId
        this.identity = visitorId
        this.visitorProperties = visitorProperties
        val options = InitOptions()

        if (initOptions !== null && initOptions["isDebugMode"] is Boolean) {
            options.isDebugMode = initOptions["isDebugMode"] as Boolean
        }
        this.initOptions = options

        this.context?.let {
            initSdk(
                it,
                channelId,
                visitorId,
                visitorProperties,
                this.initOptions,
                hooks,
                language
            )
        }
    }

    /**
     * Always builds a new web view, destroying any current one. If a channel id was stored
     * earlier, it then calls initSdk with the stored visitor and options. Because webView is now
     * non-null, initSdk reuses that new instance.
     */
    @Keep
    @Synchronized
    fun initSdkWithContextOnly(context: Context) {
        try {
            this.context = context
            this.initWebview(context)
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling initSdkWithContextOnly", e)
        }

        val id = this.channelId
        if (id != null) {
            initSdk(
                context,
                id,
                this.identity,
                this.visitorProperties,
                this.initOptions
            )
        }
    }

    /**
     * Must be called before sendClientConfig runs for the pair to be reported.
     */
    @Keep
    @Synchronized
    fun setSecondarySDK(name: String, version: String) {
        this.secondarySDK = Pair(name, version)
    }

    /**
     * The arguments are stored first, so a call that cannot start for lack of a context still
     * leaves channelId and the visitor data for initSdkWithContextOnly to use.
     */
    @Keep
    @Synchronized
    fun initSdk(
        context: Context?,
        channelId: String,
        visitorId: String? = null,
        visitorProperties: HashMap<String, Any?>? = null,
        initOptions: InitOptions = InitOptions(),
        hooks: HashMap<String, Any>? = null,
        language: String? = null
    ) {
        try {
            this.channelId = channelId
            this.identity = visitorId
            this.visitorProperties = visitorProperties
            this.initOptions = initOptions

            if (context != null) {
                this.context = context
            }
            // A web view is built only when none exists; otherwise the current one is reused
            // together with its loaded state. With no context at all the method logs and returns
            // before reaching the overlay step.
            if (this.webView === null && this.context != null) {
                this.initWebview(this.context!!)
            } else if (this.context == null) {
                Logger.logError("Command", "can't init sdk, context is nil")
                return
            }

            // isLoaded is read before onSdkLoaded is replaced. If the page is already loaded,
            // hitboxes are reset to an empty map and the new InitAction runs at once; otherwise
            // the InitAction is only stored here.
            val isLoaded = webView?.sdkLoaded ?: false
            this.webView?.onSdkLoaded =
                InitAction(initOptions, visitorId, visitorProperties, language, hooks, this, channelId)

            if (isLoaded) {
                webView?.hitboxes = ConcurrentHashMap()
                webView?.sdkLoaded = true
                webView?.onSdkLoaded?.invoke()
            }
        } catch (e: Exception) {
            Logger.logError("Command", "error while calling initSdk", e)
        }

        // This runs after the first block whether or not it threw, but not after the early return
        // for a missing context.
        try {
            // re-attach overlays to already-started activities
            activitySet.forEach { updateOverlay(it) }
        } catch (e: Exception) {
            Logger.logError("Overlay", "error while attaching overlay to existing activities", e)
        }
    }

    /**
     * Does nothing unless initialized is true. initialized is cleared first, so later public
     * commands are queued instead of reaching the page. Then "close" is sent directly and hitboxes
     * are released with a null argument.
     */
    @Keep
    @Synchronized
    fun closeSdk() {
        if (!initialized) return

        initialized = false
        webView?.sendCommand(arrayListOf("close"))
        webView?.releaseHitbox(null)
    }

    /**
     * A null properties map is sent as an empty map, so the command always has three elements.
     * setVisitorProperties and resetIdentity go through the same queue-or-send path.
     */
    @Keep
    @Synchronized
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any>? = null) {
        val props = properties ?: emptyMap()
        sendCommand(arrayListOf("identity", uniqueVisitorId, props))
    }

    @Keep
    @Synchronized
    fun resetIdentity() {
        sendCommand(arrayListOf("identity.reset"))
    }

    @Keep
    @Synchronized
    fun setVisitorProperties(visitorProperties: HashMap<String, Any?>) {
        sendCommand(arrayListOf("identity.properties", visitorProperties))
    }

    /**
     * type may be null and is then sent as null in the second position. assignGroup and
     * unassignGroup build the same shape under different command names.
     */
    @Keep
    @Synchronized
    fun assignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        val props = properties ?: emptyMap()

        sendCommand(arrayListOf("identity.group.assign", type, name, props))
    }

    @Keep
    @Synchronized
    fun unassignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        val props = properties ?: emptyMap()

        sendCommand(arrayListOf("identity.group.unassign", type, name, props))
    }

    /**
     * trackEvent and trackScreen both send [name, properties], replacing a null properties map
     * with an empty one. They differ only in the command name.
     */
    @Keep
    @Synchronized
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val trackProperties = trackingEventProperties ?: emptyMap()
        sendCommand(arrayListOf("event.track", name, trackProperties))
    }

    @Keep
    @Synchronized
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val trackProperties = trackingEventProperties ?: emptyMap()

        sendCommand(arrayListOf("event.screen", name, trackProperties))
    }


    /**
     * hidden_fields is always present and may be null. The language, hooks and distribution_id
     * keys appear only when given. Hooks pass through constructHooks, so the callbacks stay in
     * hooksRegistry and onHookResult later reports each result by its id.
     */
    @Keep
    @Synchronized
    fun startSurvey(
        surveyId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any>? = null,
        ignoreSurveyStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null,
        language: String? = null,
        distributionId: String? = null
    ) {
        val options = HashMap<String, Any?>()

        options["allow_multiple_responses"] = allowMultipleResponses
        options["hidden_fields"] = hiddenFields
        options["ignore_survey_status"] = ignoreSurveyStatus

        if (language != null) {
            options["language"] = language
        }
        if (hooks != null) {
            options["hooks"] = constructHooks(hooks)
        }
        if (distributionId != null) {
            options["distribution_id"] = distributionId
        }

        sendCommand(arrayListOf("survey.start", surveyId, options))
    }

    /**
     * Builds the same options layout as startSurvey, but uses ignore_message_status and the
     * "message.start" command.
     */
    @Keep
    @Synchronized
    fun startMessage(
        messageId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any>? = null,
        ignoreMessageStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null,
        language: String? = null,
        distributionId: String? = null
    ) {
        val options = HashMap<String, Any?>()

        options["allow_multiple_responses"] = allowMultipleResponses
        options["hidden_fields"] = hiddenFields
        options["ignore_message_status"] = ignoreMessageStatus
        if (language != null) {
            options["language"] = language
        }
        if (hooks != null) {
            options["hooks"] = constructHooks(hooks)
        }
        if (distributionId != null) {
            options["distribution_id"] = distributionId
        }

        sendCommand(arrayListOf("message.start", messageId, options))
    }

    /**
     * A null id is ignored. Otherwise it calls startSurvey with multiple responses allowed and
     * survey status ignored.
     */
    @Deprecated("Use startSurvey method", level = DeprecationLevel.WARNING)
    @Keep
    @Synchronized
    fun startSurveyFromNotification(surveyId: String?) {
        if (surveyId == null) {
            return
        }

        return startSurvey(surveyId, true, null, true)
    }

    /**
     * A null id is sent as a null element of the command. closeMessage below follows the same
     * rule.
     */
    @Keep
    @Synchronized
    fun closeSurvey(surveyId: String? = null) {
        sendCommand(arrayListOf("survey.close", surveyId))
    }

    @Keep
    @Synchronized
    fun closeMessage(messageId: String? = null) {
        sendCommand(arrayListOf("message.close", messageId))
    }

    /**
     * The result goes straight to the web view without queueing, so it is dropped while webView is
     * null. hookId is an id produced by constructHooks.
     */
    @Keep
    @Synchronized
    fun onHookResult(hookId: String, result: Any?) {
        this.webView?.postHookResult(hookId, result)
    }


    /**
     * debug and debugTargeting take the same queue-or-send path as every other command.
     */
    @Keep
    @Synchronized
    fun debug() {
        sendCommand(arrayListOf("debug"))
    }

    @Keep
    @Synchronized
    fun debugTargeting() {
        sendCommand(arrayListOf("targeting.debug"))
    }

    /**
     * Started, created and resumed all call registerOverlay, so the web view follows the activity
     * most recently in one of these states. Repeated calls only re-parent the web view when its
     * parent differs.
     */
    override fun onActivityStarted(activity: Activity) {
        registerOverlay(activity)
    }

    /**
     * Destruction drops the activity from the set and detaches the web view from its window.
     */
    override fun onActivityDestroyed(activity: Activity) {
        unregisterOverlay(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        registerOverlay(activity)
    }

    private fun registerOverlay(activity: Activity) {
        activitySet.add(activity)
        updateOverlay(activity)
    }

    private fun unregisterOverlay(activity: Activity) {
        activitySet.remove(activity)
        removeOverlay(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        registerOverlay(activity)
    }

    /**
     * The inset listener installed here replaces any earlier one on the web view. It sets the top
     * and bottom margins so the page clears the system bars and, on R and newer, the keyboard.
     * Example: status bar 63, navigation bar 48, keyboard 700 gives top 63 and bottom 700. The web
     * view is then attached to this activity's window.
     */
    private fun updateOverlay(activity: Activity) {
        val wv = webView ?: return
        ViewCompat.setOnApplyWindowInsetsListener(wv) { view, insets ->
            val topInset: Int
            val bottomInset: Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                topInset = systemBars.top
                bottomInset = maxOf(ime.bottom, systemBars.bottom)
            } else {
                @Suppress("DEPRECATION")
                topInset = insets.systemWindowInsetTop
                @Suppress("DEPRECATION")
                bottomInset = insets.systemWindowInsetBottom
            }

            // The margins are rewritten on every inset dispatch, and left and right are always
            // forced to zero.
            val params = webView!!.layoutParams as FrameLayout.LayoutParams
            params.topMargin = topInset
            params.bottomMargin = bottomInset
            params.leftMargin = 0
            params.rightMargin = 0

            webView!!.layoutParams = params

            // Passing the insets on lets the view's default inset handling run as well.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
        ViewCompat.requestApplyInsets(wv)

        // The decor view is used when it is a FrameLayout; otherwise the content frame serves as
        // the fallback parent.
        val decor = activity.window.decorView as? FrameLayout
            ?: activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)

        if (decor !== null) {
            attachWebViewToParent(decor, "webview moved to top window")
        } else {
            Logger.logError("Overlay", "Unable to find root view")
        }
    }

    /**
     * removeView has no effect when wv is not a child of this decor, so destroying an activity
     * that does not hold the web view leaves it where it is.
     */
    private fun removeOverlay(activity: Activity) {
        val wv = webView ?: return
        val decor = activity.window.decorView as? FrameLayout
            ?: activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)

        if (decor !== null) {
            decor.removeView(wv)
        } else {
            Logger.logError("Core", "Unable to find root view")
        }
    }

    /**
     * A view can have only one parent, so the web view is removed from its old parent before
     * addView, which would otherwise throw. bringToFront runs now and again on a later turn of the
     * message queue, so views added in between do not cover it. Insets are requested again on both
     * views so the margin listener recomputes.
     */
    private fun attachWebViewToParent(parent: FrameLayout, logReason: String) {
        val wv = webView ?: return
        try {
            if (wv.parent != parent) {
                (wv.parent as? ViewGroup)?.removeView(wv)
                parent.addView(wv)
                wv.bringToFront()
                wv.post { wv.bringToFront() }
                Logger.logDebug("Core", logReason)
            } else {
                wv.bringToFront()
                wv.post { wv.bringToFront() }
            }
            ViewCompat.requestApplyInsets(wv)
            ViewCompat.requestApplyInsets(parent)
        } catch (e: Exception) {
            Logger.logError("Overlay", "error while attaching overlay: $logReason", e)
        }
    }

    /**
     * Moves the overlay into any given Window, including one that does not belong to a tracked
     * activity. Does nothing when the window or the web view is null.
     */
    @Keep
    @Synchronized
    fun attachToWindow(window: Window?) {
        if (window === null) {
            return
        }

        if (webView === null) {
            return
        }

        try {
            val decor = window.decorView as? FrameLayout
                ?: window.decorView.findViewById<FrameLayout>(android.R.id.content)

            if (decor !== null) {
                attachWebViewToParent(decor, "webview moved to provided window")
            } else {
                Logger.logError("Overlay", "Unable to find root view for provided window")
            }
        } catch (e: Exception) {
            Logger.logError("Overlay", "error while attaching overlay to provided window", e)
        }
    }

    /**
     * Pausing, saving state and stopping change nothing, so the web view stays attached to its
     * current window.
     */
    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

}
