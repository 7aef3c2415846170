/*
 * An empty presenter for address views, so everything it does comes from BasePresenter.
 */
package net.midemex.ui.address

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class AddressPresenter<V : AddressMvpView> (dataManager: DataManager) : BasePresenter<V>(dataManager), AddressMvpPresenter<V> {

}
