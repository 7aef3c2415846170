/*
 * Holds the client-side state of one ride and talks to the backend through
 * RetrofitGenerator.baseInterfaceApi.requestWS. Each request is built by a GenericModel method and
 * enqueued with a Callback that turns the response envelope into a ReturnModel for the caller.
 * Push messages enter through receivedPushMessage, which dispatches on the status string to
 * private handlers. These show dialogs, refresh the ride through the activity's presenter,
 * broadcast chat messages, or send the activity back to step "1". The handlers share the mutable
 * fields, mainly currentIdRide, rideCancelled, chatOpen and arrayChat, and reset restores every
 * field except rideInfo to its initial value.
 */
package net.midemex.service

import android.content.Intent
import android.util.Log
import android.widget.Toast
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.ChatModel
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.model.SolicitationModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * dataManager supplies the logged-in user's ids for every request, and configService supplies
 * cdFilial and the "link_perfil" value.
 */
class SolicitationService(private val dataManager: DataManager, private val configService: ConfigService) {

    private val TAG = "TAG_SOLICITATION_SERVIC"
    /**
     * "0" means no ride is being tracked. getRideStatus and a status "5" push set it, and the push
     * handlers compare incoming ids against it so that only pushes for this ride trigger a
     * refresh.
     */
    var currentIdRide: String = "0"
    var rideInfo = InProgressModel()
    var estimatedTime: String = ""
    var lastStatus = 0
    /**
     * Compared as a string with push.id for status "0". When they are equal the cancel dialog is
     * skipped: if it holds 42, a push with id "42" shows nothing. Only reset writes it here.
     */
    var rideCancelled = 0
    var arrayChat = ArrayList<ChatModel>()
    /**
     * Read by updateChat to choose the broadcast target; only reset writes it in this class.
     */
    var chatOpen = false
    var ratingOpen = false
    /**
     * Written by setAutorizations, which sets it to the size of the latest batch while
     * arrayFormAut keeps growing across calls.
     */
    var autorizationCount = 0
    var arrayFormAut: ArrayList<Map<String, Any?>> = ArrayList<Map<String, Any?>>()

    /**
     * rideInfo is left as it is.
     */
    fun reset() {
        currentIdRide = "0"
        estimatedTime = ""
        lastStatus = 0
        rideCancelled = 0
        arrayChat = ArrayList<ChatModel>()
        chatOpen = false
        ratingOpen = false
        autorizationCount = 0
        arrayFormAut = ArrayList<Map<String, Any?>>()
    }

    fun getRideStatus(idRide: String, callback: (ReturnModel) -> Unit) {
        // Stored before the request is sent, so push handlers match against this id even if the
        // request later fails.
        currentIdRide = idRide
        val dataLogin = dataManager.dataLogin
        val configValue = configService.getConfigWithName("link_perfil") ?: "https://portal.service.example"
        val data = mapOf<String, String>(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "dsDNS" to configValue.replace("https://", "").replace("http://", ""),
            "cdCorrida" to idRide
        )
        val request = GenericModel().getCorridaEmAndamento(data)
        val callbackServer = object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("sendLogin", t.message)
                callback(ReturnModel(false, "Erro ao listar corrida"))
            }

