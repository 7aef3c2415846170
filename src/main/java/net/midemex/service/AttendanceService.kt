/*
 * Keeps the state of a service request while it is being assembled: the chosen category, payment,
 * preferences and scheduling. It also fetches preferences, payment methods and an estimated rate
 * from a web service. Each fetch builds an option map from DataManager's login data and
 * ConfigService's ids, wraps it with GenericModel, sends it asynchronously through Retrofit's
 * enqueue, and reports back only through the callback as a ReturnModel. Both preference and
 * payment queries send cdCategorySelected, so the category should be chosen before they run.
 * Preferences are cached after the first successful fetch, and reset() leaves that cache in place.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date

import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.MapHelper
import net.midemex.model.Category
import net.midemex.model.GenericModel
import net.midemex.model.PaymentMethod
import net.midemex.model.PreferenceModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceService(
        private val dataManager: DataManager,
        private val configService: ConfigService
) {
    var hasCategories = false
    /**
     * This is set true only by a successful preference fetch. While it is true, getPreferences
     * answers from listPreferences without a network call, whatever category is now selected.
     */
    var loadedPreferences = false
    /**
     * When this is true, getEstimatedRate sends scheduledDate instead of the current time. reset()
     * clears it only when called with resetSchedule = true.
     */
    var isSchedule = false
    var isEstimatedValue = false

    var categorySelected: Category? = null
    var selectedPayment: PaymentMethod? = null
    var scheduledDate = Date()

    var estimatedValue = ""
    var estimatedDistance = ""

    /**
     * listPreferences is the cached server list. selectedPreferences holds the user's picks, which
     * are matched with == in preferenceIsSelected.
     */
    var listPreferences = ArrayList<PreferenceModel>()
    var selectedPreferences = ArrayList<PreferenceModel>()

    /**
     * This yields 0 when no category is chosen, and that 0 is what the preference and payment
     * requests send.
     */
    val cdCategorySelected: Int
        get() {
            return if (categorySelected != null) categorySelected!!.CdAtendimentoCategoria else 0
        }

    var showCreditCardMenu = false
    var showAuthorizationsMenu = false

    /**
     * Clears the category, payment, picked preferences and the estimated-value flag. It leaves
     * scheduledDate, estimatedValue, estimatedDistance and the preference cache untouched, and
     * keeps isSchedule unless resetSchedule is true.
     */
    fun reset(resetSchedule: Boolean = false) {
        if (resetSchedule) {
            isSchedule = false
        }
        categorySelected = null
        selectedPreferences.clear()
        selectedPayment = null

        // reset estimated rate
        isEstimatedValue = false
    }

    fun getPreferences(activity: Activity, callback: (returnModel: ReturnModel) -> Unit) {
        // The cached answer is returned synchronously, before this method returns. The network
        // path calls back later from Retrofit.
        if (loadedPreferences) {
            callback(
                    ReturnModel(true, "", "", "", listPreferences)
            )
            return
        }

        val dataLogin = dataManager.dataLogin

        val option = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to "6",
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp,
                "nrVersao" to "5.25",
                "cdAtendimentoCategoria" to cdCategorySelected
        )

        // The request is built by GenericModel and sent through the shared Retrofit interface. The
        // parsed envelope comes back through the callback below.
        val request = GenericModel().getAtendimentoPreferencia(option)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(request)

        call.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onFailure(call: Call<GenericResponseEnvelope?>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())

                // Network failures produce a ReturnModel carrying only the localized error text.
                callback(
                        ReturnModel(false, activity.resources.getString(R.string.error_preferences))
                )
            }

            override fun onResponse(
                    call: Call<GenericResponseEnvelope?>?,
                    response: Response<GenericResponseEnvelope?>?
            ) {
                // body() is null for a response that could not be parsed into an envelope, and
                // that case falls to the error branch.
                val result = response!!.body()

                if (result != null) {

                    // An empty server list is replaced by a fresh empty list. The flag is still
                    // set, so an empty result is cached too, and later calls return it without
                    // asking the server again.
                    var list = ArrayList<PreferenceModel>()

                    if (result.body.preferenceResponse.preferenceResult.size > 0) {
                        list = result.body.preferenceResponse.preferenceResult
                    }

                    loadedPreferences = true
                    listPreferences = list

                    callback(
                            ReturnModel(true, "", "", "", list)
                    )
                } else {
                    callback(
                            ReturnModel(false, activity.resources.getString(R.string.error_preferences))
                    )
                }
            }
        })
    }

    fun preferenceIsSelected(preference: PreferenceModel): Boolean {
        return selectedPreferences.any { it == preference }
    }

    /**
     * Duplicates are not checked, so adding a preference twice makes its code appear twice in
     * preferencesString. remove drops only the first matching occurrence.
     */
    fun addPreference(preference: PreferenceModel) {
        selectedPreferences.add(preference)
    }

    fun removePreference(preference: PreferenceModel) {
        selectedPreferences.remove(preference)
    }

    /**
     * This builds the same kind of request as getPreferences but adds cdPerfil and does no
     * caching, so every call goes to the server.
     */
    fun getPayments(activity: Activity, callback: (returnModel: ReturnModel) -> Unit) {
        val dataLogin = dataManager.dataLogin

        val option = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdPerfil" to dataLogin.perfil,
                "cdTipoOrigem" to "6",
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp,
                "nrVersao" to "5.25",
                "cdAtendimentoCategoria" to cdCategorySelected
        )

        val request = GenericModel().getFormaPagamento(option)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(request)

        call.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onFailure(call: Call<GenericResponseEnvelope?>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())

                callback(
                        ReturnModel(false, activity.resources.getString(R.string.error_payments))
                )
            }

            override fun onResponse(
                    call: Call<GenericResponseEnvelope?>?,
                    response: Response<GenericResponseEnvelope?>?
            ) {
                val result = response!!.body()

                if (result != null) {

                    var list = ArrayList<PaymentMethod>()

                    if (result.body.paymentResponse.paymentsResult.size > 0) {
                        list = result.body.paymentResponse.paymentsResult
                    }

                    callback(
                            ReturnModel(true, "", "", "", list)
                    )
                } else {
                    callback(
                            ReturnModel(false, activity.resources.getString(R.string.error_payments))
                    )
                }
            }
        })
    }

    fun getEstimatedRate(
            activity: Activity,
            mapHelper: MapHelper,
            callback: (returnModel: ReturnModel) -> Unit) {
        val calculateEstimative = configService.getConfigWithName("calcula_estimativa")
        // Only a config value that parses to false disables the estimate, and then the callback is
        // never invoked. A missing config (null) lets the request proceed. Because toBoolean is
        // true only for "true", ignoring case, any other value such as "1" also disables it.
        if (calculateEstimative != null && calculateEstimative.toBoolean() == false) {
            // estimated rate is disabled
            return
        }

        val dataLogin = dataManager.dataLogin

        val destinationAddressModel = mapHelper.destinationAddressModel

        // The pattern gives day/month/year and hours:minutes on a 24-hour clock, using the
        // device's default locale and time zone.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        val currentDate = Date()
        val date = if(isSchedule) scheduledDate else currentDate

        val formattedDate = sdf.format(date)

        val option = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdTipoOrigem" to "6",
                "cdFilial" to configService.cdFilial,
                "cdAtendimentoPreferencia" to 0,
                "nrLatOrigem" to mapHelper.initAddressModel.lat,
                "nrLngOrigem" to mapHelper.initAddressModel.lng,
                "nrLatDestino" to if (destinationAddressModel.isSet) destinationAddressModel.lat else 0,
                "nrLngDestino" to if (destinationAddressModel.isSet) destinationAddressModel.lng else 0,
                "dtReferencia" to formattedDate
        )

        val request = GenericModel().getTaximetroValorEstimado(option)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(request)

        call.enqueue(object : Callback<GenericResponseEnvelope?> {
            override fun onFailure(call: Call<GenericResponseEnvelope?>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())

                callback(
                        ReturnModel(false, activity.resources.getString(R.string.error_rate))
                )
            }

            override fun onResponse(
                    call: Call<GenericResponseEnvelope?>?,
                    response: Response<GenericResponseEnvelope?>?
            ) {
                val result = response!!.body()
                if (result != null) {
                    // The single estimate is wrapped in a one-element list to fit ReturnModel's
                    // list slot, so callers read it at index 0.
                    val list = ArrayList<Any>()
                    list.add(result.body.estimatedRateResponse.estimatedRateResult)

                    callback(
                            ReturnModel(true, "", "", "", list)
                    )
                } else {
                    callback(
                            ReturnModel(false, activity.resources.getString(R.string.error_rate))
                    )
                }
            }
        })
    }

    /**
     * Joins the codes of the picked preferences with "|" and no trailing separator. For example,
     * codes 3, 7 and 12 give "3|7|12", one code 5 gives "5", and no picks give "". The loop alone
     * would give the same results; the single-item branch only skips it.
     */
    val preferencesString: String
        get() {
            var string = ""
            if (selectedPreferences.size > 0) {
                if (selectedPreferences.size == 1) {
                    string = selectedPreferences.get(0).cdAtendimentoPreferencia.toString()
                }else{
                    for ((i,preference) in selectedPreferences.withIndex()) {
                        string = string + preference.cdAtendimentoPreferencia.toString()
                        if (i < selectedPreferences.size -1 ) {
                            string += "|"
                        }
                    }
                }
            }
            return string
        }
}
