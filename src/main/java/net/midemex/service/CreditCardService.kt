/*
 * Wraps the credit-card web service calls for the logged-in user: listing, saving and removing
 * cards, plus fetching the app access token they all send. Each call reads the login record from
 * DataManager and builds a parameter map from that user's id, the cdFilial and cdApp values from
 * ConfigService, and the stored token. It wraps the map in a GenericModel envelope and enqueues it
 * through the one Retrofit endpoint. Results reach the caller's callback asynchronously as a
 * ReturnModel. saveCard calls getTokenAPP itself and retries, counting tries in the shared
 * attempts field.
 */
package net.midemex.service

import android.app.Activity
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URL

class CreditCardService(
    private val dataManager: DataManager,
    private val configService: ConfigService
) {

    /**
     * Retry counter shared by every saveCard call on this instance, so saves running at the same
     * time share one count; it is reset to 0 whenever a save reaches a final outcome.
     */
    var attempts: Int = 0

    /**
     * Metodo responsável por avisar o servlet de suporte dos dados do app e receber o token de api
     */
    fun getTokenAPP() {

        // Blocks the calling thread until the whole reply is read, and stores the reply text as
        // the token unchanged; the system property card.token.url, when set, replaces the default
        // handler address.
        val token = URL(System.getProperty("card.token.url", "https://portal.example/admin/handler/interacao/Suporte.ashx") + "?action=getAPPTokenAcesso&cdTipoOrigem=6&cdFilial=330&cdPessoa=" + dataManager.getDataLogin().pessoaCliente).readText()

        // Read again after the blocking call, so a login or profile saved meanwhile is kept.
        val data = dataManager.getDataLogin()
        data.appToken = token
        dataManager.setDataLogin(data)
    }

    /**
     * Metodo responsável por listar os cartões do cliente
     */
    fun listCards(activity: Activity, callback: (ReturnModel) -> Unit) {
        val data = dataManager.getDataLogin()

        val paramMap = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "dsTokenAcesso" to data.appToken
        )

        // The same text is returned for a network failure, a null body and an empty card list.
        val errorList = activity.resources.getString(R.string.error_cards)

        val envelope = GenericModel().listaCartaoCredito(paramMap)

        RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(envelope).enqueue(
            object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("TAG_CARD", t!!.message.toString())
                    callback.invoke(ReturnModel(false, errorList))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    val body = response!!.body()
                    if (body != null) {
                        val listCardResponse =
                            body.body.listCardResponse.listCardResult

                        // Only a non-empty list counts as success; the first item's dsMensagemErro
                        // alone decides whether a re-query is scheduled.
                        if (listCardResponse.size > 0) {
                            val firstItem = listCardResponse[0]
                            // Com mensagem de erro, consulta novamente após 3 segundos, enquanto a tela
                            // estiver aberta
                            if (firstItem.dsMensagemErro != "") {
                                // Each re-query runs from a new Timer thread, so the callback
                                // fires again for every round. With a message set, the caller gets
                                // one result every 3000 ms until the message comes back empty or
                                // the activity finishes.
                                Timer("callAgain", false).schedule(object : TimerTask() {
                                    override fun run() {
                                        if (!activity.isFinishing && !activity.isDestroyed) listCards(activity, callback)
                                    }
                                }, 3000)
                            }

                            // Success is reported with the full list even when dsMensagemErro is
                            // set, so callers must check the message as well as the flag.
                            callback.invoke(
                                ReturnModel(
                                    true,
                                    firstItem.dsMensagemErro,
                                    "",
                                    "",
                                    listCardResponse
                                )
                            )
                            return
                        }
                    }
                    callback.invoke(ReturnModel(false, errorList))
                }
            })
    }

    /**
     * Metodo para salvar cartões de créditos
     * @param cardData Map[ nrCartao | nrValidadeMes | nrValidadeAno | dsNomeTitulo | nrCodigoSeguranca | nrCPF | dsTipoCartaoBandeira |  nrCep ]
     */
    fun saveCard(activity: Activity, cardData: Map<String, Any?>, callback: (ReturnModel) -> Unit) {
        // Captured once per call; a retry re-enters saveCard, which reads the login record again
        // and so picks up the token that getTokenAPP just stored.
        val data = dataManager.getDataLogin()

        val paramMap = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "nrCartao" to cardData["nrCartao"],
            "nrValidadeMes" to cardData["nrValidadeMes"],
            "nrValidadeAno" to cardData["nrValidadeAno"],
            "dsNomeTitulo" to cardData["dsNomeTitulo"],
            "nrCodigoSeguranca" to cardData["nrCodigoSeguranca"],
            "nrCPF" to cardData["nrCPF"],
            "dsTipoCartaoBandeira" to cardData["dsTipoCartaoBandeira"],
            "nrCep" to cardData["nrCep"],
            "dsTokenAcesso" to data.appToken
        )

        // Only used on a network failure or a null body, since every parsed reply reports its own
        // msg.
        var errorSaveCard = activity.resources.getString(R.string.error_saving_card)

        val envelope = GenericModel().registra(paramMap)

        RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(envelope).enqueue(
            object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("TAG_CARD", t!!.message.toString())
                    attempts = 0
                    callback.invoke(ReturnModel(false, errorSaveCard))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    val body = response!!.body()
                    if (body != null) {
                        val saveCardResponse =
                            body.body.saveCardResponse.saveCardResult

                        //Refaz a chamada cadastrando o Token do APP
                        if (saveCardResponse.status == "0" && data.appToken != null && data.appToken != "") {
                            // Status 0 with a token stored is final: the server's msg goes back as
                            // the error and no retry follows.
                            attempts = 0
                            callback.invoke(ReturnModel(false, saveCardResponse.msg))
                            return
                        } else if (saveCardResponse.status == "2" || data.appToken == null || data.appToken == "") {
                            // Reached on status 2, or on any status while no token is stored. Up
                            // to four retries run: attempts goes 1, 2, 3, 4, and the fifth failing
                            // reply falls through with attempts at 4, so five requests are sent in
                            // all.
                            if (attempts < 4) {
                                attempts++

                                getTokenAPP()
                                // The new token is already stored before this timer is set, so the
                                // fresh saveCard started 5000 ms later sends it.
                                Timer("callAgain", false).schedule(object : TimerTask() {
                                    override fun run() {
                                        saveCard(activity, cardData, callback)
                                    }
                                }, 5000)
                                return
                            }
                        }
                        // No retry follows: the save ends below, and the next one may retry again
                        attempts = 0

                        // Status 1 is the only success. Any other status that reaches here,
                        // including 2 once the retries run out, returns the server's msg as the
                        // error.
                        if (saveCardResponse.status == "1") {
                            callback.invoke(
                                ReturnModel(
                                    true,
                                    saveCardResponse.msg
                                )
                            )
                            return
                        }

                        errorSaveCard = saveCardResponse.msg
                    }
                    callback.invoke(ReturnModel(false, errorSaveCard))
                }
            })
    }

    /**
     * Metodo para remover cartões de crédito
     */
    fun removeCard(activity: Activity, idCard: String, callback: (ReturnModel) -> Unit) {
        val data = dataManager.getDataLogin()

        // idCard is sent as cdPessoaCartaoCredito; unlike saveCard, no token refresh or retry is
        // done.
        val paramMap = mapOf(
            "cdPessoaUsuario" to data.id,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "dsTokenAcesso" to data.appToken,
            "cdPessoaCartaoCredito" to idCard
        )

        // Kept only for network failures and null bodies; any parsed reply whose status is not 1
        // replaces it with the server's msg.
        var errorRmCard = activity.resources.getString(R.string.error_removing_card)
        val envelope = GenericModel().apaga(paramMap)

        RetrofitGenerator.getBaseInterfaceApi().requestWsCartaoCredito(envelope).enqueue(
            object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("TAG_CARD", t!!.message.toString())
                    callback.invoke(ReturnModel(false, errorRmCard))
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    val body = response!!.body()
                    if (body != null) {
                        val removeCardResponse =
                            body.body.removeCardResponse.removeCardResult

                        if (removeCardResponse.status == "1") {
                            callback.invoke(ReturnModel(true, removeCardResponse.msg))
                            return
                        }

                        errorRmCard = removeCardResponse.msg
                    }
                    callback.invoke(ReturnModel(false, errorRmCard))
                }
            })
    }
}
