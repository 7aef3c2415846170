/*
 * Tests following a requested ride: the screen's status, driver, route and action buttons as the
 * ride's status changes, Firebase pushes received in the foreground and in the background, and
 * status messages sent as XML broadcasts. requested sets up every test: a new passenger requests a
 * cash ride from the map, and the screen waits in step 3 with its searching status. push sets the
 * importance of the app's process before it hands the message to a new FirebaseService. xmpp sends
 * the broadcast that the channel's messages come by.
 */
package net.midemex.ride

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.opened
import net.midemex.service.FirebaseService
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Jobs 16–17: following the ride and the ride's events by push and by the XMPP channel. */
@RunWith(RobolectricTestRunner::class)
class FollowRideTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun setUpHost() = host(app)

    /**
     * The text of a TextView on the main screen, as a String for comparisons.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A ride requested from the map with cash; the screen follows it. */
    private fun requested(): Pair<MainActivity, String> {
        newPassenger(app)
        val main = openMap(app)
        // The pickup comes from geocoding the map's centre, and the Next button needs it.
        waitUntil { main.mapHelper.initAddressModel.completeAddress == "Praça da Sé, 100" }
        main.findViewById<View>(R.id.btnMainNext).performClick()
        // Next selects a category; the payment step comes after it.
        waitUntil { app.attendanceService.categorySelected != null }
        main.findViewById<View>(R.id.btnPayment).performClick()
        // The payment list is built without a launch intent, and main.checkPayment applies the
        // tapped choice instead of a replayed result.
        val pay = Robolectric.buildActivity(net.midemex.ui.payment.PaymentActivity::class.java).setup().get()
        waitUntil { tapRow(pay, "Dinheiro") }
        main.checkPayment()
        opened(main, net.midemex.ui.payment.PaymentActivity::class.java)
        main.findViewById<View>(R.id.btnRequest).performClick()
        // Both the step and the status text must change, which shows the request reached the
        // server and the screen is now following it.
        waitUntil { main.currentStep == "3" && main.text(R.id.textStatusTop) == "Procurando motorista" }
        return main to app.solicitationService.currentIdRide
    }

    private fun push(foreground: Boolean, vararg data: Pair<String, String>) {
        // The only running process listed is the app's own, marked foreground or cached, so the
        // push handling sees the state the test wants.
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).apply {
            importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        // A new service for each push, created but not started; onMessageReceived is called
        // directly with a message built from the data pairs.
        val service = Robolectric.buildService(FirebaseService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.example").setData(mapOf(*data)).build())
    }

    /**
     * The message goes in the "message" extra of the broadcast that the main screen listens to.
     */
    private fun xmpp(xml: String) = app.sendBroadcast(Intent("net.midemex.update.location").putExtra("message", xml))

    @Test
    fun theRideIsFollowedWithItsDriverRouteAndButtons() {
        ShadowChoreographer.setPaused(true) // animations go with the looper's clock, not at once
        val (main, ride) = requested()
        // The map's recorded shapes and markers, used to check the pickup pulse, the route and the
        // driver marker.
        val map = main.mapHelper.mMap.host()
        assertTrue(map.circles.isNotEmpty()) // while it waits for a driver, a pulse at the pickup
        ShadowChoreographer.setPaused(false) // and at once again

        driverSets(ride, 19)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // the next status poll
        waitUntil { main.text(R.id.textStatusTop) == app.getString(R.string.taxi_on_the_way) }
        waitUntil { map.circles.isEmpty() } // the pulse has faded and gone
        // The driver's name comes from a view in another module's R.
        assertTrue(main.text(net.midemex.coometas.R.id.driverName).isNotEmpty())
        // The route and the driver marker come after the driver's position, so the test waits for
        // both.
        waitUntil { map.polylines.isNotEmpty() && main.mMainPresenter.driverMarker != null }

        fun fab(id: Int) = main.findViewById<View>(id).performClick()
        fab(R.id.floatInfo)
        assertTrue(opened(main, RideDetailsActivity::class.java))
        fab(R.id.floatChat)
        assertTrue(opened(main, ChatActivity::class.java))
        fab(R.id.floatRating)
        assertTrue(opened(main, RatingActivity::class.java))
        // Granted before the call button is tapped, so the tap can start a call intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE)
        fab(R.id.floatCall)
        assertEquals(Intent.ACTION_CALL, shadowOf(main).nextStartedActivity.action)
        fab(R.id.floatCancel)
        // The cancel button asks for confirmation first; the cancel screen opens only after the
        // positive answer.
        answer(BUTTON_POSITIVE)
        assertTrue(opened(main, CancelActivity::class.java))

        // the ride ends: the driver's next position answers Status 2 with an empty Msg
        driverSets(ride, 5)
        main.mMainPresenter.handlerStatusRide.removeCallbacksAndMessages(null) // its status poll comes later
        // The flag is cleared so that the wait below sees it set by this ride's end and not by an
        // earlier state.
        main.mapHelper.noDriverPosition = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { main.mapHelper.noDriverPosition }
    }

    @Test
    fun pushInTheForegroundRefreshesTheRideAndInTheBackgroundIsANotification() {
        val (main, ride) = requested()
        // The server's status is set to match the pushed status 3 before the push arrives.
        driverSets(ride, 3)
        push(true, "tipo" to "status_corrida", "status" to "3", "id" to ride, "title" to "Motorista no local")
        waitUntil { main.text(R.id.textStatusTop) == "Motorista no local" }
        // In the foreground, the push changes the status text and also shows a dialog.
        assertTrue(dialogText().contains(app.getString(R.string.taxi_arrived)))

        // In the background the same kind of push posts a notification instead of changing the
        // screen.
        push(false, "tipo" to "status_corrida", "status" to "5", "id" to ride, "c0" to "0",
            "title" to "Corrida finalizada", "body" to "Obrigado")
        // The latest notification is the one this push posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Corrida finalizada", shadowOf(notification).contentTitle)
        // The notification's PendingIntent holds the intent that reopens main, and main opened
        // with it starts at step 1.
        val opened = shadowOf(notification.contentIntent).savedIntent
        val again = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertEquals("1", again.currentStep)
    }

    @Test
    fun statusEventsFromTheXmppChannel() {
        val (main, ride) = requested()
        // This message carries the ride id along with a sender and a text, and it makes the chat
        // bubble visible.
        xmpp("<msg><st>17</st><dt>2024-01-01 10:00:00</dt><c>$ride</c><c>Carlos</c><c>Cheguei</c></msg>")
        waitUntil { main.findViewById<View>(R.id.buttonBubbleChat).visibility == View.VISIBLE }

        xmpp("<msg><st>5</st><c>$ride</c><c>1</c><c>$ride</c></msg>")
        // peek leaves the started activity queued; the wait ends once it was started with request
        // code 18.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult()?.requestCode == 18 }

        // A cancel for the ride shows a dialog, and answering it brings the screen back to step 1.
        xmpp("<msg><st>0</st><c>$ride</c></msg>")
        waitUntil { dialogText().contains(app.getString(R.string.canceled_ride)) }
        answer(BUTTON_POSITIVE)
        assertEquals("1", main.currentStep)

        // The acceptance dialog includes the server's explanatory text; answering it returns the
        // screen to following the ride in step 3.
        xmpp("<msg><st>19</st><c>$ride</c></msg>")
        waitUntil { dialogText().contains(app.getString(R.string.ride_accepted)) }
        assertTrue(dialogText().contains("Um motorista aceitou sua corrida. Acompanhe a corrida"))
        answer(BUTTON_POSITIVE)
        waitUntil { main.currentStep == "3" }

        // A push with status 32 shows its body in a dialog.
        push(true, "tipo" to "status_corrida", "status" to "32", "id" to ride, "title" to "Aprovação", "body" to "Aguarde a empresa")
        waitUntil { dialogText().contains("Aguarde a empresa") }
    }
}
