/*
 * View contract for closing the screen with a chosen ride.
 */
package net.midemex.ui.running

import net.midemex.ui.base.MvpView

interface RunningMvpView : MvpView {
    fun closeRunning(msg: String, idRide: Int)
}
