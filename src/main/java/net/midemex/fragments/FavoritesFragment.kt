/*
 * Loads the user's favorite rides from a web service, turns each one into an AddressModel tagged
 * FAVORITE, and lists them in a RecyclerView. Tapping an entry returns its address and coordinates
 * to the hosting activity as a result and then closes that activity. onCreate starts the load
 * once. getFavorites builds the request from the login data, and its Retrofit callback fills
 * myList, creates listAdapter and switches the view between its loading, loaded and no-data states
 * through Utils. Because the instance is retained, myList and listAdapter survive configuration
 * changes. Only the view is recreated.
 */
package net.midemex.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Constants
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * selectedAddress is read only in clickAddress, which uses its type for the result.
 */
class FavoritesFragment(private val selectedAddress: AddressModel?) : Fragment() {

    private lateinit var mView: View

    /**
     * The adapter is built over this list, so an adapter position is also an index here.
     */
    private val myList = mutableListOf<AddressModel>()

    /**
     * This is assigned only after a response with at least one favorite, which is why onCreateView
     * checks isInitialized before using it.
     */
    lateinit var listAdapter: ListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a retained instance, onCreate is not called again on recreation, so the request is
        // sent once per fragment.
        retainInstance = true

        doAsync {
            uiThread { Utils.loading(mView) }
            getFavorites()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).run { layoutManager = LinearLayoutManager(activity); adapter = listAdapter }
            Utils.loaded(mView)
        }

        return mView
    }

    private fun getFavorites() {
        // This needs the fragment to be attached, because activity!! throws otherwise. The three
        // person ids come from the stored login.
        val dataLogin = (activity!!.application as MvpApp).dataManager.dataLogin

        val map: Map<String, Any> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6
        )

        val envelope = GenericModel().listaCorridaFavorito(map)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(
                    call: Call<GenericResponseEnvelope>?,
                    t: Throwable?
                ) {
                    // A network failure logs the stack trace and leaves the view showing the
                    // no-data state.
                    Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())

                    Utils.noData(mView)
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    // A missing body, as with an unsuccessful HTTP status, also ends in the
                    // no-data state.
                    if (response!!.body() != null) {
                        val favoriteList =
                            response.body()!!.body.favoritesResponse.favoritesResult

                        // An empty result returns before listAdapter is created, so it stays
                        // uninitialized.
                        if (favoriteList.size == 0) {
                            Utils.noData(mView)
                            return
                        }

                        for (favorite in favoriteList) {
                            // The number is appended only when present, so street "Rua A" with
                            // number "100" gives "Rua A, 100", and a null or empty number leaves
                            // just "Rua A".
                            var address = favorite.dsLogradouroOrigem
                            if (!favorite.dsNumeroOrigem.isNullOrEmpty()) address += ", ${favorite.dsNumeroOrigem}"

                            val addressModel = AddressModel("")
                            addressModel.place = favorite.dsApelido
                            addressModel.completeAddress = address
                            addressModel.lat = favorite.nrLatitudeOrigem.toDouble()
                            addressModel.lng = favorite.nrLongitudeOrigem.toDouble()
                            addressModel.addressType = AddressType.FAVORITE

                            myList.add(addressModel)
                        }

                        // The click handler ignores the item argument and resolves the entry by
                        // its position in myList.
                        listAdapter = ListAdapter(myList) { _, position ->
                            clickAddress(position)
                        }

                        // If the inflated layout has no list view, the adapter is kept only for a
                        // later onCreateView.
                        if (mView.findViewById<RecyclerView>(R.id.list_near) != null) {
                            with(mView.findViewById<RecyclerView>(R.id.list_near)) {
                                layoutManager = LinearLayoutManager(activity)
                                adapter = listAdapter

                                addItemDecoration(
                                    DividerItemDecoration(
                                        context,
                                        DividerItemDecoration.VERTICAL
                                    )
                                )
                            }
                        }

                        Utils.loaded(mView)
                    } else {
                        Utils.noData(mView)
                    }
                }
            })
    }

    companion object {
        fun newInstance(selectedAddress: AddressModel?) =
            FavoritesFragment(selectedAddress)
    }

    /**
     * Sends the chosen address back with result code 5 and closes the activity, with the selected
     * address's type when there is one.
     */
    private fun clickAddress(position: Int) {
        val myAddress = myList[position]

        val intent = Intent()
        intent.putExtra("completeAddress", myAddress.completeAddress)
        intent.putExtra("latitude", myAddress.lat)
        intent.putExtra("longitude", myAddress.lng)
        // When no address was passed in, the "type" extra is null.
        intent.putExtra("type", selectedAddress?.type)
        intent.putExtra("source", "F")
        // The result is set before finish so that it is delivered to the calling activity.
        activity!!.setResult(Constants.RESULT_ADDRESS_CODE, intent)
        activity!!.finish()
    }
}
