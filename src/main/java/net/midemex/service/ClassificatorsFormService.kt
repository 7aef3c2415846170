/*
 * Loads a ride's form fields from GetDetCorridaAutorizacao and keeps them, along with one list of
 * fields per page that callers fill in. getForms sends the logged-in user's codes and the ride id.
 * It replaces formAut only when the answer holds a result, and it reports success or the error
 * text through the callback. The page lists in arrayFormAut are built by callers, and
 * setArrayFormFieldValue writes into them by page and position.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The classificator form of a ride: the fields that GetDetCorridaAutorizacao gives, and one filled
 * copy of them for each form page.
 */
class ClassificatorsFormService(private val dataManager: DataManager, private val idRide: String) {

    private var formAut = ArrayList<FormAuthorization>()

    var arrayFormAut = ArrayList<ArrayList<FormAuthorization>>()

    /**
     * Returns the held list itself, so after a later successful getForms, earlier callers still
     * hold the old list.
     */
    fun getFormAut(): ArrayList<FormAuthorization> = formAut

    /**
     * Throws IndexOutOfBoundsException unless arrayFormAut already has that page and the page has
     * that index.
     */
    fun setArrayFormFieldValue(page: Int, index: Int, value: String) {
        arrayFormAut[page][index].dsPessoaCampoLista = value
    }

    fun getForms(activity: Activity, callback: (ReturnModel) -> Unit) {
        val dataLogin = dataManager.dataLogin
        val request = GenericModel().getDetCorridaAutorizacao(mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdCorrida" to idRide
        ))
        // The text is read before the call, so the callbacks need nothing further from the
        // activity.
        val error = activity.resources.getString(R.string.error_updating_data)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(request).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("getForms", t?.message ?: "")
                callback(ReturnModel(false, error))
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val result = response?.body()?.body?.getFormAutorizationsResponse?.getFormAutorizationsResult
                if (result != null) {
                    formAut = result
                    callback(ReturnModel(true, ""))
                } else {
                    callback(ReturnModel(false, error))
                }
            }
        })
    }
}
