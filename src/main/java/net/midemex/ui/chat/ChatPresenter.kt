/*
 * Binds the shared chat list to a RecyclerView and sends new messages to a web service.
 * getChatMessages must run first, because it points myList at the service's arrayChat and sets the
 * lateinit recyclerView and listAdapter. sendChatMessage builds a request from login and config
 * data, wraps it with GenericModel.registraMsgApp and enqueues it through Retrofit. On an accepted
 * status it clears the input and appends a locally built, time-stamped ChatModel. insertMessage
 * adds a message to the adapter, copies the adapter's list back to the service and scrolls to the
 * end.
 */
package net.midemex.ui.chat

import android.app.Activity
import android.util.Log
import android.widget.EditText
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import kotlin.collections.contentDeepToString

import net.midemex.MvpApp
import net.midemex.adapter.ChatListAdapter
import net.midemex.coometas.R
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.ChatModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatPresenter<V: ChatMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager) , ChatMvpPresenter<V> {

    private val TAG = "TAG_CHAT_PRESENTER"

    lateinit var recyclerView: RecyclerView
    lateinit var listAdapter: ChatListAdapter
    /**
     * getChatMessages replaces this with the service's arrayChat, and the adapter is built on that
     * same reference.
     */
    private var myList = ArrayList<ChatModel>()

    override fun getChatMessages(activity: Activity) {

        val solicitationService = (activity.application as MvpApp).solicitationService

        myList = solicitationService.arrayChat

        recyclerView = activity.findViewById(R.id.list_recyclerview)
        listAdapter = ChatListAdapter(myList, activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = listAdapter
        // Scrolls to the last index, size - 1, so the newest message is visible on opening.
        recyclerView.scrollToPosition(solicitationService.arrayChat.size - 1)

        Utils.loaded(activity)

    }

    override fun sendChatMessage(activity : Activity, message: String, idRide : Int) {
        // Stays visible until one of the callbacks below hides it.
        val dialogLoading = ProgressDialog.progressDialog(activity)
        dialogLoading.show()

        val configService = (activity.application as MvpApp).configService
        val dataLogin = dataManager.dataLogin

        // Keys are the field names the service expects. Values come from the logged-in user, the
        // branch and app config, and this call's arguments.
        val map = mapOf<String, Any>(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "dsUsuario" to dataLogin.email,
                "cdFilial" to configService.cdFilial,
                "cdCorrida" to idRide,
                "dsMsg" to message,
                "cdApp" to configService.cdApp
        )

        val envelope = GenericModel().registraMsgApp(map)

        RetrofitGenerator.baseInterfaceApi.requestWS(envelope).enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                // Retrofit's body() is null for unsuccessful HTTP responses. In that case only the
                // dialog is hidden and nothing is shown to the user.
                val res  = response!!.body()

                dialogLoading.hide()

                if(res != null) {

                    val result = res.body.registerChatMsgResponse.registerChatMsgResult

                    // A status of "0" counts as rejected, and its msg is shown. Any other status
                    // counts as accepted.
                    if (result.status == "0") {

                        Toast.makeText(activity, result.msg, Toast.LENGTH_SHORT).show()
                    } else {

                        activity.findViewById<EditText>(net.midemex.R.id.textChatMessage).setText("")

                        // Uses the device clock when the response arrives, formatted as
                        // zero-padded 24-hour time. For example, hour 9 and minute 5 give "09:05".
                        val calendar = Calendar.getInstance()
                        val hours = calendar.get(Calendar.HOUR_OF_DAY)
                        val minutes = calendar.get(Calendar.MINUTE)

                        val chat = ChatModel()
                        // Every message sent from this screen gets cdStatus 18.
                        chat.cdStatus = 18
                        chat.hrMsg = String.format("%02d:%02d", hours, minutes)
                        chat.dsMsg = message

                        insertMessage(chat, activity)

                    }

                }
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // Logs the stack trace first and then the message. The !! means a null Throwable
                // would throw here.
                Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())

                dialogLoading.hide()
            }
        })
    }

    /**
     * Both lateinit fields must already be set by getChatMessages, or the first access throws
     * UninitializedPropertyAccessException.
     */
    fun insertMessage(message: ChatModel, activity: Activity)
    {
        val solicitationService = (activity.application as MvpApp).solicitationService

        listAdapter.updateData(message)
        // Stores the adapter's list on the service, so the next getChatMessages starts from it.
        solicitationService.arrayChat = listAdapter.chatList
        recyclerView.scrollToPosition(solicitationService.arrayChat.size - 1)
    }
}
