/*
 * Makes a car marker blink by flipping its visibility on each run and posting itself again 300 ms
 * later, repeating until removed from the handler.
 */
package net.midemex.ui.main

import android.os.Handler
import net.midemex.model.CarMarkerModel

class MoveMarkerRunnable internal constructor(private val carMarker: CarMarkerModel, private val updateHandler: Handler) : Runnable {

    override fun run() {
        carMarker.marker.isVisible = !carMarker.marker.isVisible

        updateHandler.postDelayed(this, 300)
    }



}
