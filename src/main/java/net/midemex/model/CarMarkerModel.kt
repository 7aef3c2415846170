package net.midemex.model

import android.os.Handler
import com.google.android.gms.maps.model.Marker
import java.util.Date

/**
 * A vehicle on the map, built from a position message. Values arrive as Int, Double or String,
 * so they are read through their text.
 */
class CarMarkerModel(data: Map<String, Any?>) {
    var cp: String = data["cp"]?.toString() ?: ""
    var cs: String = data["cs"]?.toString() ?: ""
    var tv: String = data["tv"]?.toString() ?: ""
    var statusType: String = data["statusType"]?.toString() ?: ""
    var lat: Double? = data["lat"]?.toString()?.toDoubleOrNull()
    var lng: Double? = data["lng"]?.toString()?.toDoubleOrNull()
    /** The driver (cp) identifies the vehicle across updates. */
    var id: String = cp
    lateinit var marker: Marker
    var time: Date = Date()
    var blinkInterval: Handler? = null
    var isAnimating: Boolean = false
}
