/*
 * Presenter for the ride details screen; it adds nothing beyond BasePresenter.
 */
package net.midemex.ui.rideDetails

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class RideDetailsPresenter<V: RideDetailsMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), RideDetailsMvpPresenter<V> {

}
