/*
 * Binds the favorite screen's view type to BasePresenter, adding no behavior of its own.
 */
package net.midemex.ui.addFavoriteEdit

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class AddFavoritePresenter<V : AddFavoriteMvpView>(dataManager: DataManager): BasePresenter<V> (dataManager),
    AddFavoriteMvpPresenter<V> {

}
