/*
 * Fetches the user's scheduled rides and opens a ride's details when one is tapped.
 * getScheduledRides stores the activity in mActivity, which getRides, RidesCallback and clickRide
 * all read, so it has to run first. It shows the loading state on the UI thread, then builds the
 * request from stored login and config data off the main thread. The call is enqueued and its
 * outcome goes to RidesCallback.
 */
package net.midemex.ui.scheduled

import android.app.Activity
import android.content.Intent
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.adapter.RidesListAdapter
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ScheduledPresenter<V : ScheduledMvpView>(dataManager: DataManager) :
    BasePresenter<V>(dataManager), ScheduledMvpPresenter<V> {

    /**
     * A freshly built ScheduledActivity is only a placeholder until getScheduledRides replaces it;
     * application lookups and intents need the real one.
     */
    internal var mActivity: Activity = ScheduledActivity()
    /**
     * Assigned only by RidesCallback after a non-empty result; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listAdapter: RidesListAdapter

    override fun getScheduledRides(activity: Activity) {
        this.mActivity = activity
        doAsync {
            uiThread {
                // The loading call is posted to the main thread, and getRides continues without
                // waiting for it.
                Utils.loading(mActivity)
            }
            getRides()
        }
    }

    private fun getRides() {
        // Both casts assume the activity's application is an MvpApp.
        val dataManager = (mActivity.application as MvpApp).dataManager
        val configService = (mActivity.application as MvpApp).configService
        val dataLogin = dataManager.getDataLogin()
        // Origin type and branch are fixed values for this request
        val args = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil
        )
        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().listaCorridaAgendada(args)).enqueue(
            RidesCallback(this)
        )
    }

    internal fun clickRide(ride: RidesModel) {
        val intent = Intent(mActivity, RideDetailsActivity::class.java)
        // The ride travels as JSON text under the "ride" extra.
        intent.putExtra("ride", Gson().toJson(ride))
        // The result comes back to the activity's onActivityResult tagged with
        // Constants.REQUEST_SCHEDULED_CODE.
        mActivity.startActivityForResult(intent, Constants.REQUEST_SCHEDULED_CODE)
    }
}
