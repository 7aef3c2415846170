/*
 * Polls the vehicle position for one ride and moves the driver's markers on the map. Each run
 * clears pending callbacks on presenter.handlerDriver, queues the request, and after a response
 * with a body posts the next getDriverPosition(idRide) 30000 ms later on that same handler. Only
 * the latest refresh stays queued. A failed call or a null body posts no refresh, so polling stops
 * until getDriverPosition is called again.
 */
package net.midemex.ui.main

import android.util.Log
import net.midemex.helpers.MapHelper
import net.midemex.model.CarMarkerModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * idRide is not sent in the request here; it is only passed back to getDriverPosition for the next
 * poll.
 */
internal class DriverPositionTask constructor(private val presenter: MainPresenter<*>,
                                              private val requestEnvelope: RequestGenericEnvelope,
                                              private val mapHelper: MapHelper,
                                              private val idRide: String) : Function1<AnkoAsyncContext<out MainPresenter<*>>, Unit> {
    override fun invoke(it: AnkoAsyncContext<out MainPresenter<*>>) {
        val call =
                RetrofitGenerator.getBaseInterfaceApi().requestWsTerminal(requestEnvelope)

        // Drop any pending position refresh before enqueuing the request
        presenter.handlerDriver.removeCallbacksAndMessages(null)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A failed call only logs; it neither reports an error to the view nor schedules
                // another poll.
                Log.e("GET_VEHICLE", t!!.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val body = response!!.body()

                if (body != null) {

                    val msg =
                            body.body.vehicleResponse.ReqMotoPosicaoResult.msg

                    val status =
                            body.body.vehicleResponse.ReqMotoPosicaoResult.status

                    // parseInt throws NumberFormatException if status is not integer text. This
                    // branch only sets noDriverPosition to true and never clears it.
                    if (Integer.parseInt(status) == 2) {
                        mapHelper.noDriverPosition = true
                    }

                    // If the message has anything and the ride is at step 3, move the driver markers
                    if (msg != "" && presenter.mActivity.currentStep == "3") {
                        // FOR the momentary vehicle
                        val slips = presenter.markersHelper.slipPositions(msg)

                        // slipPositions turns msg into a list of field lists. Per slip, index 0
                        // feeds cf, 1 feeds cp, 2 the latitude and 3 the longitude. A slip with
                        // fewer than four fields, or a non-numeric coordinate, throws.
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

                                // Only the four slip fields vary between markers; cs, fx, tv and
                                // statusType are the same for every slip.
                                val model = CarMarkerModel(attributes)

                                // icon_car!! throws if the activity's car icon has not been set
                                // yet.
                                presenter.moveMarker(
                                        mapHelper.mMap,
                                        model,
                                        presenter.mActivity.icon_car!!)
                            }
                        }
                    }

                    // The refresh is posted whatever the status or step. doAsync moves the next
                    // request off the handler's thread.
                    presenter.handlerDriver.postDelayed({
                        doAsync { presenter.getDriverPosition(idRide) }
                    }, 30000)

                } else {
                    // A null body reports an error to the view and schedules no further poll.
                    presenter.mvpView!!.errorResponse("Erro ao buscar táxis")
                }
            }
        })
    }
}
