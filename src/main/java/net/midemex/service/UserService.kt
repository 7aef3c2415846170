/*
 * Wraps the app's user-related web-service calls. Each public method builds a parameter map,
 * mostly from the stored login record in DataManager and the branch and app codes in
 * ConfigService, passes it to a GenericModel builder and sends it asynchronously through
 * RetrofitGenerator's base interface. Results come back through a callback taking a ReturnModel,
 * with success false and a message on network failure or an empty body. Login is a chain:
 * setLoginData fetches the person, starts push registration, then for non-anonymous sources calls
 * getAuthorizations, which may call changeAuthorization. The stored login record is shared state
 * that several methods read, change in place and write back through setDataLogin.
 */
package net.midemex.service

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.MenuHelper
import net.midemex.model.AddressModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.GenericModel
import net.midemex.model.LoginModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps no mutable state of its own; everything that must outlive a call is written through
 * dataManager, and the request codes come from configService.
 */
class UserService(private val dataManager: DataManager, private val configService: ConfigService) {

    /**
     * Used by the log calls from changeImageProfile onward; the earlier methods log under
     * "sendLogin" instead.
     */
    private val TAG = "TAG_USER_SERVICE"

    /**
     * Loads the person identified by id and turns the reply into a LoginModel. source becomes
     * tipoLogin: "anonimo" stores the record at once and reports success with the
     * login_successfully string, while any other value leaves storage to getAuthorizations with
     * initial 0 and saveData true, whose ReturnModel is passed through unchanged.
     */
    fun setLoginData(activity: Activity, id: String, source: String, callback: (ReturnModel) -> Unit): Unit {
        val dataMap = mapOf("cdPessoa" to id)
        RetrofitGenerator
                .getBaseInterfaceApi()
                .requestWS(GenericModel().carregaVariaveis(dataMap))
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                        Log.e("sendLogin", t.message.toString())
                        callback(ReturnModel(false, activity.resources.getString(R.string.login_error)))
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                        // An error status or an empty body makes body() null, so the caller gets
                        // the same login_error result as a network failure, and no push
                        // registration starts.
                        val res = response.body() ?: return callback(ReturnModel(false, activity.resources.getString(R.string.login_error)));
                        // Runs as soon as a body exists, before the login record is built or
                        // saved. Its outcome is neither awaited nor reported through callback.
                        checkPushId(id)
                        val dataPer = res.body.loginDataResponse.loginDataResult
                        val loginData = LoginModel()
                        loginData.id = id
                        loginData.nome = dataPer.dsNome
                        loginData.email = dataPer.dsLogin
                        loginData.celular = dataPer.nrCelular
                        loginData.pais = dataPer.cdPaisIdioma
                        loginData.recibo = dataPer.stEmailReciboEletronico
                        loginData.perfil = dataPer.cdPerfil
                        // perfil_padrao keeps the profile from the login reply, so that
                        // changeAuthorization with remove true can restore it after an
                        // authorization has overwritten perfil.
                        loginData.perfil_padrao = dataPer.cdPerfil
                        loginData.tipoLogin = source

                        if (loginData.tipoLogin == "anonimo") {
                            dataManager.setDataLogin(loginData)
                            callback(ReturnModel(true, activity.resources.getString(R.string.login_successfully)));
                        } else {
                            getAuthorizations(0, loginData, true) { retData -> callback(retData)}
                        }
                    }
                })
    }

    /**
     * Requests one page of the user's authorizations, where nrFinal is initial + 10; for example,
     * initial 20 asks for 20 to 30. The action in the result tells the caller what to do next: an
     * empty string for an empty page, "updateMenu" for exactly one entry and "showAuthorizations"
     * for two or more. autList in the result is that page, or an empty list.
     */
    fun getAuthorizations(initial: Int, user: LoginModel, saveData: Boolean, callback: (ReturnModel) -> Unit): Unit {
        val data = mapOf(
            "cdPessoaUsuario" to user.id,
            "dsEmail" to user.email,
            "cdTipoOrigem" to "6",
            "nrInicial" to initial,
            "nrFinal" to initial + 10,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        );

        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(GenericModel().listaPessoaAutorizacao(data))
            .enqueue(object: Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, "Erro ao listar autorizações"))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val res = response.body() ?: return callback(ReturnModel(false, "Erro ao listar autorizações"));

                    // Starts as the user that was passed in, so with zero or several
                    // authorizations that object is what gets saved when saveData is true.
                    var dataReturned = user
                    var action = ""
                    var autList: ArrayList<AutorizationsModel> = ArrayList()

                    if (res.body.autorizationsResponse.autorizationsResult.size > 0) {
                        autList = res.body.autorizationsResponse.autorizationsResult

                        if (autList.size == 1) {
                            // Only the first page, with initial 0, applies a lone authorization
                            // automatically.
                            if (initial == 0) {
                                changeAuthorization(autList[0], user)
                            }
                            action = "updateMenu"
                            // changeAuthorization has just stored the updated user, so reading
                            // dataLogin here picks up that record. Keep this read after the
                            // call. When initial is not 0, the stored record is returned without
                            // applying the single authorization.
                            dataReturned = dataManager.dataLogin
                        } else {
                            action = "showAuthorizations"
                        }
                    }
                    // On the single-authorization path with initial 0, this writes the record that
                    // changeAuthorization has just saved a second time.
                    if (saveData) dataManager.setDataLogin(dataReturned)
                    callback(ReturnModel(true, "", "", action, autList))
                }
            })
    }

    /**
     * Copies the profile fields of authorization onto user, or onto the stored login record when
     * user is null, and saves the result. With remove true the authorization's values are ignored:
     * perfil goes back to perfil_padrao and the other five fields become empty strings. The object
     * is changed in place, so a caller holding user also sees the new values.
     */
    fun changeAuthorization(authorization: AutorizationsModel, user: LoginModel? = null, remove: Boolean = false): Unit {
        val dataLogin: LoginModel = user ?: dataManager.dataLogin
        dataLogin.perfil = if (remove) dataLogin.perfil_padrao else authorization.cdPerfil
        dataLogin.pessoaAutorizado = if (remove) "" else authorization.cdPessoaAutorizado
        dataLogin.pessoaCliente = if (remove) "" else authorization.cdPessoaCliente
        dataLogin.nomeCliente = if (remove) "" else authorization.dsNomeCliente
        dataLogin.nomePerfil = if (remove) "" else authorization.dsPerfil
        dataLogin.filialContrato = if (remove) "" else authorization.cdFilial
        dataManager.setDataLogin(dataLogin)
    }

    /**
     * Asks FirebaseService for a token. On success it registers that token for id through
     * registerAccess; otherwise it only logs the message. Nothing is reported back to the caller.
     */
    fun checkPushId(id: String): Unit {
        FirebaseService().getToken() { retData ->
            if (!retData.success) {
                Log.d("TAG_FIREBASE_SERVICE", retData.message);
            } else {
                registerAccess(id, retData.data)
            }
        }
    }

    /**
     * Sends the push token with the device's SDK level and manufacturer, both read from Build.
     * Nothing waits for the result: failures are only logged and the response is ignored.
     */
    private fun registerAccess(cdPessoa: String, pushId: String): Unit {
        val data = mapOf(
                "cdPessoaUsuario" to cdPessoa,
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp,
                "cdTipoPlataforma" to 2,
                "nrRegistroIdentificador" to pushId,
                "nrVersaoApp" to "5.25",
                "nrVersaoPlataforma" to Build.VERSION.SDK_INT,
                "dsDispositivo" to Build.MANUFACTURER
        );
        RetrofitGenerator
                .getBaseInterfaceApi()
                .requestWS(GenericModel().registraAcesso(data))
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                        Log.e("sendLogin", t.message.toString())
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) { }
                })
    }

    /**
     * Appends the JSON of the origin and, when isSet is true, of the destination to the stored
     * history, skipping any entry that checkHistoricExists already finds. Because addresses grows
     * in place, the destination is also checked against an origin added a moment before, so a
     * place given as both start and end is stored once. The history is written back only if
     * something was added.
     */
    fun setAddressHistoric(initAddress: AddressModel, destinyAddress: AddressModel): Unit {
        val addresses = dataManager.historicAddress
        var hasChanged = false
        val dataOrigin = initAddress.toJson()

        if (!checkHistoricExists(addresses, dataOrigin)) {
            addresses.add(dataOrigin);
            hasChanged = true
        }

        if (destinyAddress.isSet) {
            val dataDestination = destinyAddress.toJson()
            if (!checkHistoricExists(addresses, dataDestination)) {
                addresses.add(dataDestination)
                hasChanged = true
            }
        }

        if (hasChanged) dataManager.historicAddress = addresses
    }

    // Addresses are compared by their second comma-separated field
    private fun checkHistoricExists(array: ArrayList<String>, newAddress: String): Boolean {
        // An empty history returns false at once; the loop below would give the same answer.
        if (array.size == 0) {
            return false
        }
        array.forEach { data ->
            if (data.split(",")[1] == newAddress.split(",")[1]) {
                // forEach is inline, so this return leaves checkHistoricExists itself and ends the
                // search at the first match.
                return true
            }
        }
        return false
    }

    /**
     * Loads personal data for the stored login, using its id, client, authorized person and
     * profile. On success the callback's list holds exactly one element, the personalDataResult
     * object.
     */
    fun getPerfilData(callback: (ReturnModel) -> Unit): Unit {
        val dataLogin = dataManager.dataLogin
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil
        )
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWsConta(GenericModel().getLoadDadoPessoal(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, "Erro ao acessar conta"))
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, "Erro ao acessar conta"));
                    val list: ArrayList<Any> = ArrayList()
                    list.add(dataResponse.body.personalDataResponse.personalDataResult)
                    callback(ReturnModel(true, "", "", "", list))
                }
            })
    }

    /**
     * Sends the "name", "phonenumber" and "country" entries of userData along with the stored
     * login's identity fields. The failure texts come from activity resources, except when the
     * server rejects the change, in which case its own msg is passed on.
     */
    fun savePerfilData(activity: Activity, userData: Map<String, Any>, callback: (ReturnModel) -> Unit): Unit {
        val dataLogin = dataManager.dataLogin
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil,
            "dsUsuario" to dataLogin.email,
            "cdPaisIdioma" to userData.get("country"),
            "nrTelefone" to userData.get("phonenumber"),
            "dsNome" to userData.get("name")
        )
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWsConta(GenericModel().salvarDadoPessoal(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    callback(ReturnModel(false, activity.resources.getString(R.string.error_updating_data)))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, activity.resources.getString(R.string.error_updating_data)));
                    val result = dataResponse.body.savePersonalDataResponse.savePersonalDataResult
                    // Only status "1" counts as success; any other status, including an empty one,
                    // returns false with result.msg.
                    if (result.status == "1") {
                        // dataLogin is the object read before the request, not a copy. It is
                        // changed and saved only when the server reports status "1".
                        // A missing map key gives the string "null" here, because toString() on a
                        // null Any? returns "null".
                        dataLogin.pais = userData.get("country").toString()
                        dataLogin.celular = userData.get("phonenumber").toString()
                        dataLogin.nome = userData.get("name").toString()
                        dataManager.setDataLogin(dataLogin)
                        callback(ReturnModel(true, activity.resources.getString(R.string.profile_success)))
                    } else {
                        callback(ReturnModel(false, result.msg))
                    }
                }
            })
    }

    /**
     * Uploads a Base64 image as image type 1 for the stored user. Nothing local changes on
     * success; the callback only reports the status.
     */
    fun changeImageProfile(activity: Activity, imageBase64: String, callback: (ReturnModel) -> Unit): Unit {
        val dataLogin = dataManager.dataLogin
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil,
            "dsUsuario" to dataLogin.email,
            "cdFilial" to configService.cdFilial,
            "cdTipoImagem" to 1,
            "imData" to imageBase64
        )
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWsConta(GenericModel().salvarImagemBanco(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, activity.resources.getString(R.string.error_updating_image)))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, activity.resources.getString(R.string.error_updating_image)));
                    val result = dataResponse.body.saveImageProfileResponse.saveImageProfileResult
                    if (result.status == "1") {
                        callback(ReturnModel(true, activity.resources.getString(R.string.image_changed)))
                    } else {
                        callback(ReturnModel(false, result.msg))
                    }
                }
            })
    }

    /**
     * Maps userData's "password", "newPassword" and "repeatPassword" to the old password and the
     * two new-password fields. The "type" entry chooses the endpoint: "aut" selects the
     * authorization variant, and any other value, or no entry, selects the portal variant.
     */
    fun changePassword(activity: Activity, userData: Map<String, Any>, callback: (ReturnModel) -> Unit): Unit {
        val dataLogin = dataManager.dataLogin;
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil,
            "dsUsuario" to dataLogin.email,
            "dsSenhaNova1" to userData.get("newPassword"),
            "dsSenhaNova2" to userData.get("repeatPassword"),
            "dsSenhaAntiga" to userData.get("password")
        )
        val generic = GenericModel();
        val requestModel = generic.alterarSenhaPortal(data)
        // == calls equals on the Any? value, so only a String equal to "aut" matches; any other
        // type falls back to the portal request.
        val request = if (userData.get("type") == "aut")  generic.alterarSenhaAutorizacao(data) else requestModel
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWsConta(request)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, activity.resources.getString(R.string.error_password)))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, activity.resources.getString(R.string.error_password)));
                    // The reply field is read under the same "type" test as the request, because
                    // each endpoint answers under its own element.
                    val result = if (userData.get("type") == "aut")
                        dataResponse.body.changePasswordResponse.changePasswordResult
                    else
                        dataResponse.body.changePasswordPortalResponse.changePasswordPortalResult
                    if (result.status == "1") {
                        callback(ReturnModel(true, activity.resources.getString(R.string.success_password)))
                    } else {
                        callback(ReturnModel(false, result.msg))
                    }
                }
            })
    }

    /**
     * Registers jabberId on the server for the stored user. When the stored login has no id, it
     * returns without ever calling callback.
     */
    fun registerJabberId(jabberId: String, callback: (ReturnModel) -> Unit): Unit {
        val dataLogin = dataManager.dataLogin
        if (dataLogin.id == null) return;
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "dsJabberID" to jabberId
        )
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(GenericModel().registraJBCon(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, "Erro ao atualizar imagem"))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, "Erro ao atualizar imagem"));
                    val result = dataResponse.body.registerIdResponse.registerIdResult
                    if (result.status == "1") {
                        callback(ReturnModel(true, "Id salvo com sucesso"))
                    } else {
                        callback(ReturnModel(false, result.msg))
                    }
                }
            })
    }

    /**
     * Sends an empty parameter map. An empty country list is reported with the same message as a
     * network error, so the caller cannot tell the two apart.
     */
    fun getCountryList(callback: (ReturnModel) -> Unit): Unit {
        val data = mapOf<String, Any>()
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(GenericModel().getListaPais(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, "Erro ao listar paises"))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, "Erro ao listar paises"));
                    val countries = dataResponse.body.getCountriesResponse.getCountriesResult
                    if (countries.size > 0) {
                        callback(ReturnModel(true, "", "", "", countries))
                    } else {
                        callback(ReturnModel(false, "Erro ao listar paises"))
                    }
                }
            })
    }

    /**
     * Uses the same identity parameters as getPerfilData. A non-empty field list is a success, and
     * an empty one is a failure.
     */
    fun listClassificatorFields(callback: (ReturnModel) -> Unit): Unit {
        val dataLogin = dataManager.dataLogin
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil
        )
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(GenericModel().listaCampoClassificador(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, "Erro ao listar classificadores"))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, "Erro ao listar classificadores"));
                    val fields = dataResponse.body.listFieldsResponse.listFieldsResult
                    if (fields.size > 0) {
                        callback(ReturnModel(true, "", "", "", fields))
                    } else {
                        callback(ReturnModel(false, "Erro ao listar classificadores"))
                    }
                }
            })
    }

    /**
     * Matches listClassificatorFields in parameters, handling and error text. Only the request
     * builder and the reply element that is read differ.
     */
    fun listClassificatorRide(callback: (ReturnModel) -> Unit): Unit {
        val dataLogin = dataManager.dataLogin
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil
        )
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(GenericModel().getListaPessoaCampoListagemCorrida(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                    callback(ReturnModel(false, "Erro ao listar classificadores"))
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val dataResponse = response.body() ?: return callback(ReturnModel(false, "Erro ao listar classificadores"));
                    val fields = dataResponse.body.getListRideFieldsResponse.getListRideFieldsResult
                    if (fields.size > 0) {
                        callback(ReturnModel(true, "", "", "", fields))
                    } else {
                        callback(ReturnModel(false, "Erro ao listar classificadores"))
                    }
                }
            })
    }

    /**
     * Starts the ConnectXmpp service with the "user" and "pwd" extras. startService returns at
     * once, and the connection itself happens inside the service.
     */
    fun connectXmpp(activity: Activity, user: String, password: String): Unit {
        val intentXmpp = Intent(activity.baseContext, ConnectXmpp::class.java)
        intentXmpp.putExtra("user", user)
        intentXmpp.putExtra("pwd", password)
        activity.startService(intentXmpp)
    }

    /**
     * Checks the saved login form against the server again. A reply with status "0" logs the user
     * out; any other status connects chat using the reply's aux and id. With no saved form, it
     * connects with a random 15-character user and an empty password. With a form of origin type
     * "4", or an anonymous login, nothing is sent and nothing connects.
     */
    fun verifyLoginData(activity: Activity, menuHelper: MenuHelper): Unit {
        val dataFormLogin = dataManager.getDataFormLogin()
        val dataLogin = dataManager.dataLogin
        if (dataFormLogin != null) {
            if (dataFormLogin.get("cdTipoLoginOrigem").toString() != "4" && dataLogin.tipoLogin != "anonimo") {
                // put changes the map returned by getDataFormLogin itself before the map is sent.
                dataFormLogin.put("cdTipoOrigem", "6")
                RetrofitGenerator
                    .getBaseInterfaceApi()
                    .requestWS(GenericModel().login(dataFormLogin))
                    .enqueue(object : Callback<GenericResponseEnvelope> {
                        override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                            Log.e("sendLogin", t.message.toString())
                        }
                        override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                            // An empty body, like a network failure, ends quietly: no toast, no
                            // logout and no connection.
                            val res = response.body() ?: return;
                            val data = res.body.loginResponse.loginResult
                            if (data.status == "0") {
                                Toast.makeText(activity, "Erro ao validar login: " + data.msg, Toast.LENGTH_SHORT).show()
                                // Passes the application's DataManager, reached through MvpApp,
                                // rather than this service's own field.
                                logout((activity.application as MvpApp).dataManager, menuHelper)
                            } else {
                                // The user name is data.aux with a fixed suffix appended, and
                                // data.id is passed as the password.
                                connectXmpp(activity, data.aux + "@xmpp.example/5.25", data.id);
                            }
                        }
                    })
            }
        } else {
            connectXmpp(activity, Utils.randomString(15), "")
        }
    }

    /**
     * Marks the session as logged out and replaces the stored record with an empty LoginModel, so
     * later reads of dataLogin see blank fields. Only then does menuHelper recheck the menu
     * layout, so it sees the logged-out state. The DataManager is a parameter, so the caller
     * chooses which instance is cleared.
     */
    public fun logout(dataManager: DataManager, menuHelper: MenuHelper): Unit {
        dataManager.setLoggedOut()
        dataManager.setDataLogin(LoginModel())
        menuHelper.checkMenuLayout()
    }
}