            // Retrofit gives a null body for unsuccessful HTTP responses, and that case is
            // reported as a failure. When the envelope is present, its body and inProgressResponse
            // must be present too, or the !! assertions throw.
            override fun onResponse(call: Call<GenericResponseEnvelope?>, response: Response<GenericResponseEnvelope?>) {
                val genericResponse = response.body()
                if (genericResponse != null) {
                    val arrayReturn = ArrayList<Any>()
                    arrayReturn.add(genericResponse.body!!.inProgressResponse!!.inProgressResult)
                    // The single in-progress result goes back as the only list element, with
                    // idRide in the fourth position.
                    callback(ReturnModel(true, "", "", idRide, arrayReturn))
                } else {
                    callback(ReturnModel(false, "Erro ao listar corrida"))
                }
            }
        }
        val restServices = RetrofitGenerator.baseInterfaceApi
        restServices.requestWS(request)
            .enqueue(callbackServer)
    }

    /**
     * Does nothing when the status is null or is not one of the listed codes.
     */
    fun receivedPushMessage(push: PushMapper, activity: MainActivity) {
        val status = push.status
        if (status != null) {
            // status codes sent by the server in the push payload
            when (status) {
                "0" -> if (rideCancelled.toString() != push.id) rideCancel(activity)
                "2" -> if (activity.currentStep == "3") {
                    activity.mMainPresenter.getStatusRide(activity, push.id!!)
                }
                "3" -> driverOnLocation(activity, push.id!!)
                "4" -> passengerBoarded(activity, push.id!!)
                "5" -> {
                    // c0 equal to "1" makes the push id the current ride before the rating screen
                    // opens; any other c0 goes through rideFinished instead.
                    if (push.c0 == "1") {
                        currentIdRide = push.id!!
                        activity.openRating(false)
                    } else {
                        rideFinished(activity)
                    }
                }
                "17" -> {
                    // A chat push with an empty sender, text or date is dropped.
                    if (push.c0 == "" || push.c1 == "" || push.dt == "") {
                        return
                    }
                    val chatAux = ChatModel()
                    // The chat entry's cdStatus becomes 17, the parsed push status.
                    chatAux.cdStatus = Integer.parseInt(status)
                    chatAux.dsMsg = push.c1
                    chatAux.dsUsuario = push.c0
                    chatAux.hrMsg = Utils.formatDate(push.dt!!)
                    updateChat(activity, chatAux)
                }
                "19" -> driverAccepted(activity, push.id!!)
                "32" -> alertAutorization(activity, push, "authorization", "confirm")
                "33", "34" -> alertAutorization(activity, push, "", "alert")
                "35" -> alertAutorization(activity, push, "ateste", "confirm")
                "36", "37" -> alertAutorization(activity, push, "", "alert")
                "38" -> alertAutorization(activity, push, "finalized", "confirm")
            }
        }
    }

    /**
     * Closing the dialog returns the activity to step "1". rideCancelled is not updated here.
     */
    private fun rideCancel(activity: MainActivity) {
        val texto = activity.resources.getString(R.string.canceled_ride_text)
        val title = activity.resources.getString(R.string.canceled_ride)
        Utils.showBasicDialog(activity, title, texto) { activity.setupStep("1") }
    }

    /**
     * On step "3" the dialog always appears, but the ride is refreshed only when the id matches.
     * On any other step the user is offered followRide for this id instead.
     */
    private fun driverOnLocation(activity: MainActivity, idRide: String) {
        val texto = activity.resources.getString(R.string.driver_arrived)
        val title = activity.resources.getString(R.string.taxi_arrived)
        if (activity.currentStep == "3") {
            if (currentIdRide == idRide) {
                activity.mMainPresenter.getStatusRide(activity, idRide)
            }
            Utils.showBasicDialog(activity, title, "$texto.") {}
        } else {
            Utils.showConfirmDialog(
                activity,
                title,
                texto + ". " + activity.resources.getString(R.string.follow_ride),
                { activity.followRide(idRide) },
                {}
            )
        }
    }

    /**
     * Has no UI of its own; it only refreshes a matching ride while on step "3".
     */
    private fun passengerBoarded(activity: MainActivity, idRide: String) {
        if (activity.currentStep == "3" && currentIdRide == idRide) {
            activity.mMainPresenter.getStatusRide(activity, idRide)
        }
    }

    /**
     * Works like driverOnLocation, except that on step "3" no dialog is shown.
     */
    private fun driverAccepted(activity: MainActivity, idRide: String) {
        val texto = activity.resources.getString(R.string.ride_accepted_text)
        val title = activity.resources.getString(R.string.ride_accepted)
        if (activity.currentStep == "3") {
            if (currentIdRide == idRide) {
                activity.mMainPresenter.getStatusRide(activity, idRide)
            }
        } else {
            Utils.showConfirmDialog(
                activity,
                title,
                texto + ". " + activity.resources.getString(R.string.follow_ride),
                { activity.followRide(idRide) },
                {}
            )
        }
    }

    /**
     * The fourth ReturnModel field is empty because no ride id is known until the server's result
     * is read.
     */
    fun requestRide(solicitation: SolicitationModel, callback: (ReturnModel) -> Unit) {
        val data = GenericModel().registrarCorrida(solicitation.solicitationData)
        val callbackServer = object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("sendLogin", t.message)
                callback(ReturnModel(false, "Erro ao solicitar corrida"))
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                val genericResponse = response.body()
                if (genericResponse != null) {
                    val arrayReturn = ArrayList<Any>()
                    arrayReturn.add(genericResponse.body!!.requestRideResponse!!.requestRideResult)
                    callback(ReturnModel(true, "", "", "", arrayReturn))
                } else {
                    callback(ReturnModel(false, "Erro ao solicitar corrida"))
                }
            }
        }
        val restServices = RetrofitGenerator.baseInterfaceApi
        restServices.requestWS(data)
            .enqueue(callbackServer)
    }

    /**
     * Has no callback: the server's list replaces arrayChat asynchronously. A failure leaves the
     * old list in place, and a null body clears it.
     */
    fun loadChatMessages(idRide: String) {
        val dataLogin = dataManager.dataLogin
        val data = mapOf<String, String>(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdCorrida" to idRide
        )
        val request = GenericModel().loadMsgChat(data)
        val callbackServer = object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("sendLogin", t.message)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                val genericResponse = response.body()
                arrayChat = if (genericResponse != null) {
                    genericResponse.body!!.msgChatResponse!!.chatMsgResult!!
                } else {
                    ArrayList()
                }
            }
        }
        val restServices = RetrofitGenerator.baseInterfaceApi
        restServices.requestWS(request)
            .enqueue(callbackServer)
    }

    /**
     * On step "3" the message is broadcast with NEW_CHAT_MESSAGE_RECEIVER through MainActivity's
     * context. When chatOpen is set, it goes with CHAT_MESSAGE_RECEIVER through ChatActivity's
     * context instead. On any other step it appears as a dialog.
     */
    private fun updateChat(activity: MainActivity, message: ChatModel) {
        if (activity.currentStep == "3") {
            val intent = Intent()
            intent.putExtra("message", message)
            var context = MainActivity.getInstance().baseContext
            intent.action = Constants.NEW_CHAT_MESSAGE_RECEIVER
            if (chatOpen) {
                intent.action = Constants.CHAT_MESSAGE_RECEIVER
                context = ChatActivity.instance.baseContext
            }
            context.sendBroadcast(intent)
        } else {
            receivedChatMessage(activity, message)
        }
    }

    private fun receivedChatMessage(activity: MainActivity, message: ChatModel) {
        val texto = "${activity.resources.getString(R.string.from)}: ${message.dsUsuario} \n${message.dsMsg}"
        val title = activity.resources.getString(R.string.message_received)
        Utils.showBasicDialog(activity, title, texto) {}
    }

    /**
     * The toast appears only on step "3", but the activity returns to step "1" in every case.
     */
    fun rideFinished(activity: MainActivity) {
        if (activity.currentStep == "3") {
            Toast.makeText(activity, activity.resources.getString(R.string.ride_completed), Toast.LENGTH_SHORT)
                .show()
        }
        activity.setupStep("1")
    }

    /**
     * The backend marks a rejected contract with status "0", and its msg is passed back unchanged.
     * Any other status counts as success, with id2 as the third ReturnModel field.
     */
    fun validContractNumber(
        activity: MainActivity,
        contract: String,
        paymentId: Int,
        callback: (ReturnModel) -> Unit
    ) {
        val dataLogin = dataManager.dataLogin
        val data = mapOf<String, Any>(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "nrContrato" to contract,
            "cdFormaPagamento" to paymentId
        )
        val request = GenericModel().getValidaContrato(data)
        val callbackServer = object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e("sendLogin", t.message)
                callback(ReturnModel(false, activity.resources.getString(R.string.error_contract)))
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope?>,
                response: Response<GenericResponseEnvelope?>
            ) {
                val genericResponse = response.body()
                if (genericResponse != null) {
                    val validContractResult = genericResponse.body!!.validContractResponse!!.validContractResult!!
                    if (validContractResult.status == "0") {
                        callback(ReturnModel(false, validContractResult.msg))
                    } else {
                        callback(
                            ReturnModel(
                                true,
                                activity.resources.getString(R.string.contract_success),
                                validContractResult.id2
                            )
                        )
                    }
                } else {
                    callback(ReturnModel(false, activity.resources.getString(R.string.error_contract)))
                }
            }
        }
        val restServices = RetrofitGenerator.baseInterfaceApi
        restServices.requestWS(request)
            .enqueue(callbackServer)
    }

    /**
     * Each inner list becomes one map appended to arrayFormAut, which is not cleared first. After
     * two calls with 2 and then 3 forms, arrayFormAut holds 5 maps while autorizationCount is 3.
     */
    fun setAutorizations(formAut: ArrayList<ArrayList<FormAuthorization>>) {
        var count = 0
        for (i in formAut.indices) {
            count++
            val map = LinkedHashMap<String, String?>()
            val dataLogin = dataManager.dataLogin
            map["cdPessoaCliente"] = dataLogin.pessoaCliente
            map["cdPessoaAutorizado"] = dataLogin.pessoaAutorizado
            // Presets the 42 keys dsClassificador1..21 and cdPessoaCampoLista1..21 to empty
            // strings, so every map carries the full key set even when a form fills only some of
            // them.
            for (n in 1..21) {
                map["dsClassificador$n"] = ""
                map["cdPessoaCampoLista$n"] = ""
            }
            for (j in formAut[i].indices) {
                // A field's dsTipoCampo names the key it fills. A later field with the same
                // dsTipoCampo overwrites the earlier value.
                map[formAut[i][j].dsTipoCampo!!] = formAut[i][j].dsPessoaCampoLista
                if (formAut[i][j].dsIDTipoCampo != "" && formAut[i][j].dsIDTipoCampo != null) {
                    // The string template turns a null cdPessoaCampoLista into the text "null".
                    map[formAut[i][j].dsIDTipoCampo!!] = "${formAut[i][j].cdPessoaCampoLista}"
                }
            }
            arrayFormAut.add(map)
        }
        autorizationCount = count
    }

    /**
     * A missing title or body shows as an empty string, the body gets a trailing period, and
     * closing the dialog returns the activity to step "1".
     */
    private fun alertAutorization(activity: MainActivity, push: PushMapper, redirect: String, type: String) {
        val title = push.title ?: ""
        val body = push.body ?: ""
        var keyRedirect = ""
        if (!redirect.equals("")) {
            keyRedirect = "authorize"
        }
        Utils.showBasicDialog(activity, title, "${body}.") { activity.setupStep("1") }
    }
}
