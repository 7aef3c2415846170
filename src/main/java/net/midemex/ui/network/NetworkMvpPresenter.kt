/*
 * Presenter type tied to NetworkMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.network

import net.midemex.ui.base.MvpPresenter

interface NetworkMvpPresenter<V : NetworkMvpView> : MvpPresenter<V>
