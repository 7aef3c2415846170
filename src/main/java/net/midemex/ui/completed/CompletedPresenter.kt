/*
 * Loads the logged-in user's completed rides from a web service and shows them in the activity's
 * list. getCompletedRides must run first: it stores the activity, resets paging, shows a loading
 * state and runs getRides on a background thread. getRides builds the request from login data, app
 * config, status and dates, and its Retrofit callback either fills the RecyclerView or shows the
 * no-data state. Tapping a row goes through clickRide.
 */
package net.midemex.ui.completed

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.coometas.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Response

class CompletedPresenter<V : CompletedMvpView> internal constructor(dataManager: DataManager) : BasePresenter<V>(dataManager), CompletedMvpPresenter<V> {
    /**
     * Assigned only when a non-empty list arrives; because it is lateinit, reading it earlier
     * throws.
     */
    lateinit var listAdapter: RidesListAdapter
    var mActivity: Activity = CompletedActivity()
    val TAG: String = "TAG_COMPLETED_PRESENTER"
    var status: String = ""
    var initialDate: String = Utils.getDates(0, "01/MM/yyyy")
    var finalDate: String = Utils.getDates(0, "dd/MM/yyyy")
    /**
     * Start index of the requested window; with 0, getRides asks for rows 0 to 10.
     */
    var initial: Int = 0

    override fun getCompletedRides(activity: Activity) {
        // Every call reloads from the first row.
        this.initial = 0
        this.mActivity = activity
        // Only the loading call is posted to the UI thread; getRides runs in the background and
        // just enqueues the request, so results arrive through the callback.
        doAsync {
            uiThread {
                Utils.loading(mActivity)
            }

            getRides()
        }

    }

    private fun getRides() {
        // Services come from the stored activity's application, so getCompletedRides must set
        // mActivity before this runs.
        var dataManager = (mActivity.application as MvpApp).dataManager
        var configService = (mActivity.application as MvpApp).configService

        var dataLogin = dataManager.getDataLogin()
        var params = mapOf<String, Any>(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdPerfil" to dataLogin.perfil,
                "cdTipoOrigem" to 6,
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp,
                "cdStatus" to status,
                "dsColOrder" to "",
                "nrColOrder" to "",
                "dtInicial" to initialDate,
                "dtFinal" to finalDate,
                "nrInicial" to initial,
                "nrFinal" to initial + 10)

        var envelope = GenericModel().listaCorridaConcluida(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : retrofit2.Callback<GenericResponseEnvelope> {
            // A failed request is logged and the no-data state is shown.
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e(TAG, t!!.stackTrace.contentDeepToString())
                Utils.noData(mActivity)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                var responseEnvelope = response!!.body()

                // A null body and an empty list both end in the no-data state.
                if (responseEnvelope != null) {
                    val completedList = responseEnvelope.body.completedResponse.completedResult

                    if (completedList.size != 0) {
                        var recyclerView = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)
                        // Only the first callback acts, forwarding a tapped ride to clickRide; the
                        // other two do nothing.
                        listAdapter = RidesListAdapter(completedList, mActivity, RidesType.COMPLETED, { ride -> clickRide(ride) }, {}, {})
                        recyclerView.layoutManager = LinearLayoutManager(mActivity)
                        recyclerView.adapter = listAdapter
                        Utils.loaded(mActivity)
                    } else {
                        Utils.noData(mActivity)
                        return
                    }

                } else {
                    Utils.noData(mActivity)
                    return
                }
            }

        })
    }

    internal fun clickRide(ride: RidesModel) {
        val intent = Intent(mActivity, RideDetailsActivity::class.java)
        // The ride is sent as a Gson JSON string, and the result returns to mActivity under
        // REQUEST_SCHEDULED_CODE.
        intent.putExtra("ride", Gson().toJson(ride))
        mActivity.startActivityForResult(intent, Constants.REQUEST_SCHEDULED_CODE)
    }

}
