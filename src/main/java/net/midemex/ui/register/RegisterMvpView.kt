/*
 * View callbacks the registration presenter uses to report errors and move on.
 */
package net.midemex.ui.register

import net.midemex.ui.base.MvpView

interface RegisterMvpView: MvpView {
    fun errorRegister (msg: String)
    fun openConfirmActivity()
    fun openMainActivity(showAuthorizations: Boolean)
}
