/*
 * Drives a ride's chat end to end under Robolectric. Before each test a ride is created on the
 * server for the logged-in user and set to status 19. After each test it is set back to status 0.
 * The test follows the ride from MainActivity and opens ChatActivity from the chat button, then
 * sends a message and checks that it is both listed and stored. It then writes a reply as the
 * driver through the service and delivers that reply to FirebaseService as a push.
 */
package net.midemex.company

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.logIn
import net.midemex.model.ChatModel
import net.midemex.model.GenericModel
import net.midemex.service.FirebaseService
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()
    private lateinit var ride: String

    @Before
    fun rideWithADriver() {
        // host and logIn must run first, because Ws.requestRide reads the user id from
        // app.dataManager.dataLogin.
        host(app)
        logIn(app)
        ride = Ws.requestRide(app, "Rua do Chat, 1")
        Ws.setStatus(ride, 19)
    }

    /**
     * The ride is set to status 0 after every test, failed or not, so the seed user is not left
     * with an open ride.
     */
    @After
    fun endTheRide() = Ws.setStatus(ride, 0)

    /**
     * Reads back every message the server holds for this ride, in the service's order. The driver
     * check below takes the last one.
     */
    private fun stored(): List<ChatModel> =
        Ws.call(GenericModel().loadMsgChat(mapOf<String, Any>("cdCorrida" to ride))).msgChatResponse.chatMsgResult

    @Test
    fun aMessageIsSentShownAndStoredAndTheDriversArrivesAsStatus17() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().followRide(ride)
        // The chat button is clicked only after the app tracks this very ride and MainActivity has
        // reached step 3.
        waitUntil { app.solicitationService.currentIdRide == ride && main.get().currentStep == "3" }
        main.get().findViewById<View>(R.id.floatChat).performClick()
        val intent = started(main.get(), ChatActivity::class.java)
        // MainActivity is paused before the chat screen is built from the intent captured by
        // started.
        main.pause()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        val text = chat.findViewById<EditText>(R.id.textChatMessage)
        val list = chat.findViewById<RecyclerView>(R.id.list_recyclerview)

        // An empty field gives only the toast; the single stored message checked below shows
        // nothing was sent.
        chat.findViewById<Button>(R.id.btnSend).performClick()
        assertEquals(app.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast())

        text.setText("Estou na esquina")
        chat.findViewById<Button>(R.id.btnSend).performClick()
        waitUntil { rows(list).any { "Estou na esquina" in it } }
        assertEquals("", text.text.toString())
        // The passenger's own message is stored with status 18, and at this point it is the ride's
        // only message.
        assertEquals(listOf(18 to "Estou na esquina"), stored().map { it.cdStatus to it.dsMsg })

        // the driver writes through the service, which pushes the message to the phone
        Ws.call(GenericModel().registraMsgApp(mapOf<String, Any>("cdCorrida" to ride, "cdStatus" to 17, "dsMsg" to "Chego em 2 minutos")))
        // The driver's message is read back so the push below can carry exactly what the server
        // stored.
        val driver = stored().last()
        assertEquals(17, driver.cdStatus)
        // The push data copies the stored message: its sender goes in c0 and its text in c1, under
        // the ride id and a fixed time.
        val push = RemoteMessage.Builder("app").setData(mapOf("tipo" to "status_corrida", "status" to "17", "id" to ride,
            "dt" to "2024-05-10 14:30:00", "c0" to driver.dsUsuario, "c1" to driver.dsMsg)).build()
        Robolectric.buildService(FirebaseService::class.java).create().get().onMessageReceived(push)
        waitUntil { rows(list).any { "Chego em 2 minutos" in it } }
        // The app's chat list holds the typed message (18) followed by the pushed one (17), so the
        // push appended to the list.
        assertEquals(listOf(18, 17), app.solicitationService.arrayChat.map { it.cdStatus })
    }
}
