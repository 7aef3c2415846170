/*
 * Contract by which a presenter is bound to its view.
 */
package net.midemex.ui.base

interface MvpPresenter<V : MvpView> {

    fun onAttach(mvpView: V)
}
