/*
 * Handles the vehicle-position response for the map. When status is 2 and msg differs from the
 * R.string.date text, it splits msg into slips and moves one car marker per slip, using the given
 * bitmap. After any response with a body, it posts presenter.mvpView.getVehicle() 30000 ms later
 * on handlerVehicles, which keeps the polling going. A failed call or a null body ends the
 * polling.
 */
package net.midemex.ui.main

import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.maps.GoogleMap
import net.midemex.R
import net.midemex.model.CarMarkerModel
import net.midemex.response.generic.GenericResponseEnvelope
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class VehiclesCallback constructor(private val presenter: MainPresenter<*>,
                                            private val gMaps: GoogleMap,
                                            private val carMarker: Bitmap) : Callback<GenericResponseEnvelope> {
    /**
     * Logging is the only action on failure; no next poll is posted.
     */
    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
        Log.e("GET_VEHICLE", t!!.message.toString())
    }

    override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
        val body = response!!.body()

        if (body != null) {
            val msg =
                    body.body.vehicleResponse.ReqMotoPosicaoResult.msg

            val status =
                    body.body.vehicleResponse.ReqMotoPosicaoResult.status

            // Draw the markers when the status is 2 and the message differs from the date string
            val date =
                    presenter.mActivity.resources.getString(R.string.date)

            // parseInt throws on non-integer status text. If the status is not 2, the markers are
            // left as they are but polling continues.
            if (Integer.parseInt(status) == 2 && msg != date) {
                // FOR the momentary vehicle
                val slips = presenter.markersHelper.slipPositions(msg)

                if (slips.isNotEmpty()) {
                    for (slip in slips) {
                        // Set all the attributes needed to the marker
                        val attributes = mapOf(
                                "lat" to slip[2].toDouble(),
                                "lng" to slip[3].toDouble(),
                                "cp" to slip[1],
                                "cf" to slip[0],
                                "cs" to 0,
                                "fx" to "1",
                                "tv" to "1",
                                "statusType" to "")

                        val model = CarMarkerModel(attributes)

                        // gMaps and carMarker are fixed at construction, so every poll draws on
                        // the same map with the same icon.
                        presenter.moveMarker(gMaps, model, carMarker)
                    }
                }

            }

            presenter.handlerVehicles.postDelayed({
                // getVehicle is expected to queue a fresh request with a new callback, which then
                // posts the next delayed poll itself.
                doAsync { presenter.mvpView!!.getVehicle() }
            }, 30000)

        } else {
            presenter.mvpView!!.errorResponse("Erro ao buscar táxis")
        }
    }
}
