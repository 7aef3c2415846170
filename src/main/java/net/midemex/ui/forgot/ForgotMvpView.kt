package net.midemex.ui.forgot

import net.midemex.ui.base.MvpView

/**
 * Callbacks the forgot presenter uses to report each outcome of a password recovery request.
 */
interface ForgotMvpView : MvpView {
    /**
     * open the login screen
     */
    fun openLoginActivity(msg: String)

    /**
     * open the confirmation screen
     */
    fun openConfirmationActivity()

    /**
     * Method called when the response from the service is with error
     */
    fun errorResponse(msg: String)
}
