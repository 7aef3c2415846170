/*
 * Presenter type tied to ClassificatorsMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.classificators

import net.midemex.ui.base.MvpPresenter

interface ClassificatorsMvpPresenter<V : ClassificatorsMvpView> : MvpPresenter<V>
