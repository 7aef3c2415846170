/*
 * Presenter for this screen that adds nothing beyond BasePresenter's DataManager constructor.
 */
package net.midemex.ui.classificators

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class ClassificatorsPresenter<V : ClassificatorsMvpView> : BasePresenter<V>, ClassificatorsMvpPresenter<V> {
    constructor(dataManager: DataManager) : super(dataManager) {}
}
