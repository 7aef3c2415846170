/*
 * Robolectric tests of the app's XMPP channel against a live server, whose address comes from the
 * xmpp.host system property. Robolectric records service starts without running them, so runStarts
 * delivers each started intent to one ConnectXmpp controller and creates it on the first start.
 * mainOnline sets up the host and the map screen, delivering starts while it polls, and waits
 * until a jabberId is stored. driverSends then logs in a second account and sends a chat message
 * to that JID. After each test the service is destroyed, that account is disconnected and the API
 * override is cleared.
 */
package net.midemex.xmpp

import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.network.BaseInterfaceApi
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.service.ConnectXmpp
import net.midemex.shownTexts
import net.midemex.stubs.maps.MapsHost.ShadowBitmapDescriptorFactory
import net.midemex.stubs.maps.MapsHost.ShadowGoogleMap
import net.midemex.stubs.maps.MapsHost.ShadowMarker
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.net.InetAddress

/** The XMPP channel against the prosody that .ci/run starts: login, JID registration, messages. */
@RunWith(RobolectricTestRunner::class)
class XmppChannelTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()
    /**
     * Null until the first start. Later starts reuse the same service.
     */
    private var service: ServiceController<ConnectXmpp>? = null
    /**
     * Counts the start ids handed out so far; the first start gets 1.
     */
    private var starts = 0
    private var driver: XMPPTCPConnection? = null

    @After
    fun stop() {
        service?.destroy()
        driver?.disconnect()
        // Removes the recording proxy that the login test puts into RetrofitGenerator, so later
        // tests do not go through it.
        RetrofitGenerator.baseInterfaceApi = null
    }

    /** The host's part: every start of ConnectXmpp that the app asked for goes to one service. */
    private fun runStarts() = generateSequence { shadowOf(app).nextStartedService }.forEach {
        // Later intents go to the existing service through withIntent. startCommand passes flags 0
        // and the next id, so one instance sees ids 1, 2, 3 and so on.
        service = (service?.withIntent(it) ?: Robolectric.buildService(ConnectXmpp::class.java, it).create())
            .startCommand(0, ++starts)
    }

    /** The map screen, not logged in, once its XMPP session is up. */
    private fun mainOnline(): MainActivity {
        host(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Starts are delivered inside the wait because the service can be asked to start again
        // while the session comes up.
        waitUntil { runStarts(); !app.dataManager.jabberId.isNullOrEmpty() }
        return main
    }

    /** The ride service's side: another account sends a chat message to the app's JID. */
    private fun driverSends(body: String) {
        // Connects to domain chat.example as account u2 with TLS off, resolving the host address
        // from the xmpp.host property.
        val conn = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("chat.example")
            .setHostAddress(InetAddress.getByName(System.getProperty("xmpp.host")))
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
            .setUsernameAndPassword("u2", "2").build())
        // Kept so that stop() disconnects it after the test.
        driver = conn
        conn.connect().login()
        conn.sendStanza(conn.stanzaFactory.buildMessageStanza()
            .to(app.dataManager.jabberId).ofType(Message.Type.chat).setBody(body).build())
    }

    @Test
    fun aPositionFromAnotherAccountShowsAsACarOnTheMap() {
        // The last position is stored before the map screen opens, close to the position that is
        // sent below.
        app.dataManager.setLastLat(-23.5505)
        app.dataManager.setLastLng(-46.6333)
        val main = mainOnline()
        // the presenter moves cars once its first vehicle search has answered (the fleet is shown)
        waitUntil { main.mMainPresenter.arrayMarkers.isNotEmpty() }
        // The coordinates -23.549 and -46.634 in this message are the marker position that the
        // wait below looks for.
        driverSends("""[{"cp":301,"cf":"330","lt":-23.549,"lg":-46.634,"cs":90,"fx":1,"tv":1}]""")
        val map = Shadow.extract<ShadowGoogleMap>(main.mapHelper.mMap)
        waitUntil {
            // The marker must also carry the icon built from main.icon_car, which is read back
            // through the shadow factory's sourceOf.
            map.markers.any { it.position == LatLng(-23.549, -46.634) && main.icon_car ==
                ShadowBitmapDescriptorFactory.sourceOf(Shadow.extract<ShadowMarker>(it).props["Icon"] as BitmapDescriptor) }
        }
    }

    @Test
    fun aStatusMessageReachesTheRideStatusHandling() {
        mainOnline()
        // The wait passes once the latest dialog's view shows canceled_ride. With no dialog yet,
        // let gives null, which is not true, so the wait keeps polling.
        driverSends("<msg><st>0</st><c>42</c></msg>")
        val title = app.getString(R.string.canceled_ride)
        waitUntil { ShadowDialog.getLatestDialog()?.let { title in shownTexts(it.window!!.decorView) } == true }
    }

    @Test
    fun afterLoginTheJidIsStoredAndRegistered() {
        val registered = mutableListOf<String>()
        // The real API is kept. A proxy over BaseInterfaceApi records the dataAttribute of every
        // registerJabberId body and then forwards the call to the real API unchanged.
        val api = RetrofitGenerator.getBaseInterfaceApi()
        RetrofitGenerator.baseInterfaceApi = Proxy.newProxyInstance(BaseInterfaceApi::class.java.classLoader,
            arrayOf(BaseInterfaceApi::class.java)) { _, method, args ->
            (args[0] as? RequestGenericEnvelope)?.body?.registerJabberId?.let { registered += it.dataAttribute }
            method.invoke(api, *args)
        } as BaseInterfaceApi

        host(app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edtLoginEmail).setText("passageiro@exemplo.com")
        login.findViewById<EditText>(R.id.edtLoginPassword).setText("123456")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // Login sets loggedInMode, and the map screen built next starts XMPP.
        waitUntil { app.dataManager.loggedInMode!! }
        Robolectric.buildActivity(MainActivity::class.java).setup()

        waitUntil {
            runStarts()
            val jid = app.dataManager.jabberId
            listOf("u1@chat.example/5.25", jid).all { id -> registered.any { "<dsJabberID>$id</dsJabberID>" in it } }
        }
    }
}
