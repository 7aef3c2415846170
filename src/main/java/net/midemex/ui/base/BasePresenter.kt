/*
 * Base presenter holding the shared DataManager and the view, which stays null until onAttach
 * stores it.
 */
package net.midemex.ui.base

import net.midemex.data.DataManager

open class BasePresenter<V : MvpView>(dataManager: DataManager) : MvpPresenter<V> {

    var dataManager: DataManager = dataManager
        internal set

    var mvpView: V? = null
        private set

    override fun onAttach(mvpView: V) {
        this.mvpView = mvpView
    }
}
