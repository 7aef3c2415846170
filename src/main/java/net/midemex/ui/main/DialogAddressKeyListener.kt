/*
 * Hides the soft keyboard from the given view's window when Enter is released in the view this
 * listener is attached to.
 */
package net.midemex.ui.main

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

internal class DialogAddressKeyListener(private val inputMethodManager: InputMethodManager, private val view: View) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only an Enter release is consumed (returns true). An Enter press and all other keys
        // return false, so the view still handles them.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            val action = event.action
            if (action == KeyEvent.ACTION_UP) {
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                return true
            }
        }
        return false
    }
}
