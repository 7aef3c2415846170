/*
 * Defines the two confirmation outcomes a view receives: success with a message, or an error.
 */
package net.midemex.ui.confirmation

import net.midemex.ui.base.MvpView

interface ConfirmationMvpView: MvpView {
    fun openLoginActivity(msg: String)
    fun errorResponse(msg: String)
}
