/*
 * An empty presenter for the address edit view, so everything it does comes from BasePresenter.
 */
package net.midemex.ui.addressEdit

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class AddressEditPresenter<V : AddressEditMvpView> (dataManager: DataManager) : BasePresenter<V>(dataManager), AddressEditMvpPresenter<V> {

}
