/*
 * Declares the login presenter contract: a login from a credentials map, and an anonymous login
 * from a prebuilt request envelope.
 */
package net.midemex.ui.login

import android.app.Activity
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

interface LoginMvpPresenter<V : LoginMvpView> : MvpPresenter<V> {
    fun startLogin(data: MutableMap<String, Any?>, activity: Activity)
    fun sendAnonymousLogin(activity: Activity, model: RequestGenericEnvelope)
}
