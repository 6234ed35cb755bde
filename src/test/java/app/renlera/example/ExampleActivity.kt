package app.renlera.example

import android.app.Activity
import android.os.Bundle
import app.renlera.sdk.Renlera

/** A host app's screen: it starts the SDK in onCreate, as an app does, then tracks itself. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Renlera.initSdk(this, "example-channel", "visitor-42", hashMapOf("plan" to "pro"))
        Renlera.trackScreen("Home")
    }
}
