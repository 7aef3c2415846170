/*
 * Loads the signed-in user's saved ride favorites from a web service, shows them in a
 * RecyclerView, and handles taps to pick, edit or delete one. getFavorites stores the activity,
 * shows a loading state and enqueues a Retrofit request. The request's callback builds a
 * FavoritesListAdapter whose three listeners lead to clickCard, clickEdit and clickRemove. Picking
 * a card returns the address to the caller and finishes; remove asks for confirmation, sends a
 * delete request and reloads the list on success. Every method reads mActivity, so getFavorites
 * must run before anything else.
 */
package net.midemex.ui.favorites

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.adapter.FavoritesListAdapter
import net.midemex.coometas.R
import net.midemex.data.DataManager
import net.midemex.model.FavoritesModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.addFavoriteEdit.AddFavoriteActivity
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoritesPresenter<V : FavoritesMvpView>(dataManager: DataManager) :
    BasePresenter<V>(dataManager),
    FavoritesMvpPresenter<V> {
    /**
     * Assigned only when a non-empty result arrives, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listAdapter: FavoritesListAdapter
    /**
     * Replaced by the activity passed to getFavorites; every later dialog, view lookup, result and
     * toast goes through this reference.
     */
    private var mActivity: Activity = FavoritesActivity()

    override fun getFavorites(activity: Activity) {
        this.mActivity = activity
        // The loading state is posted to the main thread through uiThread, while requestFavorites
        // stays on the background thread and only enqueues the call.
        doAsync {
            uiThread {
                Utils.loading(this@FavoritesPresenter.mActivity)
            }
            requestFavorites()
        }
    }

    private fun requestFavorites() {
        val mvpApp = mActivity.application as MvpApp
        val dataLogin = mvpApp.dataManager.dataLogin
        // Remove sends the same identity fields plus the favorite id, so the two requests must
        // stay in step.
        val jsonMap: Map<String, Any> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6)

        val genericModel = GenericModel().listaCorridaFavorito(jsonMap)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(genericModel)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A failed request is logged and shows the no-data state.
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                Utils.noData(mActivity)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {
                // A missing body and an empty list both end in the no-data state. With three
                // favorites, the adapter gets three items and the loaded state is shown.
                if (response!!.body() != null) {
                    val result = response.body()!!.body.favoritesResponse.favoritesResult
                    if (result.size == 0) {
                        Utils.noData(mActivity)
                    } else {
                        val list = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)
                        // A new adapter is built on every load, including the reload after a
                        // delete, so the whole list is replaced rather than updated.
                        listAdapter = FavoritesListAdapter(
                            result,
                            mActivity,
                            onClickListener = { clickCard(it) },
                            onClickListenerEdit = { clickEdit(it) },
                            onClickListenerRemove = { clickRemove(it) }
                        )
                        list.layoutManager = LinearLayoutManager(mActivity)
                        list.adapter = listAdapter
                        Utils.loaded(mActivity)
                    }
                } else {
                    Utils.noData(mActivity)
                }
            }
        })
    }

    private fun clickCard(item: FavoritesModel) {
        // The positive button marks the favorite as the start address ("init") and the negative
        // button as the destination ("destiny"). The choice travels back as the "type" extra.
        Utils.showViewDialog(
            mActivity,
            mActivity.resources.getString(net.midemex.R.string.select_address_as),
            "",
            null,
            null,
            mActivity.resources.getString(net.midemex.R.string.initial_address),
            mActivity.resources.getString(net.midemex.R.string.destination_address),
            callbackPositive = { setAddress("init", item) },
            callbackNegative = { setAddress("destiny", item) }
        )
    }

    private fun setAddress(type: String, item: FavoritesModel) {
        // The street and number are joined only when the number is non-empty. For example, "Rua A"
        // and "120" give "Rua A, 120", while an empty number leaves "Rua A".
        var address = item.dsLogradouroOrigem
        if (item.dsNumeroOrigem != "") {
            address += ", ${item.dsNumeroOrigem}"
        }

        val intent = Intent()
        intent.putExtra("completeAddress", address)
        intent.putExtra("latitude", item.nrLatitudeOrigem.toDouble())
        intent.putExtra("longitude", item.nrLongitudeOrigem.toDouble())
        intent.putExtra("type", type)
        intent.putExtra("source", "F")
        // Hand the chosen favorite back to the calling screen
        mActivity.setResult(Constants.RESULT_ADDRESS_CODE, intent)
        // Finishing right after setResult is what hands the intent and RESULT_ADDRESS_CODE back to
        // the screen that opened this one.
        mActivity.finish()
    }

    private fun clickEdit(item: FavoritesModel) {
        var address = item.dsLogradouroOrigem
        if (item.dsNumeroOrigem != "") {
            address += ", ${item.dsNumeroOrigem}"
        }

        // The edit screen receives the raw place and number as well as the joined address.
        // Coordinates go under "lat"/"lng" here, not the "latitude"/"longitude" keys used by
        // setAddress.
        val intent = Intent(mActivity, AddFavoriteActivity::class.java).apply {
            putExtra("type", "edit")
            putExtra("id", "${item.cdPessoaCorridaFavorito}")
            putExtra("place", item.dsLogradouroOrigem)
            putExtra("number", item.dsNumeroOrigem)
            putExtra("completeAddress", address)
            putExtra("lat", item.nrLatitudeOrigem.toDouble())
            putExtra("lng", item.nrLongitudeOrigem.toDouble())
            putExtra("nickname", item.dsApelido)
        }

        // Nothing here reloads after editing; the result comes back to the activity's
        // onActivityResult.
        mActivity.startActivityForResult(intent, Constants.REQUEST_ADDRESS_CODE)
    }

    private fun clickRemove(item: FavoritesModel) {
        Utils.showConfirmDialog(
            mActivity,
            mActivity.resources.getString(net.midemex.R.string.delete_favorite),
            mActivity.resources.getString(net.midemex.R.string.delete_favorite_ask),
            callbackPositive = { remove(item) },
            callbackNegative = {}
        )
    }

    private fun remove(item: FavoritesModel) {
        val mvpApp = mActivity.application as MvpApp
        val dataLogin = mvpApp.dataManager.dataLogin
        val jsonMap: Map<String, Any> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdPessoaCorridaFavorito" to item.cdPessoaCorridaFavorito
        )

        val genericModel = GenericModel().delPessoaCorridaFavorito(jsonMap)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(genericModel)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A failed delete is only logged: no toast appears and the list stays as it was.
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {
                if (response!!.body() != null) {
                    val result = response.body()!!.body.delFavoriteResponse.delFavoriteResult
                    // A status of "0" counts as failure and shows the server's message; any other
                    // status counts as success. A null body shows nothing at all.
                    if (result.status == "0") {
                        Toast.makeText(mActivity, result.msg, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(mActivity, mActivity.resources.getString(net.midemex.R.string.delete_favorite_success), Toast.LENGTH_SHORT)
                            .show()
                        // Reloading goes through getFavorites again, so the loading state shows
                        // and a fresh adapter replaces the list without the deleted item.
                        getFavorites(mActivity)
                    }
                }
            }
        })
    }
}
