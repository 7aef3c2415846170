/*
 * Shows the user's scheduled rides in a list loaded from a web service, and keeps that list across
 * configuration changes by retaining the fragment instance. onCreate starts the request. Its
 * callback either builds a RidesListAdapter and attaches it to the RecyclerView or shows the
 * no-data state. onCreateView reattaches an adapter that is already loaded to the fresh view.
 * Tapping a ride opens RideDetailsActivity through the host activity. When onActivityResult
 * receives RESULT_SCHEDULED_CODE, the list is requested again.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * firstActivity stands in for the host until the fragment is attached; dataManager supplies the
 * login data sent with every request.
 */
class ShareScheduleFragment(private val firstActivity: Activity, private val dataManager: DataManager) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    private val mActivity: Activity get() = activity ?: firstActivity


    /**
     * Assigned in onCreateView; the loading, loaded and no-data states are all set on whichever
     * view it holds when they run.
     */
    private lateinit var mView: View
    /**
     * Assigned only after a non-empty response, so its isInitialized check in onCreateView tells
     * whether a list has loaded.
     */
    lateinit var listAdapter: RidesListAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the instance is retained, onCreate and its request are not repeated on rotation;
        // only onCreateView runs again.
        retainInstance = true
        // The loading state is posted to the UI thread, while the request is enqueued from the
        // background thread and answers through the callback below.
        doAsync {
            uiThread {
                Utils.loading(mView)
            }
            getScheduledRides()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView =
            inflater.inflate(R.layout.activity_recycleview, container, false)
        recyclerView = mView.findViewById(net.midemex.coometas.R.id.list_recyclerview)
        // setPadding takes pixels, not dp.
        recyclerView.setPadding(16, 16, 16, 16)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(mActivity)
            recyclerView.adapter = listAdapter
            Utils.loaded(mView)
        }
        return mView

    }

    //api

    private fun getScheduledRides() {

        // configService provides the branch and app codes; the user, client, authorized person and
        // profile identifiers come from the stored login.
        val service = (mActivity.application as MvpApp).configService
        val dataLogin = dataManager.getDataLogin()

        val body = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdFilial" to service.cdFilial,
            "cdApp" to service.cdApp,
            "cdPerfil" to dataLogin.perfil,
            "dsOpt" to "S"
        )

        // listaCorridaAgendada wraps the map into the envelope that requestWS posts.
        val envelope = GenericModel().listaCorridaAgendada(body)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope>{
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    // A failed call only logs the stack and shows the no-data state; nothing
                    // retries.
                    Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                    Utils.noData(mView)
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {

                    // A null body, for example on an unsuccessful HTTP status, falls through to
                    // the no-data state.
                    val responseBody = response!!.body()
                    if (responseBody != null){

                        val scheduled = responseBody.body.scheduledRidesResponse.scheduledRidesResult

                        // Returning here leaves listAdapter as it was, so a reload that comes back
                        // empty does not replace an adapter from an earlier load.
                        if(scheduled.size == 0 ) {
                            Utils.noData(mView)
                            return
                        }

                        // Only the click callback acts; the other two handlers are empty.
                        listAdapter = RidesListAdapter(scheduled, mActivity,
                            RidesType.SCHEDULED, {ride -> clickRide(ride)},
                            {},
                            {})
                        // Both the layout manager and the adapter are set again on each load, so a
                        // reload swaps in the new list.
                        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(mActivity)
                        recyclerView.adapter = listAdapter
                        Utils.loaded(mView)
                    }else Utils.noData(mView)
                }

            })

    }






    //Methods
    private fun clickRide(ride: RidesModel){
        val rideIntent = Intent(mActivity, RideDetailsActivity::class.java)
        // The ride is sent as JSON under the "ride" key for the details screen to read.
        rideIntent.putExtra("ride", Gson().toJson(ride))
        // request code 14: ride details
        mActivity.startActivityForResult(rideIntent, Constants.REQUEST_SCHEDULED_CODE)
    }

    /**
     * Sets the host's result with the ride id as a string, then finishes the host so its caller
     * receives that result.
     */
    fun closeRunning(msg: String, idRide: Int){


        val resultIntent = Intent()
        resultIntent.putExtra("idRide", idRide.toString())
        // result code 13: ride is running
        mActivity.setResult(Constants.RESULT_IN_PROGRESS_CODE, resultIntent)
        mActivity.finish()

    }



    //call back from rideDetails
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TAG_SCHEDULE" , "shareFrag onActivityResult $resultCode")
        // Any other result code is only logged.
        if(resultCode == Constants.RESULT_SCHEDULED_CODE){
            getScheduledRides()
        }
    }



}
