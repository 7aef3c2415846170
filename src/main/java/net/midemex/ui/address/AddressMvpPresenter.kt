/*
 * Presenter type tied to AddressMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.address

import net.midemex.ui.base.MvpPresenter

interface AddressMvpPresenter<V : AddressMvpView> : MvpPresenter<V>
