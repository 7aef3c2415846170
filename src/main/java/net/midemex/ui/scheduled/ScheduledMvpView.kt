/*
 * View callback that receives a message and a ride id and closes the screen.
 */
package net.midemex.ui.scheduled

import net.midemex.ui.base.MvpView

interface ScheduledMvpView : MvpView {
    fun closeRunning(msg: String, idRide: Int)
}
