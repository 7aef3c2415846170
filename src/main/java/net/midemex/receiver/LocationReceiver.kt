/*
 * Routes incoming broadcasts by their action to screens reached through static instances: location
 * text and activities XML, new chat messages, push messages and jabber ids go to MainActivity,
 * while messages for an open chat go to ChatActivity. Each branch reads its payload from the
 * "message" or "jabberId" extra and calls exactly one method on the target screen.
 */
package net.midemex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.midemex.model.ChatModel
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity
import net.midemex.util.Constants

class LocationReceiver : BroadcastReceiver() {
    private val TAG = "TAG_LOCATION_RECEIVER"

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is dropped here. An action that matches none of the
        // branches below also passes through the when with no effect.
        val action = intent.action ?: return

        when (action) {
            // Location update, or activities XML when the body contains <msg>
            Constants.LOCATION_RECEIVER -> {
                val mainActivity = MainActivity.getInstance()
                val message = intent.getStringExtra("message")!!
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // indexOf returns -1 only when "<msg>" is absent, so a match anywhere sends the
                // text to activitiesXML. For example, "<msg>..." gives 0, which is greater than
                // -1.
                if (message.indexOf("<msg>") > -1) {
                    mainActivity.activitiesXML(message)
                } else {
                    mainActivity.updateMarker(message)
                }
            }
            // New chat message
            Constants.NEW_CHAT_MESSAGE_RECEIVER -> {
                // The as-cast throws if the extra is missing or is not a ChatModel.
                val message = intent.getSerializableExtra("message") as ChatModel
                val mainActivity = MainActivity.getInstance()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mainActivity.newChatMessage(message)
            }
            Constants.PUSH_MESSAGE_RECEIVER -> {
                val mainActivity = MainActivity.getInstance()
                val message = intent.getSerializableExtra("message")!!
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mainActivity.receivedMessage(message)
            }
            Constants.JABBER_ID_RECEIVER -> {
                val mainActivity = MainActivity.getInstance()
                val jid = intent.getStringExtra("jabberId")
                // Without a jabberId extra the broadcast is ignored and registerJabberId is not
                // called.
                if (jid != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mainActivity.registerJabberId(jid)
                }
            }
            Constants.CHAT_MESSAGE_RECEIVER -> {
                val message = intent.getSerializableExtra("message") as ChatModel
                // Unlike NEW_CHAT_MESSAGE_RECEIVER, this message goes to the chat screen's
                // instance and not to MainActivity.
                val chatActivity = ChatActivity.instance
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                chatActivity.insertMessage(message)
            }
        }
    }
}
