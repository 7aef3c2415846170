/*
 * Sends login requests asynchronously through the shared Retrofit web-service interface and turns
 * each response status into a view callback. On success, both login paths store the returned id,
 * start an XMPP connection and hand off to UserService.setLoginData with finishLogin as the
 * callback. Only when that callback reports success is the user marked logged in and the main
 * screen opened. A network failure always shows the localized login_error text.
 */
package net.midemex.ui.login

import android.app.Activity
import android.util.Log
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter<V : LoginMvpView>(dataManager: DataManager, configService: ConfigService) : BasePresenter<V>(dataManager), LoginMvpPresenter<V> {

    /**
     * Built from the presenter's own DataManager and ConfigService, and shared by both login paths
     * for the XMPP connection and login-data setup.
     */
    private val userService = UserService(dataManager, configService)

    /**
     * The same map is serialized into the request and, on success, persisted through
     * setDataFormLogin. Its keys also prefill registration, and a missing key reaches
     * openRegisterActivity as the text "null".
     */
    override fun startLogin(data: MutableMap<String, Any?>, activity: Activity) {
        val json = GenericModel().login(data)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(json).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // The exception detail only goes to the log. The user sees the generic login_error
                // string instead.
                Log.e("sendLogin", t!!.message.toString())
                mvpView!!.errorResponse(activity.getString(R.string.login_error))
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, loginResponse: Response<GenericResponseEnvelope>?) {
                // A null body, as Retrofit returns for non-2xx responses, makes this callback do
                // nothing, so the view gets no call at all.
                val loginEnvelope = loginResponse!!.body()
                if (loginEnvelope != null) {
                    // Status "0", status "1" and any other value each pick one branch. For
                    // example, status "2" opens the confirmation screen.
                    when (loginEnvelope.body.loginResponse.loginResult.status) {
                        "0" -> {
                            // On status "0", any origin other than "1" goes to registration,
                            // prefilled from the request map. Origin "1" shows the server's
                            // message instead.
                            if (data["cdTipoLoginOrigem"] != "1")
                                mvpView!!.openRegisterActivity(data["dsNome"].toString(), data["dsLogin"].toString(), data["cdTipoLoginOrigem"].toString(), data["providerUserId"].toString())
                            else
                                mvpView!!.errorResponse(loginEnvelope.body.loginResponse.loginResult.msg)
                        }
                        "1" -> {
                            val id = loginEnvelope.body.loginResponse.loginResult.id
                            val aux = loginEnvelope.body.loginResponse.loginResult.aux

                            // The id and request map are saved before setup starts, and they stay
                            // saved even if finishLogin later reports failure.
                            dataManager.saveId(id)
                            dataManager.setDataFormLogin(data)

                            // The XMPP identity is the server's aux value joined to a fixed
                            // suffix, paired with the returned id.
                            userService.connectXmpp(activity, "$aux@chat.example/5.25", id)
                            // finishLogin is passed as a bound reference. The label "comum" sets
                            // this path apart from the anonymous one, which passes "anonimo".
                            userService.setLoginData(activity, id, "comum", ::finishLogin)
                        }
                        else -> mvpView!!.openConfirmationActivity()
                    }

                }
            }
        })
    }

    /**
     * This is the setLoginData callback. An unsuccessful result is ignored, so the view receives
     * no call.
     */
    fun finishLogin(returned: ReturnModel) {
        if (returned.success) {
            dataManager.setLoggedIn()
            // Only an extra exactly equal to "showAuthorizations" passes true. Any other value, or
            // null, passes false.
            mvpView!!.openMainActivity(returned.extra == "showAuthorizations")
        }
    }

    /**
     * The caller builds the whole request envelope. The reply is read from the anonymous-login
     * fields rather than the regular ones.
     */
    override fun sendAnonymousLogin(activity: Activity, model: RequestGenericEnvelope) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(model).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())
                mvpView!!.errorResponse(activity.getString(R.string.login_error))
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, loginResponse: Response<GenericResponseEnvelope>?) {
                val loginEnvelope = loginResponse!!.body()
                if (loginEnvelope != null) {
                    val loginResult = loginEnvelope.body.loginAnonymousResponse.loginAnonimoResult
                    // Unlike startLogin, only "0" counts as an error here, and every other status
                    // is treated as success.
                    if (loginResult.status == "0") {
                        mvpView!!.errorResponse(loginEnvelope.body.loginAnonymousResponse.loginAnonimoResult.msg)
                    } else {
                        val id = loginEnvelope.body.loginAnonymousResponse.loginAnonimoResult.id

                        dataManager.saveId(id)
                        // A random 15-character string serves as the XMPP identity. It is passed
                        // with an empty id rather than the saved one.
                        val idXmpp = Utils.randomString(15)
                        userService.connectXmpp(activity, idXmpp, "")
                        // This is the same hand-off as the regular path, so finishLogin alone
                        // decides whether the main screen opens.
                        userService.setLoginData(activity, id, "anonimo", ::finishLogin)
                    }
                }
            }
        })
    }
}
