/*
 * Presenter for the profile screen, adding nothing to BasePresenter's behaviour.
 */
package net.midemex.ui.perfil

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class PerfilPresenter<V : PerfilMvpView> constructor(dataManager: DataManager)
    : BasePresenter<V>(dataManager),  PerfilMvpPresenter<V>{
}
