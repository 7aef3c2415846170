/*
 * Contract for a presenter that sends one forgot-password request envelope.
 */
package net.midemex.ui.forgot

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

interface ForgotMvpPresenter<V : ForgotMvpView> : MvpPresenter<V> {

    fun sendRequest(model: RequestGenericEnvelope)
}
