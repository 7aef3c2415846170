/*
 * Robolectric tests of the ride lists reached from the map screen's drawer: running, scheduled,
 * completed with date and status filters, and a company's rides awaiting finalization. Each test
 * requests its rides first and opens the list with drawer(), checking the request code. It then
 * builds the list screen from that intent and finds rows by ride id or origin with row(). After
 * every test the spinner property is cleared and running rides are ended, so neither carries into
 * later tests in the same JVM.
 */
package net.midemex.rides

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import net.midemex.drawer
import net.midemex.host
import net.midemex.model.RidesModel
import net.midemex.MvpApp
import net.midemex.opened
import net.midemex.R
import net.midemex.shownTexts
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import net.midemex.util.Utils
import net.midemex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RideListsTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun setUpHost() = host(app)

    @After
    fun endRides() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
        endRunningRides()
    }

    /**
     * List screens pass the ride as JSON under "ride"; this reads its id back as text, for
     * comparing with the requested ride's id.
     */
    private fun details(started: android.content.Intent) =
        Gson().fromJson(started.getStringExtra("ride"), RidesModel::class.java).cdCorrida.toString()

    @Test
    fun aTapOnARunningRideFollowsIt() {
        newUser(app)
        val ride = request(app)
        driverSets(ride.id, 19)
        // Location is granted, so the map screen asks for updates; the empty-listener check after
        // destroy then shows they were removed.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val map = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = map.get()
        val toList = drawer(main, R.id.nav_rides, RunningActivity::class.java)
        // 12 opens the running list; following a ride from it answers 13.
        assertEquals(12, toList.requestCode)

        val list = Robolectric.buildActivity(RunningActivity::class.java, toList.intent).setup().get()
        // The row's follow button, not the row itself, hands the ride back.
        row(list.findViewById(R.id.list_recyclerview), ride.id).findViewById<Button>(R.id.buttonSeeRide).performClick()
        assertEquals(13, shadowOf(list).resultCode)
        shadowOf(main).receiveResult(toList.intent, 13, shadowOf(list).resultIntent)
        // With the result delivered, the map screen loads the ride and reaches step 3.
        waitUntil { app.solicitationService.rideInfo.cdStatus == 19 }
        assertEquals("3", main.currentStep)
        assertEquals(ride.id, app.solicitationService.currentIdRide)
        // The map stops following, its last answers in, before the ride is ended.
        map.pause().stop().destroy()
        // and no longer asks for the phone's position
        assertTrue(shadowOf(app.getSystemService(android.location.LocationManager::class.java)).locationUpdateListeners.isEmpty())
        // waitUntil polls the wall clock here, leaving one second for work still running before
        // the After step ends the ride.
        val settled = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > settled }
    }

    @Test
    fun aScheduledRideIsListedAndATapOpensItsDetails() {
        newUser(app)
        // scheduled = true makes the ride appear in the scheduled list, marked Agendada.
        val ride = request(app, scheduled = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toList = drawer(main, R.id.nav_schedule, ScheduledActivity::class.java)
        assertEquals(14, toList.requestCode)

        val list = Robolectric.buildActivity(ScheduledActivity::class.java, toList.intent).setup().get()
        val shown = row(list.findViewById(R.id.list_recyclerview), ride.origin)
        assertTrue(shownTexts(shown).contains("Agendada"))
        shown.performClick()
        val toDetails = shadowOf(list).nextStartedActivityForResult
        assertEquals(RideDetailsActivity::class.java.name, toDetails.intent.component!!.className)
        assertEquals(ride.id, details(toDetails.intent))

        // turned, the details stay on the screen
        val detailsScreen = Robolectric.buildActivity(RideDetailsActivity::class.java, toDetails.intent).setup()
        // Read through detailsScreen.get() each time, since recreate replaces the activity
        // instance.
        fun info() = detailsScreen.get().findViewById<android.widget.TextView>(R.id.rideDateInfo).text.toString()
        // The date line starts with "# " once loaded, and after recreate it holds without any
        // wait.
        waitUntil { info().startsWith("# ") }
        detailsScreen.recreate()
        assertTrue(info().startsWith("# "))
    }

    @Test
    fun completedRidesFollowTheDatesAndTheStatusFilter() {
        newUser(app)
        // One ride is taken through 19 to 5 and another to 0, so the status filter below can tell
        // them apart.
        val finished = request(app)
        driverSets(finished.id, 19)
        driverSets(finished.id, 5)
        val cancelled = request(app)
        driverSets(cancelled.id, 0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toList = drawer(main, R.id.nav_completed, CompletedActivity::class.java)

        // Spinners pick as on a phone, reporting the selected view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val screen = Robolectric.buildActivity(CompletedActivity::class.java, toList.intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list_recyclerview)
        val filters = screen.findViewById<Button>(R.id.btnFilters)
        // Utils.getDates(-1, ...) gives the date one day back in this pattern; the filter text
        // starts with the interval's first date.
        val yesterday = Utils.getDates(-1, "dd/MM/yyyy")
        // The spinners report their first item once laid out: yesterday, when these rides were not.
        waitUntil { filters.text.startsWith(yesterday) && screen.findViewById<android.view.View>(R.id.textStatus).isShown }

        // Item 1 starts the interval seven days back, which takes in both rides requested today.
        screen.findViewById<Spinner>(R.id.dateSpinner).setSelection(1)
        waitUntil { filters.text.startsWith(Utils.getDates(-7, "dd/MM/yyyy")) && list.isShown && list.adapter!!.itemCount >= 2 }
        row(list, finished.origin)
        row(list, cancelled.origin)

        val status = screen.findViewById<Spinner>(R.id.statusSpinner)
        // Item 2 leaves no Finalizada row and item 1 no Cancelada row; each wait also needs at
        // least one row.
        status.setSelection(2)
        waitUntil { list.adapter!!.itemCount > 0 && shownTexts(list).all { it != "Finalizada" } }
        assertTrue(shownTexts(row(list, cancelled.origin)).contains("Cancelada"))
        status.setSelection(1)
        waitUntil { list.adapter!!.itemCount > 0 && shownTexts(list).all { it != "Cancelada" } }
        row(list, finished.origin).performClick()
        assertEquals(finished.id, details(shadowOf(screen).nextStartedActivityForResult.intent))

        // A custom interval needs both dates.
        screen.findViewById<Spinner>(R.id.dateSpinner).setSelection(5)
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val interval = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming with neither date set gives the all-required toast, and the dialog stays.
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.all_required), ShadowToast.getTextOfLatestToast())
        // Each field opens a DatePickerDialog, confirmed with its preset day; the final check
        // expects today at both ends.
        for (field in listOf(R.id.txtInitial, R.id.txtFinal)) {
            interval.findViewById<EditText>(field)!!.performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val today = Utils.getDates(0, "dd/MM/yyyy")
        waitUntil { filters.text.startsWith(today) && filters.text.endsWith(today) && list.isShown }
        row(list, finished.origin)
    }

    @Test
    fun notFinalizedRidesOfTheCompanyAreListed() {
        newUser(app, "empresa.example")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pickProfile(main)
        assertEquals("700", app.dataManager.dataLogin.pessoaCliente)
        val ride = request(app)
        driverSets(ride.id, 19)

        // Called directly on the activity with the menu item, instead of through drawer().
        main.onNavigationItemSelected(main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_finalization))
        waitUntil { opened(main, WaitingFinalizationActivity::class.java) }

        // Built without the intent the map screen sent; the list loads on its own.
        val screen = Robolectric.buildActivity(WaitingFinalizationActivity::class.java).setup().get()
        val shown = row(screen.findViewById(R.id.list_recyclerview), ride.origin)
        assertFalse(shown.findViewById<Button>(R.id.btnApprove).isShown)
        // A tap on the row itself opens the ride's details.
        shown.performClick()
        assertEquals(ride.id, details(shadowOf(screen).nextStartedActivityForResult.intent))
    }
}
