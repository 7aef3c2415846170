/*
 * Presenter contract for the rating screen: load rating options for one ride, with optional ride
 * details.
 */
package net.midemex.ui.rating

import android.app.Activity
import net.midemex.model.RideDetailModel
import net.midemex.ui.base.MvpPresenter

interface RatingMvpPresenter<V : RatingMvpView> : MvpPresenter<V> {
    fun getRatingOptions (activity: Activity, idRide: Int, objectDetails: RideDetailModel?)
}
