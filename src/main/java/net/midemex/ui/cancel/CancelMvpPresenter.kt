/*
 * Presenter contract for the cancel screen: load reasons, then cancel a ride by chosen position.
 */
package net.midemex.ui.cancel

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface CancelMvpPresenter<V : CancelMvpView> : MvpPresenter<V> {

    fun getCancelOptions(activity: Activity)

    fun cancelRide(activity: Activity, idRide: Int, selectedId: Int)
}
