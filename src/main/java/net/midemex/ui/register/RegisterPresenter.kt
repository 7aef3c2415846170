/*
 * Sends a registration request through the shared Retrofit API and turns the asynchronous reply
 * into view actions. A failed call or a status of "0" reports an error. Otherwise, a complete
 * registration stores the new user id and form data, then loads login data through UserService,
 * whose callback goes to finishLogin. An incomplete registration opens the confirmation screen
 * instead.
 */
package net.midemex.ui.register

import android.app.Activity
import android.util.Log
import net.midemex.data.DataManager
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterPresenter<V: RegisterMvpView>(dataManager: DataManager, configService: ConfigService): BasePresenter<V>(dataManager), RegisterMvpPresenter<V> {
    private val userService = UserService(dataManager, configService)
    /**
     * data is the form map saved after a complete registration, and completeRegister picks the
     * login path or the confirmation path.
     */
    override fun sendRegister(data: MutableMap<String, Any>, model: RequestGenericEnvelope, completeRegister: Boolean, activity: Activity) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(model).enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("sendRegister", t!!.message.toString())
                mvpView!!.errorRegister("Erro ao cadastrar")
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val registerResponse = response!!.body()
                // A null body, as Retrofit gives for unsuccessful responses, ends here with no
                // view callback.
                if (registerResponse != null) {
                    val result = registerResponse.body.registerResponseModel.registerResult
                    Log.d("USER REGISTER: ", result.toString())
                    if (result.status == "0")
                        mvpView!!.errorRegister(result.msg)
                    else {
                        if (completeRegister) {
                            val idUser = result.id
                            dataManager.saveId(idUser)
                            dataManager.setDataFormLogin(data)
                            // The id and form data are stored before setLoginData runs, and its
                            // result is handed to finishLogin.
                            userService.setLoginData(activity, idUser, "comum") { finishLogin(it) }
                        } else {
                            mvpView!!.openConfirmActivity()
                        }
                    }
                }

            }
        })
    }

    /**
     * Only a successful result marks the session logged in. An extra equal to "showAuthorizations"
     * passes true to the main screen, any other value passes false, and an unsuccessful result
     * does nothing.
     */
    fun finishLogin (returned: ReturnModel) {
        if (returned.success) {
            dataManager.setLoggedIn()
            mvpView!!.openMainActivity(returned.extra == "showAuthorizations")
        }
    }
}
