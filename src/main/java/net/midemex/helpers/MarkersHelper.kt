package net.midemex.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import net.midemex.model.CarMarkerModel
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Moves, turns and fades the vehicle markers, and reads the vehicles' positions.
 */
class MarkersHelper {

    private val handler = Handler(Looper.getMainLooper())

    /** Slides the marker to the position over three seconds; isAnimating is set meanwhile. */
    fun animateMarkerToGB(model: CarMarkerModel, finalPosition: LatLng, interpolator: LatLngInterpolator) {
        val startPosition = model.marker.position
        val start = SystemClock.uptimeMillis()
        val easing = AccelerateDecelerateInterpolator()
        model.isAnimating = true
        handler.post(object : Runnable {
            override fun run() {
                val t = (SystemClock.uptimeMillis() - start) / DURATION
                val v = easing.getInterpolation(t.coerceAtMost(1f))
                model.marker.position = interpolator.interpolate(v, startPosition, finalPosition)
                if (t < 1) handler.postDelayed(this, 16) else model.isAnimating = false
            }
        })
    }

    /** Heading in degrees (0 north, clockwise) from one point to another. */
    fun bearingBetweenLocations(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val y = sin(dLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Turns the marker to the heading by the shorter way. */
    fun rotateMarker(marker: Marker, toRotation: Float) {
        val startRotation = marker.rotation
        val delta = ((toRotation - startRotation + 540) % 360) - 180
        val start = SystemClock.uptimeMillis()
        val linear = LinearInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val t = linear.getInterpolation(((SystemClock.uptimeMillis() - start) / ROTATION).coerceAtMost(1f))
                marker.rotation = (startRotation + t * delta + 360) % 360
                if (t < 1) handler.postDelayed(this, 16)
            }
        })
    }

    /** One blink: the marker fades out and back in over the duration, in milliseconds. */
    fun fadingMarker(marker: Marker, duration: Int) {
        marker.alpha = 0.3f
        handler.postDelayed({ marker.alpha = 1.0f }, duration.toLong())
    }

    /** Renders a view that is not on screen into a bitmap, for a marker icon. */
    fun createDrawableFromView(context: Context, view: View): Bitmap {
        val metrics = DisplayMetrics()
        metrics.setTo(context.resources.displayMetrics)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.measure(metrics.widthPixels, metrics.heightPixels)
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * The vehicles in ReqMotoPosicao's message: records split by '|', fields by ';', each
     * cf;cp;lat;lng (the lat and lng with a decimal point). Empty records are skipped.
     */
    fun slipPositions(message: String): List<List<String>> {
        return message.split("|").map { it.trim() }.filter { it.isNotEmpty() }
                .map { it.split(";") }.filter { it.size >= 4 }
    }

    companion object {
        private const val DURATION = 3000f
        private const val ROTATION = 500f
    }
}
