/*
 * Declares the splash presenter contract, which has one call that chooses the next screen from a
 * request envelope.
 */
package net.midemex.ui.splash

import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

interface SplashMvpPresenter<V : SplashMvpView> : MvpPresenter<V> {
    fun decideNextActivity(model: RequestGenericEnvelope): Unit
}
