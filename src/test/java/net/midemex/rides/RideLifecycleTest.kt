/*
 * Robolectric tests of one ride after it is requested: its details screen with driver and status
 * history, cancelling it, and rating it once it ends. Each test gets its own user in setUp,
 * requests a ride with request(app) and moves its status on the server with driverSets. Running
 * rides are ended after each test, so the next one starts without any. Screens are built directly
 * from the intents their callers would send, and results go back to the caller by hand with
 * receiveResult.
 */
package net.midemex.rides

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.model.RidesModel
import net.midemex.shownTexts
import net.midemex.ui.cancel.CancelActivity
import net.midemex.model.RideDetailModel
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RideLifecycleTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun setUpHost() {
        host(app)
        newUser(app)
    }

    @After
    fun endRides() = endRunningRides()

    /** The details screen as the lists and the map's info button open it, once loaded. */
    private fun details(ride: Requested, canRating: Boolean = true): RideDetailsActivity {
        // Only the ride id is put in the model; the screen loads the rest, and the wait ends once
        // the origin is shown.
        val model = RidesModel()
        model.cdCorrida = ride.id.toInt()
        val intent = Intent(app, RideDetailsActivity::class.java)
            .putExtra("ride", Gson().toJson(model)).putExtra("canRating", canRating)
        val screen = Robolectric.buildActivity(RideDetailsActivity::class.java, intent).setup().get()
        waitUntil { screen.findViewById<TextView>(R.id.rideInit).text.toString() == ride.origin }
        return screen
    }

    private fun history(screen: RideDetailsActivity): List<String> {
        // The second tab (index 1) holds the status history.
        screen.findViewById<TabLayout>(R.id.tabs_ride).getTabAt(1)!!.select()
        val list = screen.findViewById<RecyclerView>(R.id.list_recyclerview)
        // Waits until every adapter item has a child view, so shownTexts reads the whole list.
        waitUntil { list.adapter != null && list.childCount == list.adapter!!.itemCount }
        return shownTexts(list)
    }

    @Test
    fun detailsShowTheRideItsDriverAndItsHistory() {
        val ride = request(app)
        // Status 19 is set before opening, and the history then includes the driver-on-the-way
        // step.
        driverSets(ride.id, 19)
        val screen = details(ride, canRating = false)
        assertEquals("Cliente Novo", screen.findViewById<TextView>(R.id.passengerName).text.toString())
        assertEquals("Avenida Paulista, 1578", screen.findViewById<TextView>(R.id.rideDestiny).text.toString())
        assertEquals("Dinheiro", screen.findViewById<TextView>(R.id.paymentForm).text.toString())
        waitUntil { screen.findViewById<View>(R.id.driverData).isShown }
        assertTrue(screen.findViewById<TextView>(R.id.driverName).text.isNotBlank())
        // Cancelling is still offered at this status.
        assertTrue(screen.findViewById<Button>(R.id.btnCancelRide).isShown)

        val steps = history(screen)
        assertTrue(steps.containsAll(listOf("Corrida solicitada", "Motorista a caminho")))
    }

    @Test
    fun cancellingNeedsAReasonAndTheRideThenShowsAsCancelled() {
        val ride = request(app)
        val screen = details(ride)
        screen.findViewById<Button>(R.id.btnCancelRide).performClick()
        // Pops the launch made by the cancel button.
        val toCancel = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CancelActivity::class.java.name, toCancel.intent.component!!.className)

        val cancel = Robolectric.buildActivity(CancelActivity::class.java, toCancel.intent).setup().get()
        val reasons = cancel.findViewById<ListView>(R.id.list_view)
        // The list must hold all four reasons before any check on it.
        waitUntil { reasons.adapter != null && reasons.adapter.count == 4 }
        // With no reason picked, the tap only shows a toast and the cancel screen stays open.
        cancel.findViewById<Button>(R.id.btnCancel).performClick()
        assertEquals(app.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast())
        assertFalse(cancel.isFinishing)

        // Clicks the item at position 1 with id 1; no view is passed.
        reasons.performItemClick(null, 1, 1)
        cancel.findViewById<EditText>(R.id.textMotive).setText("Vou a pé")
        cancel.findViewById<Button>(R.id.btnCancel).performClick()
        waitUntil { cancel.isFinishing }
        // The cancel screen answers 35. The details screen turns that into its own result 15 and
        // finishes.
        assertEquals(35, shadowOf(cancel).resultCode)
        assertEquals(app.getString(R.string.ride_canceled), ShadowToast.getTextOfLatestToast())
        shadowOf(screen).receiveResult(toCancel.intent, 35, shadowOf(cancel).resultIntent)
        assertEquals(15, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)

        // Reopened, the ride no longer offers cancelling, and its history holds the picked reason
        // followed by the typed text.
        val again = details(ride)
        assertFalse(again.findViewById<Button>(R.id.btnCancelRide).isShown)
        assertTrue(history(again).containsAll(listOf("Cancelada", "Mudança de planos: Vou a pé")))
    }

    @Test
    fun theRatingIsSentOnceTheRideIsFinishedAndIsStored() {
        val ride = request(app)
        // As the map screen opens it when a ride ends (openRating).
        val rating = Robolectric.buildActivity(RatingActivity::class.java,
            Intent(app, RatingActivity::class.java).putExtra("idRide", ride.id.toInt())).setup().get()
        // The title is set once the rating screen has loaded.
        waitUntil { rating.title == app.getString(R.string.race_rating) }
        // The fourth star sets the note label and the option buttons.
        rating.findViewById<View>(R.id.ratingStart4).performClick()
        assertEquals("Bom", rating.findViewById<TextView>(R.id.ratingNote).text.toString())
        assertEquals("Pontualidade", rating.findViewById<Button>(R.id.ratingOption1).text.toString())
        rating.findViewById<Button>(R.id.ratingOption1).performClick()
        rating.findViewById<Button>(R.id.ratingOption3).performClick()
        rating.findViewById<EditText>(R.id.textRating).setText("Motorista atencioso")

        // Sending before the ride has ended gets a toast, and the screen stays open.
        rating.findViewById<Button>(R.id.sendRating).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "A corrida ainda não foi finalizada." }
        assertFalse(rating.isFinishing)

        // Once the server has moved the ride to 19 and then 5, the same send succeeds and the
        // screen finishes with result code 19.
        driverSets(ride.id, 19)
        driverSets(ride.id, 5)
        rating.findViewById<Button>(R.id.sendRating).performClick()
        waitUntil { rating.isFinishing }
        assertEquals(19, shadowOf(rating).resultCode)
        assertEquals(app.getString(R.string.rating_success), ShadowToast.getTextOfLatestToast())

        // The details show the stored note, the two picked options joined by a comma, and the
        // comment; the button to rate is hidden.
        val bloc = details(ride).findViewById<View>(R.id.blocRatingC)
        waitUntil { bloc.isShown }
        assertEquals("Bom", bloc.findViewById<TextView>(R.id.noteBloc).text.toString())
        assertEquals("Pontualidade, Cordialidade", bloc.findViewById<TextView>(R.id.answerBloc).text.toString())
        assertEquals("Motorista atencioso", bloc.findViewById<TextView>(R.id.commentBloc).text.toString())
        assertFalse(bloc.findViewById<View>(R.id.buttonBloc).isShown)

        // rated again from its details, the stored notes go out again
        val stored = RideDetailModel().apply {
            nrAvaliacao = "4"; dsAvaliacao = "Motorista atencioso"; dsAvaliacaoResposta = "Pontualidade, Cordialidade" }
        val again = Robolectric.buildActivity(RatingActivity::class.java, Intent(app, RatingActivity::class.java)
            .putExtra("idRide", ride.id.toInt()).putExtra("objectDetails", stored)).setup().get()
        waitUntil { again.title == app.getString(R.string.race_rating) }
        again.findViewById<EditText>(R.id.textRating).setText("De novo")
        again.findViewById<Button>(R.id.sendRating).performClick()
        waitUntil { again.isFinishing }
        val rated = details(ride).findViewById<View>(R.id.blocRatingC)
        waitUntil { rated.findViewById<TextView>(R.id.commentBloc).text.toString() == "De novo" }
        assertEquals("Pontualidade, Cordialidade", rated.findViewById<TextView>(R.id.answerBloc).text.toString())
    }
}
