/*
 * Loads the logged-in user's in-progress rides from the web service and shows them in the
 * activity's RecyclerView. getRunningRides stores the activity, posts a loading state to the UI
 * thread and calls getRides from a background thread. getRides builds the request from login and
 * config data and enqueues it, and the Retrofit callback then shows either the list or a no-data
 * state. A tap on a ride goes through clickRide to the attached view's closeRunning, so onAttach
 * must run before any ride can be tapped.
 */
package net.midemex.ui.running

import android.app.Activity
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RunningPresenter<V : RunningMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), RunningMvpPresenter<V> {

    lateinit var listAdapter: RidesListAdapter
    /**
     * getRunningRides replaces this with the real activity, and getRides depends on that because
     * it reads the application from mActivity.
     */
    private var mActivity: Activity = RunningActivity()

    override fun getRunningRides(activity: Activity) {

        mActivity = activity
        doAsync {
            // Runs on the UI thread while getRides continues on the background thread; the enqueue
            // below returns at once.
            uiThread { Utils.loading(mActivity) }
            getRides()
        }

    }

    internal fun getRides(){

        val internalDataManager = (mActivity.application as MvpApp).dataManager
        val configService = (mActivity.application as MvpApp).configService

        val dataLogin = internalDataManager.dataLogin

        val body = mapOf<String, Any>(
                "cdPessoaUsuario"       to dataLogin.id,
                "cdPessoaCliente"       to dataLogin.pessoaCliente,
                "cdPessoaAutorizado"    to dataLogin.pessoaAutorizado,
                "cdTipoOrigem"          to 6,
                "cdFilial"              to configService.cdFilial,
                "cdApp"                 to configService.cdApp,
                "cdPerfil"              to dataLogin.perfil
        )

        val envelope = GenericModel().listaCorridaEmAndamento(body)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope>{

            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                Utils.noData(mActivity)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                response!!.body()?.let {

                    val data = it.body?.ridesResponse

                    // An empty list shows the no-data state and returns before any adapter is
                    // built.
                    if (data?.ridesResult!!.isEmpty() || data.ridesResult.size == 0){
                        Utils.noData(mActivity)
                        return
                    }

                    val rv = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)
                    // clickRide is passed as the first callback, and empty lambdas fill the other
                    // two.
                    listAdapter = RidesListAdapter(data.ridesResult, mActivity, RidesType.RUNNING, { ride -> clickRide(ride) }, { }, { })
                    rv.layoutManager = LinearLayoutManager(mActivity)
                    rv.adapter = listAdapter

                    Utils.loaded(mActivity)

                }?: run {
                    Utils.noData(mActivity)
                }

            }

        })

    }

    internal fun clickRide(ride: RidesModel){
        // Needs a view attached through onAttach, and the ride id is passed on as an Int.
        mvpView!!.closeRunning("", ride.cdCorrida )
    }
}
