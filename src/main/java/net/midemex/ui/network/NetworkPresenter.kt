/*
 * Presenter typed on NetworkMvpView that only hands DataManager to BasePresenter.
 */
package net.midemex.ui.network

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class NetworkPresenter<V: NetworkMvpView> :BasePresenter<V>, NetworkMvpPresenter<V> {

    constructor(dataManager: DataManager) : super(dataManager)
}
