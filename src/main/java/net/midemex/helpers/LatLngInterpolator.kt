package net.midemex.helpers

import com.google.android.gms.maps.model.LatLng
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Position between two points at a fraction of the way, for moving markers.
 */
interface LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /** Along the great circle (spherical linear interpolation). */
    class Spherical : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val fromLat = Math.toRadians(a.latitude)
            val fromLng = Math.toRadians(a.longitude)
            val toLat = Math.toRadians(b.latitude)
            val toLng = Math.toRadians(b.longitude)
            val cosFromLat = cos(fromLat)
            val cosToLat = cos(toLat)
            val angle = 2 * asin(sqrt(sin((fromLat - toLat) / 2).let { it * it } +
                    cosFromLat * cosToLat * sin((fromLng - toLng) / 2).let { it * it }))
            if (angle < 1E-6) return a
            val sinAngle = sin(angle)
            val wa = sin((1 - fraction) * angle) / sinAngle
            val wb = sin(fraction * angle) / sinAngle
            val x = wa * cosFromLat * cos(fromLng) + wb * cosToLat * cos(toLng)
            val y = wa * cosFromLat * sin(fromLng) + wb * cosToLat * sin(toLng)
            val z = wa * sin(fromLat) + wb * sin(toLat)
            return LatLng(Math.toDegrees(atan2(z, sqrt(x * x + y * y))), Math.toDegrees(atan2(y, x)))
        }
    }
}
