/*
 * Builds the splash presenter on BasePresenter with a DataManager; the decideNextActivity body is
 * empty, so calling it changes nothing.
 */
package net.midemex.ui.splash

import net.midemex.data.DataManager
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.BasePresenter

class SplashPresenter<V : SplashMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), SplashMvpPresenter<V> {

    override fun decideNextActivity(model: RequestGenericEnvelope): Unit {
    }
}
