/*
 * Shows the signed-in user's scheduled shared rides in a list loaded from the web service, and for
 * a chosen ride either opens the share screen or lists that ride's passengers in a dialog.
 * onCreate starts two asynchronous loads: the rides list, which builds the adapter, and a set of
 * field definitions kept in rideFields. clickButton later reads rideFields to decide which
 * properties of each passenger record go into the dialog. The instance is retained, so the adapter
 * and field list outlive a configuration change, and onCreateView reattaches them to the new view.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlin.reflect.KMutableProperty

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.GenericModel
import net.midemex.model.RideFieldsClassModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.UserService
import net.midemex.ui.shareRide.ShareRideActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareOthersScheduleFragment(
    private val firstActivity: Activity,
    private val dataManager: DataManager
) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    private val mActivity: Activity get() = activity ?: firstActivity

    /**
     * Created in onCreate, so loadRideFields must not run before onCreate.
     */
    private lateinit var userService: UserService

    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned only after a non-empty rides response; onCreateView tests isInitialized on it to
     * decide whether a list already exists to reattach.
     */
    lateinit var listAdapter: RidesListAdapter
    private lateinit var mView: View

    /**
     * Appended to by loadRideFields without clearing; with retention it is loaded once per
     * instance. If empty when clickButton runs, passengers appear in the dialog with names only.
     */
    var rideFields = arrayListOf<RideFieldsClassModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance means onCreate, and so the loading below, runs once rather than
        // on every rotation of the host.
        setRetainInstance(true)
        val configService = (mActivity.application as MvpApp).configService
        userService = UserService(dataManager, configService)

        // Sets the loading state on the UI thread, then starts both requests; their results come
        // back later through callbacks, not in this block.
        doAsync {
            uiThread {
                Utils.loading(mView)
            }
            getScheduledRides()
            loadRideFields()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes the list only when the share screen reports a scheduled result; any other
        // request or result code is ignored.
        if (requestCode == Constants.REQUEST_SCHEDULED_CODE && resultCode == Constants.RESULT_SCHEDULED_CODE) {
            getScheduledRides()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.activity_recycleview, container, false)
        recyclerView = mView.findViewById(R.id.list_recyclerview)
        // setPadding takes pixels, so this is 16 px on each side whatever the screen density.
        recyclerView.setPadding(16, 16, 16, 16)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            recyclerView.layoutManager = LinearLayoutManager(mActivity)
            recyclerView.adapter = listAdapter
            Utils.loaded(mView)
        }
        return mView
    }

    fun loadRideFields() {
        // Only a successful result adds items, each cast to RideFieldsClassModel; on failure
        // rideFields stays as it was.
        userService.listClassificatorRide {
            if (it.success) {
                for (item in it.dataList) {
                    rideFields.add(item as RideFieldsClassModel)
                }
            }
        }
    }

    /**
     * Sends the login identifiers and config codes, then either builds a new adapter from a
     * non-empty result or shows the no-data state for an empty list, a null body or a failed call.
     */
    fun getScheduledRides() {
        val configService = (mActivity.application as MvpApp).configService
        val dataLogin = dataManager.getDataLogin()

        val paramsPre = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil,
            "dsOpt" to "T"
        )

        val model = GenericModel()
        val req: RequestGenericEnvelope = model.listaCorridaAgendada(paramsPre)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(req)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                    Utils.noData(mView)
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    val data = response!!.body()
                    if (data != null) {
                        val returnModel = data.body.scheduledRidesResponse.scheduledRidesResult
                        if (returnModel.size != 0) {
                            // The three callbacks, in order: a no-op, the passenger details of
                            // clickButton and the share screen of clickAccept.
                            listAdapter = RidesListAdapter(returnModel, mActivity, RidesType.SHARE,
                                {  }, { ride ->
                                clickButton(ride)
                            }, { ride ->
                                clickAccept(ride)
                            })
                            // A reload replaces the whole adapter and layout manager rather than
                            // updating the old list.
                            recyclerView.layoutManager = LinearLayoutManager(mActivity)
                            recyclerView.adapter = listAdapter
                            Utils.loaded(mView)
                        } else {
                            Utils.noData(mView)
                        }
                    } else {
                        Utils.noData(mView)
                    }
                }
            })
    }

    /**
     * Passes the ride to ShareRideActivity as JSON under "ride"; the request code is the one
     * onActivityResult checks to trigger a reload.
     */
    fun clickAccept(ride: RidesModel) {
        val i = Intent(mActivity, ShareRideActivity::class.java)

        i.putExtra("ride", Gson().toJson(ride))

        mActivity.startActivityForResult(i, Constants.REQUEST_SCHEDULED_CODE)
    }

    fun clickButton(ride: RidesModel) {
        // The progress dialog is hidden in both callbacks, so it closes on success and on failure
        // alike.
        val dialogLoading = ProgressDialog.progressDialog(mActivity)
        dialogLoading.show()

        val dataLogin = dataManager.getDataLogin()

        // cdCorrida selects which ride's sub-scheduled entries come back.
        val params = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil,
            "cdCorrida" to ride.cdCorrida
        )

        val model = GenericModel()
        val req: RequestGenericEnvelope = model.listaCorridaSubAgendada(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(req)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    dialogLoading.hide()
                    Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                    Utils.noData(mView)
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    dialogLoading.hide()
                    val data = response!!.body()
                    if (data != null) {
                        val returnModel =
                            data.body.listSubScheduledResponse.listSubScheduledResult

                        // With an empty list no dialog opens; only the progress dialog is hidden.
                        if (returnModel.size > 0) {

                            // Logica do Dialog

                            val resultPassengers = arrayListOf<Map<String, Any>>()

                            // Each returned entry becomes one passenger map holding its requester
                            // name and a list of label/value pairs.
                            for (item in returnModel) {
                                val passengerData = arrayListOf<Map<String, Any>>()

                                val information = mapOf(
                                    "name" to item.dsNomeSolicitante
                                )

                                val passenger = mutableMapOf<String, Any>(
                                    "data" to passengerData
                                )

                                // Matching compares capitalized names: a field type "phone"
                                // becomes "Phone" and matches a property named phone or Phone on
                                // the item.
                                for (field in rideFields) {
                                    val fieldName = field.dsTipoCampo.capitalize()
                                    // A field with an empty type matches nothing and is skipped.
                                    if (fieldName != "") {
                                        // Looks up the model property matching the configured field type
                                        val itemClass = item::class
                                        val members = itemClass.members
                                        val member = members.firstOrNull {
                                            it.name.capitalize().equals(fieldName)
                                        }
                                        if (member != null) {
                                            // Only var properties are used; functions, read-only
                                            // properties and other members with a matching name
                                            // are passed over.
                                            if(member !is KMutableProperty<*> ){
                                                continue
                                            }
                                            // The label is lowercased here and then capitalized,
                                            // so a field named "PHONE NUMBER" shows as "Phone
                                            // number".
                                            val label = field.dsCampo.toLowerCase()
                                            // A matched property with no value is skipped
                                            // for the passenger.
                                            val value: Any = member.getter.call(item) ?: continue

                                            val dataExtra = mapOf("label" to label.capitalize(), "data" to value)
                                            // This is the same passengerData list placed in the
                                            // map, so add changes it in place and the put back
                                            // stores the same object.
                                            val tmp = passenger["data"] as ArrayList<Map<String, Any>>
                                            tmp.add(dataExtra)
                                            passenger["data"] = tmp
                                        }
                                    }
                                }
                                // The list in "data" keeps the order of rideFields, not the order
                                // of the item's properties.
                                resultPassengers.add(
                                    mapOf(
                                        "name" to information["name"]!!,
                                        "data" to passenger["data"]!!
                                    )
                                )
                            }

                            // Fim da Logica do Dialog

                            showPassengersDialog(resultPassengers)
                        }
                    }
                }
            })
    }

    /**
     * Builds one numbered block per passenger, e.g. two passengers, the first with one field, give
     * "1. A\n - Phone: 123\n2. B\n".
     */
    private fun showPassengersDialog(passengers: ArrayList<Map<String, Any>>){
        var content = ""
        var idx = 1
        for (item in passengers) {
            val name = item["name"]
            content += "$idx. $name\n"

            // A "data" value that is not a list gives null and adds no lines; any elements that
            // are not maps are dropped.
            val data = (item["data"] as? ArrayList<*>)?.filterIsInstance<Map<*, *>>()

            Log.d("TAG_PASS", "-${data}-")

            if(data != null){
                for (entry in data) {
                    val label = entry["label"]
                    val value = entry["data"]
                    content += " - $label: ${value}\n"
                }
            }

            idx++
        }

        // Shown on the host activity with an empty close callback, so dismissing it changes
        // nothing here.
        Utils.showBasicDialog(
            mActivity,
            mActivity.resources.getString(R.string.passengers),
            content
        ) { }
    }

    /**
     * Hands the ride id back to the caller as a string extra with the in-progress result code,
     * then closes the host activity.
     */
    fun closeRunning(msg: String, idRide: Int) {
        val data = Intent()
        data.putExtra("idRide", idRide.toString())
        mActivity.setResult(Constants.RESULT_IN_PROGRESS_CODE, data)
        mActivity.finish()
    }
}
