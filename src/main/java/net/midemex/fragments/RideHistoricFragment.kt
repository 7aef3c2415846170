/*
 * Loads the activity history of one ride from the web service and lists it in a RecyclerView.
 * onCreate shows the loading state on the UI thread, then starts getRideHistoric from a background
 * block. The Retrofit callback then either fills the list and marks it loaded or shows the no-data
 * state. The adapter is kept in listAdapter, and since the fragment is retained, onCreateView puts
 * that same adapter on each newly inflated view. Both steps reach the screen through the activity
 * getter, which uses the host activity when attached and the constructor one otherwise.
 */
package net.midemex.fragments

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.HistoricListAdapter
import net.midemex.model.GenericModel
import net.midemex.model.HistoricModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RideHistoricFragment(private val ride: RidesModel, private val firstActivity: Activity) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity

    lateinit var listAdapter: HistoricListAdapter

    companion object {
        fun newInstance(ride: RidesModel, activity: Activity) = RideHistoricFragment(ride, activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        doAsync {
            uiThread {
                Utils.loading(activity)
            }
            getRideHistoric()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_recycleview, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_recyclerview)
        // These padding values are raw pixels, not dp.
        recyclerView.setPadding(28, 28, 28, 28)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.adapter = listAdapter
            Utils.loaded(activity)
        }
        return view
    }

    internal fun getRideHistoric() {
        val dataManager = (activity.application as MvpApp).dataManager
        val configService = (activity.application as MvpApp).configService
        val user = dataManager.dataLogin
        // A missing link_perfil setting falls back to a fixed default address.
        var link = configService.getConfigWithName("link_perfil")
        if(link == null) link = "https://portal.ridesvc.example"
        var dt: MutableMap<String, Any> = mutableMapOf(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user!!.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdCorrida" to ride.cdCorrida,
            "cdFilial" to configService.cdFilial,
            "dsDNS" to link.replace("http://","").replace("https://","")
        )
        // A null ride status is sent as an empty string, because the map holds only non-null
        // values.
        dt["stSituacao"] = ride.stSituacao ?: ""
        val model = GenericModel().listaCorridaAtividade(dt)
        // enqueue runs the call asynchronously, and on Android Retrofit delivers the callback on
        // the main thread, so views can be touched inside it.
        val webservice = RetrofitGenerator.getBaseInterfaceApi().requestWS(model)
        webservice.enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR", t!!.stackTrace.contentDeepToString())
                Utils.noData(activity)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {
                val responseResult: GenericResponseEnvelope? = response!!.body()
                // A null body and an empty list both end in the no-data state; only a non-empty
                // list replaces the loading view.
                if(responseResult != null) {
                    val lista: ArrayList<HistoricModel> = responseResult.body.rideActivityResponse!!.rideActivityResult!!
                    if (!lista.isEmpty()) {
                        // The list view is looked up in the activity's view hierarchy rather than
                        // in this fragment's own view.
                        val recyclerView = activity.findViewById<RecyclerView>(net.midemex.coometas.R.id.list_recyclerview)
                        // Keeping the adapter in the field lets onCreateView restore this list
                        // after a configuration change without a new request.
                        listAdapter = HistoricListAdapter(lista)
                        recyclerView.layoutManager = LinearLayoutManager(activity)
                        recyclerView.adapter = listAdapter
                        Utils.loaded(activity)
                    } else {
                        Utils.noData(activity)
                    }
                } else{
                    Utils.noData(activity)
                }
            }
        })
    }
}
