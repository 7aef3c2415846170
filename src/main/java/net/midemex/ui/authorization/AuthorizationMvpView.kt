/*
 * View contract that lets the presenter close the authorization screen.
 */
package net.midemex.ui.authorization

import net.midemex.ui.base.MvpView

interface AuthorizationMvpView : MvpView {
    fun closeAuth(msg: String)
}
