package app.renlera.sdk

import androidx.annotation.Keep

/**
 * Options for [Renlera.initSdk]. With [isDebugMode] set, the overlay is shown and web contents
 * debugging is on once the SDK page has booted.
 */
@Keep
class InitOptions(var isDebugMode: Boolean = false)
