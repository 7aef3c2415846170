/*
 * Runs the chat screen for one ride. It connects a presenter to the chat list held by the
 * application's solicitation service and sends typed text through that presenter. It also exposes
 * a static instance and a public insertMessage, so a ChatModel can be added from outside the
 * activity. onCreate must run before any other member, because it sets the lateinit fields,
 * including instance. solicitationService.chatOpen is true from onCreate until finish, and
 * chatReceiver listens for push and chat broadcasts between onResume and onPause.
 */
package net.midemex.ui.chat

import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.ChatModel
import net.midemex.receiver.LocationReceiver
import net.midemex.service.SolicitationService
import net.midemex.util.Constants

class ChatActivity : AppCompatActivity(), ChatMvpView {

    private lateinit var dataManager: DataManager
    private lateinit var mChatPresenter: ChatPresenter<ChatMvpView>
    lateinit var chatReceiver: LocationReceiver
    private lateinit var solicitationService: SolicitationService

    companion object
    {
        // Reassigned on every onCreate, so it holds the most recently created chat activity.
        // Reading it before any onCreate throws UninitializedPropertyAccessException.
        lateinit var instance: ChatActivity
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        instance = this

        setContentView(R.layout.activity_chat)

        dataManager = (this.application as MvpApp).dataManager
        mChatPresenter = ChatPresenter(dataManager)
        mChatPresenter.onAttach(this)

        chatReceiver = LocationReceiver()

        solicitationService = (this.application as MvpApp).solicitationService
        // Stays true until finish sets it back to false.
        solicitationService.chatOpen = true

        // Defaults to 0 when the extra is missing. Both listeners below capture this value, so
        // every send from this screen uses the same ride.
        val idRide = intent.getIntExtra("idRide", 0)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // This must run before either send listener can fire. It creates the presenter's adapter
        // and RecyclerView, which insertMessage needs after a successful send.
        getChatMessages()

        findViewById<Button>(R.id.btnSend).setOnClickListener {
            sendChatMessage(idRide)
        }

        // Sends only on the Enter key's release, so one press sends once. Returning true consumes
        // that event, and other keys return false so normal typing continues.
        findViewById<EditText>(R.id.textChatMessage).setOnKeyListener{
            _, keyCode, event ->
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_UP)) {
                    sendChatMessage(idRide)
                    return@setOnKeyListener true
                }
                false
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(chatReceiver, IntentFilter(Constants.PUSH_MESSAGE_RECEIVER))
        registerReceiver(chatReceiver, IntentFilter(Constants.CHAT_MESSAGE_RECEIVER))
    }

    override fun onPause() {
        if(::chatReceiver.isInitialized)
            unregisterReceiver(chatReceiver)

        super.onPause()
    }

    override fun finish() {
        super.finish()
        solicitationService.chatOpen = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getChatMessages()
    {
        mChatPresenter.getChatMessages(this)
    }

    private fun sendChatMessage(idRide : Int)
    {
        val textMessage = findViewById<EditText>(R.id.textChatMessage)
        val message = textMessage.text.toString()
        // Only an exact empty string is rejected, so text made only of spaces is still sent.
        if(message == "")
            Toast.makeText(this, resources.getString(R.string.enter_message), Toast.LENGTH_SHORT).show()
        else
            mChatPresenter.sendChatMessage(this, message, idRide)
    }

    /**
     * Requires getChatMessages to have run, because the presenter's adapter and RecyclerView are
     * set there.
     */
    fun insertMessage(message : ChatModel)
    {
        mChatPresenter.insertMessage(message, this)
    }
}
