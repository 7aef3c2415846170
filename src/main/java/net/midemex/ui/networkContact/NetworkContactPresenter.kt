/*
 * Loads one record and renders it into the given activity. On an anko doAsync background thread it
 * builds a request map from the logged-in user's data, the app config and the given cdPessoa. It
 * wraps the map through GenericModel.getDetEmpresaTaxi and enqueues the result through Retrofit.
 * The callback fills TextViews and wires email and website click handlers. Failures are only
 * logged, and nothing is returned, so the activity's views are the sole output.
 */
package net.midemex.ui.networkContact

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.TextView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.network.RetrofitGenerator
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NetworkContactPresenter<V: NetworkContactMvpView> :BasePresenter<V>, NetworkContactMvpPresenter<V> {

    constructor(dataManager: DataManager) : super(dataManager)

    override fun getNetworkInfo(cdPessoa :Int, activity: Activity) {
        doAsync {

            // Services come from the activity's application, not from the DataManager passed to
            // the constructor.
            var mDataManager = (activity.application as MvpApp).getDataManager()
            var configService: ConfigService = (activity.application as MvpApp).configService

            var dataLogin = mDataManager.dataLogin
            // cdTipoOrigem is fixed at 6, and the caller's cdPessoa goes in as cdPessoaFilial.
            var mapReq = mapOf(
                    "cdPessoaUsuario" to dataLogin.id,
                    "cdPessoaCliente" to dataLogin.pessoaCliente,
                    "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                    "cdTipoOrigem" to 6,
                    "cdFilial" to configService.cdFilial,
                    "cdApp" to configService.cdApp,
                    "cdPessoaFilial" to cdPessoa
            )
            val envelope = GenericModel().getDetEmpresaTaxi(mapReq)

            // enqueue returns at once and the doAsync block ends. On Android, Retrofit runs these
            // callbacks on the main thread, which is what lets onResponse touch views.
            RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("ERROR", (t!!.stackTrace.contentDeepToString()))
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                    val mensagem = response!!.body()
                    // body() is null for a non-successful HTTP status, and in that case no view
                    // changes.
                    if (mensagem != null) {


                        var details = mensagem.body.listRCDetailsResponse.listRCDetailsResult

                        activity.findViewById<TextView>(R.id.textName).text = details.dsNomeFantasia
                        activity.findViewById<TextView>(R.id.textAddress).text = details.dsEndereco
                        activity.findViewById<TextView>(R.id.textCidade).text = "${details.dsCidade}, ${details.nrCep}"
                        // The phone line is written only when dsTel1 is present, prefixed with the
                        // R.string.phone label. Otherwise the view keeps its previous text.
                        if(details.dsTel1!= null) {
                            activity.findViewById<TextView>(R.id.textPhone).text = "${activity.resources.getString(R.string.phone)}: ${details.dsTel1}"
                        }
                        activity.findViewById<TextView>(R.id.textEmail).text = details.dsEmail
                        activity.findViewById<TextView>(R.id.textWeb).text = details.dsSite
                        // Each listener captures this response's details, so a click uses the
                        // values currently shown.
                        activity.findViewById<TextView>(R.id.textEmail).setOnClickListener{
                            val emailIntent = Intent(Intent.ACTION_SEND)
                            emailIntent.type = "text/html"
                            // EXTRA_EMAIL expects an array of addresses
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(details.dsEmail))
                            activity.startActivity(Intent.createChooser(emailIntent, "Send Email"))
                        }

                        activity.findViewById<TextView>(R.id.textWeb).setOnClickListener {
                            // ACTION_VIEW on the parsed dsSite hands the address to whichever app
                            // handles that URI, typically a browser.
                            var intent = Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(details.dsSite));
                            activity.startActivity(intent);
                        }
                    }
                }
            })
        }

    }
}
