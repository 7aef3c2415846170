/*
 * A shared no-argument callback that does nothing when invoked.
 */
package net.midemex.ui.main

internal object CheckRequestReturnCallback : () -> Unit {
    override fun invoke() = Unit
}
