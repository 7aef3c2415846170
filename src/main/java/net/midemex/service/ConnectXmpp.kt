/*
 * Runs one XMPP session as an Android service. Each start hands the credentials to connect on a
 * new thread. connect is synchronized, so starts run one after another, and it returns early when
 * the same credentials are already logged in. A successful login stores and broadcasts the
 * session's JID, and an incoming-chat listener broadcasts each message body.
 */
package net.midemex.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import net.midemex.MvpApp
import net.midemex.util.Constants
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate
import java.net.InetAddress

/**
 * Keeps the XMPP session. Started with the extras "user" (a full JID, or a bare name for an
 * anonymous login) and "pwd"; the server comes from the system properties xmpp.host, xmpp.port,
 * xmpp.domain and xmpp.security. Broadcasts the session's JID and every chat message received.
 */
class ConnectXmpp : Service() {

    private val TAG = "TAG_XMPP"
    private var connection: XMPPTCPConnection? = null
    private var credentials: Pair<String, String>? = null

    override fun onBind(intent: Intent?): IBinder = LocalBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a user there is nothing to connect, and the service asks not to be restarted. A
        // sticky restart delivers a null intent, which also ends here.
        val user = intent?.getStringExtra("user") ?: return START_NOT_STICKY
        val pwd = intent.getStringExtra("pwd") ?: ""
        // Connecting does a name lookup and network I/O, which Android forbids on the main thread.
        Thread { connect(user, pwd) }.start()
        return START_STICKY
    }

    override fun onDestroy() {
        Thread { connection?.disconnect() }.start()
        super.onDestroy()
    }

    @Synchronized
    private fun connect(user: String, pwd: String) {
        if (credentials == Pair(user, pwd) && connection?.isAuthenticated == true) return
        connection?.disconnect()
        // The credentials are recorded before the attempt and cleared on failure, so retrying the
        // same credentials after an error connects again.
        credentials = Pair(user, pwd)
        try {
            // A bare name has no account: it logs in anonymously and becomes the resource.
            val anonymous = !user.contains("@")
            val jid = if (anonymous) null else JidCreate.from(user)
            // For "user@host/res" the domain is host, the resource is res and the login name is
            // user. A bare name takes its domain from xmpp.domain and becomes the resource itself.
            val domain = jid?.domain?.toString() ?: System.getProperty("xmpp.domain", "chat.example")
            // SecurityMode.valueOf needs an exact constant name. Any other xmpp.security value
            // throws and lands in the catch.
            val builder = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(domain)
                .setHostAddress(InetAddress.getByName(System.getProperty("xmpp.host", domain)))
                .setPort(Integer.getInteger("xmpp.port", 5222))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.valueOf(System.getProperty("xmpp.security", "ifpossible")))
                .setResource(jid?.resourceOrNull?.toString() ?: user)
            if (anonymous) builder.performSaslAnonymousAuthentication()
            else builder.setUsernameAndPassword(jid!!.localpartOrNull.toString(), pwd)

            val conn = XMPPTCPConnection(builder.build())
            // The listener is added before login, so messages that arrive right after login are
            // caught.
            ChatManager.getInstanceFor(conn).addIncomingListener { _, message, _ ->
                sendBroadcast(Intent(Constants.LOCATION_RECEIVER).putExtra("message", message.body))
            }
            conn.connect().login()
            connection = conn

            val jabberId = conn.user.toString()
            (application as MvpApp).dataManager.setJabberId(jabberId)
            sendBroadcast(Intent(Constants.JABBER_ID_RECEIVER).putExtra("jabberId", jabberId))
        } catch (e: Exception) {
            credentials = null
            Log.e(TAG, "connect $user: $e")
        }
    }
}
