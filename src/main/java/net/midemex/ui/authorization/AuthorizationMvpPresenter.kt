/*
 * Presenter contract for the authorization screen: loads authorizations into an activity.
 */
package net.midemex.ui.authorization

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface AuthorizationMvpPresenter<V : AuthorizationMvpView> : MvpPresenter<V> {

    fun getAuthorizations(activity: Activity)

}
