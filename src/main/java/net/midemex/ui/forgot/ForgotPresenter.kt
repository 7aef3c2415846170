/*
 * Sends the request through the shared Retrofit API and turns the reply into a call on one of the
 * view's three methods. Retrofit on Android delivers enqueue callbacks on the main thread, so the
 * view can update its UI directly.
 */
package net.midemex.ui.forgot

import android.util.Log

import net.midemex.data.DataManager
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPresenter<V : ForgotMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager), ForgotMvpPresenter<V> {

    /**
     * The call runs asynchronously. A network failure or an empty answer is shown as an error.
     */
    override fun sendRequest(model: RequestGenericEnvelope) {

        RetrofitGenerator.getBaseInterfaceApi().requestWS(model).enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("sendLogin", t!!.message.toString())
                // Every transport failure shows the same fixed message, and the throwable's text
                // goes only to the log.
                mvpView!!.errorResponse("Erro ao recuperar a senha")
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, forgotResponse: Response<GenericResponseEnvelope>?) {
                // Retrofit returns a null body for non-2xx replies as well as empty ones, so both
                // of these reach the error branch.
                val forgotEnvelope = forgotResponse!!.body()

                if (forgotEnvelope == null) mvpView!!.errorResponse("Erro ao recuperar a senha")
                else {
                    // Status "0" shows the service's message as an error. Status "1" goes to login
                    // with the service's message, or "Sucesso" when that is null. Any other value
                    // opens confirmation: for example, status "2" or an empty string calls
                    // openConfirmationActivity.
                    if (forgotEnvelope.body.forgotResponseModel.forgotResult.status == "0") {
                        mvpView!!.errorResponse(forgotEnvelope.body.forgotResponseModel.forgotResult.msg)
                    } else if (forgotEnvelope.body.forgotResponseModel.forgotResult.status == "1") {
                        if (forgotEnvelope.body.forgotResponseModel.forgotResult.msg != null) {
                            mvpView!!.openLoginActivity(forgotEnvelope.body.forgotResponseModel.forgotResult.msg)
                        } else {
                            mvpView!!.openLoginActivity("Sucesso")
                        }
                    } else {
                        mvpView!!.openConfirmationActivity()
                    }

                }
            }
        })

    }
}
