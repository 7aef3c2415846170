/*
 * A callback that hides the soft keyboard for the given view's window whenever it is invoked,
 * passing no flags.
 */
package net.midemex.ui.main

import android.view.View
import android.view.inputmethod.InputMethodManager

internal class DialogContractNumberHideKeyboard(private val inputMethodManager: InputMethodManager, private val view: View) : () -> Unit {
    override fun invoke() {
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
