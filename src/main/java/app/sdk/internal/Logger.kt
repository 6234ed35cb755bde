/*
 * Writes SDK log lines to the Android console under one fixed tag and, for levels that qualify,
 * posts them as JSON to a remote endpoint. The debug and error helpers both go through logAtLevel.
 * It writes to the console at once, then starts a new thread for each remote send, so callers
 * never wait on the network. sendLogToServer builds the payload from the message, an optional
 * stack trace and extra info, and swallows every failure.
 */
package app.sdk.internal

import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Internal logging helper removing the need to call Android's Log class.
 * Logs are always written to the console. Error logs (and every log in the
 * "dev" environment) are also sent to the remote logging endpoint.
 */
internal object Logger {
    fun logDebug(tag: String, text: String, e: Throwable? = null, infos: Any? = null) {
        logAtLevel("debug", tag, text, e, infos)
    }
    
    fun logError(tag: String, text: String, e: Throwable? = null, infos: Any? = null) {
        logAtLevel("error", tag, text, e, infos)
    }
    
    fun logAtLevel(logLevel: String, tag: String, text: String, e: Throwable?, infos: Any?) {
        // Because this is fixed to prod, the check below lets only error-level logs reach the
        // server, and debug calls end after the console write.
        val environment = "prod"
        
        // A level not listed here writes nothing to the console.
        when (logLevel) {
            "debug" -> Log.d("Renlera", "$tag $text $e $infos")
            "warn" -> Log.w("Renlera", "$tag $text $e $infos")
            "info" -> Log.i("Renlera", "$tag $text $e $infos")
            "error" -> Log.e("Renlera", "$tag $text $e $infos")
        }
        
        if (environment != "dev" && logLevel != "error") {
            return
        }
        
        // A new thread for each log keeps the network request off the caller's thread, because on
        // Android's main thread it would throw.
        Thread {
            sendLogToServer(e, infos, tag, environment, logLevel, text)
        }.start()
    }
    
    private fun sendLogToServer(e: Throwable?, infos: Any?, tag: String, environment: String, logLevel: String, text: String) {
        try {
            // The stack trace comes first, then infos.toString(); either may be absent, which
            // leaves an empty list.
            val extra = ArrayList<String>()
            if (e != null) {
                extra.add(e.stackTraceToString())
            }
            if (infos != null) {
                extra.add(infos.toString())
            }
            
            val data = HashMap<String, Any?>()
            data["arguments"] = extra

            // The trailing 'Z' marks the timestamp as UTC
            val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            timestampFormat.timeZone = TimeZone.getTimeZone("UTC")
            val timestamp = timestampFormat.format(Date())

            val sdk = HashMap<String, Any?>()
            sdk["name"] = "renlera/sdk-android"
            sdk["version"] = "2.2.9"

            val tags = HashMap<String, Any?>()
            tags["category"] = tag
            tags["AndroidVersion"] = Build.VERSION.SDK_INT.toString()

            val requestBody = HashMap<String, Any?>()
            requestBody["environment"] = environment
            requestBody["extra"] = data
            requestBody["level"] = logLevel
            requestBody["logger"] = tag
            requestBody["message"] = text
            requestBody["platform"] = "android"
            requestBody["release"] = "2.2.9"
            requestBody["sdk"] = sdk
            requestBody["tags"] = tags
            requestBody["timestamp"] = timestamp
            
            // JSONObject converts the nested maps and the list into JSON objects and an array.
            val body = JSONObject(requestBody).toString()
            
            val url = URL("https://r.renlera.app/rpc/1.3.0/l?source=sdk-android")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/json")
            try {
                urlConnection.doOutput = true
                val wr = DataOutputStream(urlConnection.outputStream)
                wr.write(body.toByteArray())
                wr.flush()
                wr.close()
                // Reading the response code makes the request complete; the value itself is not
                // used.
                urlConnection.responseCode
            } finally {
                // Disconnect runs even if writing fails, and its own errors are dropped so they
                // cannot escape the finally block.
                try {
                    urlConnection.disconnect()
                } catch (ignored: Throwable) {
                    // ignore disconnect errors
                }
            }
        } catch (ignored: Throwable) {
            // ignore logging exceptions
        }
    }
}
