/*
 * Presenter type tied to RegisterMvpView. Its one added call sends the data map and the request
 * envelope, using the activity it is given.
 */
package net.midemex.ui.register

import android.app.Activity
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

interface RegisterMvpPresenter<V : RegisterMvpView> : MvpPresenter<V> {
    /**
     * completeRegister true logs the user in; false opens confirmation.
     */
    fun sendRegister (data: MutableMap<String, Any>, model: RequestGenericEnvelope, completeRegister: Boolean, activity: Activity)
}
