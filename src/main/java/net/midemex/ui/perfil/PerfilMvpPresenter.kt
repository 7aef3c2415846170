/*
 * Presenter type tied to PerfilMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.perfil

import net.midemex.ui.base.MvpPresenter

interface PerfilMvpPresenter<V : PerfilMvpView> : MvpPresenter<V>
