package app.renlera.example

import app.renlera.sdk.Renlera
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example: starts [ExampleActivity] under Robolectric, lets the SDK load its page, boots
 * that page and prints every command the SDK evaluated in it, in order.
 * `mvn -q test -Dtest=ExampleRunner`
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val page = SdkPage(Renlera.webView!!)
        page.evaluated()
        page.boot()
        page.evaluated().forEach { println(it) }
    }
}
