/*
 * A no-argument function that, when invoked, starts the SDK's recovery.
 */
package app.sdk.internal

import app.renlera.sdk.Renlera

internal class RecoverCallback(private val renlera: Renlera) : () -> Unit {
    override fun invoke() {
        renlera.onRecover()
    }
}
