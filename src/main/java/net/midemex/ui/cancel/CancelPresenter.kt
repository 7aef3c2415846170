/*
 * Loads ride cancellation reasons from the web service into the cancel screen's list and sends the
 * cancel request for a chosen reason. getCancelOptions stores the activity and shows loading on
 * the UI thread. getOptions then enqueues a request whose response fills myList and the ListView
 * adapter. cancelRide later reads mActivity and myList, so it relies on getCancelOptions having
 * run and on its response having arrived. Both requests send the logged-in user's ids from
 * DataManager and the app's cdFilial and cdApp from MvpApp.
 */
package net.midemex.ui.cancel

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import net.midemex.MvpApp
import net.midemex.coometas.R
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.CancelOptionsModel
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CancelPresenter<V : CancelMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager),
        CancelMvpPresenter<V> {

    /**
     * Activity used for views, resources and results; replaced by the one passed to
     * getCancelOptions.
     */
    private var mActivity: Activity = CancelActivity()
    /**
     * Reasons in the order shown in the list, so a row position indexes this list.
     */
    private var myList: List<CancelOptionsModel> = arrayListOf()

    //Cancel options
    override fun getCancelOptions(activity: Activity) {
        mActivity = activity
        // doAsync runs the block on a background thread, and uiThread posts the loading indicator
        // to the main thread. getOptions only enqueues the call.
        doAsync {
            uiThread {
                Utils.loading(mActivity)
            }
            getOptions()
        }
    }

    private fun getOptions() {
        val configService = (mActivity.application as MvpApp).configService
        val dataLogin = dataManager.dataLogin
        val params: Map<String, Any> = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdPerfil" to dataLogin.perfil,
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp

        )

        val envelope = GenericModel().getTipoCorridaCancelamento(params)
        //Request
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
                .enqueue(object : Callback<GenericResponseEnvelope> {

                    // Retrofit calls back on the Android main thread, so the list view can be
                    // changed here. A null body counts as no data.
                    override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        val envelopeResult = response!!.body()
                        if (envelopeResult != null) {
                            myList = envelopeResult.body.cancelOptionsResponse.cancelOptionsResult
                            val stringList: MutableList<String> = arrayListOf()
                            // Labels are added in myList order, which keeps row positions aligned
                            // with reasons.
                            for (item in myList)
                                stringList.add(item.dsTipoCorridaCancelamento)

                            val listview = mActivity.findViewById<ListView>(R.id.list_view)
                            val arrayAdapter = ArrayAdapter(
                                    mActivity, android.R.layout.simple_list_item_1, stringList
                            )
                            listview.adapter = arrayAdapter
                            Utils.loaded(mActivity)
                        } else {
                            Utils.noData(mActivity)
                        }
                    }

                    // On network failure the trace and message are logged, then the no-data state
                    // is shown.
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                        Log.e("ERROR_CALL", t.message)
                        Utils.noData(mActivity)
                    }
                })
    }

    override fun cancelRide(activity: Activity, idRide: Int, selectedId: Int) {
        // Indexing needs a position inside myList; the activity passes only positions tapped in
        // the list built from it.
        val dialog = ProgressDialog.progressDialog(activity)
        val reason = myList[selectedId]
        dialog.show()

        val configService = (mActivity.application as MvpApp).configService
        val initAddressModel = (mActivity.application as MvpApp).initAddressModel
        val dataLogin = dataManager.dataLogin
        val txtMotive = activity.findViewById<EditText>(net.midemex.R.id.textMotive)

        // opt and cdTipoOrigem are fixed literals. The rest comes from the login data, the ride
        // id, the stored start location, the motive field and the chosen reason's code.
        val params: Map<String, Any> = mapOf(
                "opt" to "cancela",
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "dsUsuario" to dataLogin.email,
                "cdCorrida" to idRide,
                "cdTipoOrigem" to "6",
                "nrLatitude" to (initAddressModel.lat?.toDouble() ?: 0),
                "nrLongitude" to (initAddressModel.lng?.toDouble() ?: 0),
                "dsMotivo" to txtMotive.text,
                "cdTipoCorridaCancelamento" to reason.cdTipoCorridaCancelamento,
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp
        )

        val envelope = GenericModel().corridaTrocaStatus(params)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        val envelope = response!!.body()
                        // The progress dialog is hidden before the body is checked, so a null body
                        // just leaves the screen open.
                        dialog.hide()

                        if (envelope != null) {
                            val result = envelope.body.changeStatusResponse.changeStatusResult

                            // Status "0" shows the server's message and keeps the screen open; any
                            // other status counts as cancelled.
                            if (result.status == "0") {
                                Toast.makeText(activity, result.msg, Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(
                                        activity,
                                        mActivity.resources.getString(net.midemex.R.string.ride_canceled),
                                        Toast.LENGTH_SHORT)
                                        .show()
                                // Returns RESULT_CANCEL_CODE with updateMenu set to true to the
                                // screen that started this one.
                                val intent = Intent()
                                intent.putExtra("updateMenu", true)
                                mActivity.setResult(Constants.RESULT_CANCEL_CODE, intent)
                                mActivity.finish()
                            }
                        }
                    }

                    // On failure this only logs and hides the dialog, so the user stays on the
                    // screen and can try again.
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                        Log.e("ERROR_CALL", t.message)
                        dialog.hide()
                    }
                })
    }

    /**
     * Passes the ride's cdCorrida with an empty message to the attached view's closeRunning;
     * onAttach must have run first.
     */
    private fun clickRide(model: RidesModel) {
        mvpView!!.closeRunning("", model.cdCorrida)
    }
}
