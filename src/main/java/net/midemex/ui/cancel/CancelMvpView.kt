/*
 * View callback that closes the cancel screen, returning the ride id.
 */
package net.midemex.ui.cancel

import net.midemex.ui.base.MvpView

interface CancelMvpView : MvpView {
    fun closeRunning(msg: String, idRide: Int)
}
