/*
 * Presenter type tied to AddressEditMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.addressEdit

import net.midemex.ui.base.MvpPresenter

interface AddressEditMvpPresenter<V : AddressEditMvpView> : MvpPresenter<V>
