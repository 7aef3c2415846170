/*
 * Screen callbacks that the login presenter drives: opening the register, confirmation,
 * forgot-password or main screens, or showing an error.
 */
package net.midemex.ui.login

import net.midemex.ui.base.MvpView

interface LoginMvpView : MvpView {
    fun openRegisterActivity(name: String, email: String, origem: String, userId: String)
    fun openConfirmationActivity()
    fun openForgotActivity()
    fun openMainActivity(showAuthorizations: Boolean)
    fun errorResponse(msg: String)
}
