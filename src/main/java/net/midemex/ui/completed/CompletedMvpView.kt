/*
 * View contract the completed rides presenter uses to close with a ride.
 */
package net.midemex.ui.completed

import net.midemex.ui.base.MvpView

interface CompletedMvpView : MvpView {
    fun closeRunning(msg: String, idRide: Int)
}
