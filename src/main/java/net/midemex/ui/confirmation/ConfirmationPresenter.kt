/*
 * Sends the resend-confirmation envelope through Retrofit and turns the reply into a call on the
 * attached view. enqueue runs the request asynchronously, and the callbacks reach the view through
 * mvpView, so onAttach must come before sendRequest.
 */
package net.midemex.ui.confirmation

import android.util.Log
import net.midemex.data.DataManager
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmationPresenter<V: ConfirmationMvpView>
constructor(dataManager: DataManager): BasePresenter<V>(dataManager), ConfirmationMvpPresenter<V>{
    override fun sendRequest(model: RequestGenericEnvelope) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(model).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A network failure is logged and shown as an error.
                Log.e("sendLogin", t!!.message.toString())
                mvpView!!.errorResponse("Erro ao reenviar o e-mail")
            }
            override fun onResponse(call: Call<GenericResponseEnvelope>?, confirmationResponse: Response<GenericResponseEnvelope>?) {
                val response: GenericResponseEnvelope? = confirmationResponse!!.body()

                // A null body, as Retrofit gives for a non-2xx reply, is shown as an error.
                if (response == null) mvpView!!.errorResponse("Erro ao reenviar o e-mail")
                else {
                    // Status "0" means failure, and its msg is shown as an error. Any other status
                    // counts as success: status "1" with msg null leads to
                    // openLoginActivity("Sucesso"), while status "1" with msg "ok" passes "ok"
                    // instead.
                    if (response.body.confirmationResponseModel.confirmationResult.status == "0") {
                        (mvpView!!).errorResponse(response.body.confirmationResponseModel.confirmationResult.msg)
                    }else if (response.body.confirmationResponseModel.confirmationResult.msg != null) {
                        (mvpView!!).openLoginActivity(response.body.confirmationResponseModel.confirmationResult.msg)
                    }else {
                        (mvpView!!).openLoginActivity("Sucesso")
                    }
                }
            }
        })
    }
}
