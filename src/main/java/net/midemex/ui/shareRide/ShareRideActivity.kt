/*
 * Lets the user join a shared ride. The ride arrives as JSON in the intent, and its schedule and
 * addresses fill the form next to the logged-in user's name and phone. Once the name and phone
 * pass validation, ClassificatorsActivity opens for a result, and only a matching result leads to
 * setClassificators. That method merges the collected authorization forms into the request and
 * sends the registration. On success the screen returns RESULT_SCHEDULED_CODE with an updateMenu
 * flag and closes; status "0" shows the server's message and keeps the screen open.
 */
package net.midemex.ui.shareRide

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_share_ride.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.SolicitationService
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.util.Constants
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareRideActivity : AppCompatActivity() {

    private lateinit var dataManager: DataManager
    private lateinit var solicitationService: SolicitationService
    /**
     * Set in onCreate from the "ride" extra; setClassificators later reads its cdCorrida.
     */
    private lateinit var ride: RidesModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_ride)

        dataManager = (application as MvpApp).dataManager
        solicitationService = (application as MvpApp).solicitationService

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val rideExtra = intent.getStringExtra("ride")
        // The extra must hold a RidesModel as JSON, decoded with Gson.
        ride = Gson().fromJson(rideExtra, RidesModel::class.java)

        val dataLogin = dataManager.getDataLogin()
        form_name.setText(dataLogin.nome)
        form_cellphone.setText(dataLogin.celular)
        form_scheduled.setText(ride.dtCorrida)
        form_init.setText(ride.dsLogradouroOrigem)
        form_destiny.setText(ride.dsLogradouroDestino)

        btnDefine.setOnClickListener { checkFields() }
    }

    /**
     * Only the first empty field gets an error: an empty name returns before the phone is checked,
     * so a form with both empty flags just the name.
     */
    private fun checkFields() {
        if (form_name.text.toString().isEmpty()) {
            form_name.error = getString(R.string.field_required)
            return
        } else {
            if (form_cellphone.text.toString().isEmpty()) {
                form_cellphone.error = getString(R.string.field_required)
            } else {
                follow()
            }
        }
    }

    private fun follow() {
        val intent = Intent(this, ClassificatorsActivity::class.java)
        intent.putExtra("canAdd", false)
        // The answer arrives in onActivityResult, which is the only caller of setClassificators.
        startActivityForResult(intent, Constants.REQUEST_CLASSIFICATORS_CODE)
    }

    fun setClassificators() {
        val dialog = ProgressDialog.progressDialog(this)
        dialog.show()

        val dataLogin = dataManager.getDataLogin()
        // The name and phone are read from the form at send time, not from the login data shown in
        // onCreate.
        val params = hashMapOf<String, Any?>(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "dsUsuario" to dataLogin.email,
            "cdCorrida" to ride.cdCorrida,
            "nrTelefone" to form_cellphone.text.toString(),
            "dsNomePassageiro" to form_name.text.toString(),
            "dsNomeSolicitante" to ""
        )

        val classificatorsFormService = (application as MvpApp).classificatorsFormService
        solicitationService.setAutorizations(classificatorsFormService.arrayFormAut)
        // Entries are copied form by form, overwriting keys already present, so a later form wins
        // over an earlier one and a form key equal to a base key such as cdCorrida replaces it.
        if (solicitationService.arrayFormAut.size > 0) {
            for (form in solicitationService.arrayFormAut) {
                for ((key, value) in form) {
                    params[key] = value
                }
            }
        }

        val model = GenericModel().registraAgendaCaronaCorrida(params)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(model)
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message)
                // A failed call only logs and hides the dialog; the screen stays open for another
                // attempt.
                dialog.hide()
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                // Retrofit gives a null body for unsuccessful HTTP responses, and then nothing but
                // hiding the dialog happens.
                val body = response!!.body()

                dialog.hide()

                body?.let {
                    val respReserv = it.body.registerSharedScheduleResponse.registerSharedScheduleResult

                    // Only "0" counts as a rejection; any other status is treated as success.
                    if (respReserv.status == "0") {
                        Toast.makeText(this@ShareRideActivity, respReserv.msg, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@ShareRideActivity, resources.getString(R.string.successful_scheduling), Toast.LENGTH_SHORT).show()
                        val intent = Intent()
                        intent.putExtra("updateMenu", true)
                        // ShareScheduleActivity reloads its pages when it receives this result
                        // code.
                        setResult(Constants.RESULT_SCHEDULED_CODE,intent)

                        finish()
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must match, so a cancelled or other result from the classificator screen
        // sends nothing.
        if (requestCode == Constants.REQUEST_CLASSIFICATORS_CODE && resultCode == Constants.RESULT_CLASSIFICATORS_CODE) {
            setClassificators()
        }
    }
}
