/*
 * Declares the confirmation presenter contract, which sends one generic request envelope.
 */
package net.midemex.ui.confirmation

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

interface ConfirmationMvpPresenter<V: ConfirmationMvpView>: MvpPresenter<V> {
    fun sendRequest(model: RequestGenericEnvelope)
}
