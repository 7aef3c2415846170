/*
 * Presenter type tied to AddFavoriteMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.addFavoriteEdit

import net.midemex.ui.base.MvpPresenter

interface AddFavoriteMvpPresenter<V : AddFavoriteMvpView> : MvpPresenter<V>
