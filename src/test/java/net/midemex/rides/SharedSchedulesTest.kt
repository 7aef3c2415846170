/*
 * Robolectric tests of shared schedules. The first test binds a single RidesListAdapter holder to
 * a ride with seats and then to a full one, as recycling does, and checks that a click on the row
 * no longer joins. The second test has two new users of one company schedule rides, turns on
 * compartilha_agendamento, and has the second user join the first user's ride from the share
 * screen. Each screen launched for a result is built from its started intent, and its result is
 * handed back by hand. Every test begins with host(app), and afterwards the setting goes back to
 * "false".
 */
package net.midemex.rides

import android.widget.FrameLayout
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.model.RidesModel
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.midemex.drawer
import net.midemex.fragments.ClassificatorFormFragment
import net.midemex.fragments.ShareOthersScheduleFragment
import net.midemex.fragments.ShareScheduleFragment
import net.midemex.host
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.shownTexts
import net.midemex.standInConfig
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.searchAut.SearchAutActivity
import net.midemex.ui.shareRide.ShareRideActivity
import net.midemex.ui.shareSchedule.ShareScheduleActivity
import net.midemex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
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
class SharedSchedulesTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun setUpHost() = host(app)

    @After
    fun plainSchedules() {
        // This runs after every test, even a failed one, and undoes the "true" that the join test
        // writes.
        standInConfig()["compartilha_agendamento"] = "false"
    }

    /** A new user of the company schedules a ride from the map, which the company approves. */
    private fun companyUserSchedules(): Pair<MainActivity, Requested> {
        newUser(app, "empresa.example")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pickProfile(main)
        val ride = request(app, scheduled = true)
        // Status 1 does not take a ride out of running, and scheduled rides were never added, so
        // endRunningRides leaves these rides alone.
        driverSets(ride.id, 1)
        return Pair(main, ride)
    }

    /** Picks the first value that the search screen offers for the form's list field. */
    private fun pick(form: ClassificatorsActivity, field: View) {
        // The click starts SearchAutActivity for a result. That activity is built from the same
        // intent, the test waits until its list has values, and the first value is clicked.
        field.findViewById<View>(R.id.field_form).performClick()
        val toSearch = shadowOf(form).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchAutActivity::class.java, toSearch.intent).setup().get()
        val values = search.findViewById<ListView>(R.id.list_recyclerview)
        waitUntil { values.adapter.count > 0 }
        values.performItemClick(null, 0, 0)
        // The search result goes back to the form as the answer to the same intent, which is how
        // the field gets its value.
        shadowOf(form).receiveResult(toSearch.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    }

    private fun passengers(others: RecyclerView, ride: Requested): String {
        // Clearing the latest dialog first keeps an AlertDialog left over from an earlier call
        // from passing the wait below.
        ShadowDialog.reset()
        row(others, ride.origin).findViewById<View>(R.id.btnShowPassengers).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        // The passengers come back as the dialog's message text.
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun aRecycledRowOfAFullRideCannotBeJoined() {
        // A bare Activity is enough to give the adapter a context and to parent the row.
        val screen = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val joined = mutableListOf<RidesModel>()
        fun ride(seats: Int) = RidesModel().apply { nrVaga = seats; dsStatusClasse = "" }
        // The first ride has two seats and the second has none. The last callback records every
        // join.
        val rows = RidesListAdapter(listOf(ride(2), ride(0)),
            screen, RidesType.SHARE, {}, {}, { joined.add(it) })
        val row = rows.createViewHolder(FrameLayout(screen), 0)
        rows.bindViewHolder(row, 0)
        // Binding the one holder to position 0 and then to position 1 is what a recycled row goes
        // through. Its click must now act for the full ride and call no join.
        rows.bindViewHolder(row, 1)
        row.textShareStatus!!.performClick()
        assertTrue(joined.isEmpty())
    }

    @Test
    fun aColleaguesScheduleIsJoinedWithTheClassificators() {
        // The first user's ride is the colleague's ride. The second call leaves its own user
        // logged in, so main and own belong to that user and me holds that user's name.
        val colleagues = companyUserSchedules().second
        val (main, own) = companyUserSchedules()
        val me = app.dataManager.dataLogin.nome
        // The setting is changed only in the test's config map, so the app's config service is
        // reloaded and the test waits until it reports "true".
        standInConfig()["compartilha_agendamento"] = "true"
        app.configService.load()
        waitUntil { app.configService.getConfigWithName("compartilha_agendamento") == "true" }

        // The drawer item starts ShareScheduleActivity, and the share screen is built from that
        // intent.
        val toShare = drawer(main, R.id.nav_schedule, ShareScheduleActivity::class.java)
        val share = Robolectric.buildActivity(ShareScheduleActivity::class.java, toShare.intent).setup().get()
        // Looks up the page's fragment by class on every call and returns that fragment's list.
        fun page(kind: Class<*>) = share.supportFragmentManager.fragments.first { kind.isInstance(it) }
            .requireView().findViewById<RecyclerView>(R.id.list_recyclerview)
        // The user's own ride must be on the first page. The colleague's ride must be on the other
        // page, offered with the join_job text filled in with "3".
        row(page(ShareScheduleFragment::class.java), own.origin)
        val offered = row(page(ShareOthersScheduleFragment::class.java), colleagues.origin).findViewById<TextView>(R.id.textShareStatus)
        assertEquals(app.getString(R.string.join_job, "3"), offered.text.toString())

        // Joining starts ShareRideActivity for a result.
        offered.performClick()
        val toRide = shadowOf(share).nextStartedActivityForResult
        val shareRide = Robolectric.buildActivity(ShareRideActivity::class.java, toRide.intent).setup().get()
        val name = shareRide.findViewById<EditText>(R.id.form_name)
        // The name field comes filled with the logged-in user's name. Once cleared, the define
        // button refuses and sets field_required on that field.
        assertEquals(me, name.text.toString())
        name.setText("")
        shareRide.findViewById<View>(R.id.btnDefine).performClick()
        assertEquals(app.getString(R.string.field_required), name.error)
        // With a name and a phone number, define starts ClassificatorsActivity with request code
        // 22.
        name.setText("Ana Carona")
        shareRide.findViewById<EditText>(R.id.form_cellphone).setText("11955554444")
        shareRide.findViewById<View>(R.id.btnDefine).performClick()

        val toForm = shadowOf(shareRide).nextStartedActivityForResult
        assertEquals(22, toForm.requestCode)
        val form = Robolectric.buildActivity(ClassificatorsActivity::class.java, toForm.intent).setup().get()
        // The form fragment's view exists only after setup returns, so the fields are read once it
        // is there.
        waitUntil { form.supportFragmentManager.fragments.any { it is ClassificatorFormFragment && it.view != null } }
        val fields = form.supportFragmentManager.fragments.first { it is ClassificatorFormFragment }
            .requireView().findViewById<LinearLayout>(R.id.layoutForm)
        // Each of the form's first two fields gets the first value that its search offers.
        pick(form, fields.getChildAt(0))
        pick(form, fields.getChildAt(1))
        // The call button closes the form with result code 23.
        form.findViewById<View>(R.id.btnCallCab).performClick()
        assertEquals(23, shadowOf(form).resultCode)

        // That 23 goes back to the share-ride screen, which must then finish with code 15 and show
        // successful_scheduling as a toast.
        shadowOf(shareRide).receiveResult(toForm.intent, 23, Intent())
        waitUntil { shareRide.isFinishing }
        assertEquals(15, shadowOf(shareRide).resultCode)
        assertEquals(app.getString(R.string.successful_scheduling), ShadowToast.getTextOfLatestToast())

        // Back on the share screen, both pages reload: the ride shows the typed passenger.
        shadowOf(share).receiveResult(toRide.intent, 15, Intent())
        row(page(ShareScheduleFragment::class.java), own.origin)
        val others = page(ShareOthersScheduleFragment::class.java)
        // The others page reloads after the result, and the test waits until the colleague's row
        // shows not_available.
        waitUntil { shownTexts(row(others, colleagues.origin)).contains(app.getString(R.string.not_available)) }
        val riders = passengers(others, colleagues)
        // The typed passenger must come first. Each assertion's message is the whole dialog text,
        // so a failure shows it.
        assertTrue(riders, riders.startsWith("1. Ana Carona\n"))
        assertTrue(riders, riders.contains("Centro de custo: CC 100 - Comercial"))

        // turned, the share screen shows both lists again
        val again = Robolectric.buildActivity(ShareScheduleActivity::class.java, toShare.intent).setup()
        // turnedPage calls again.get() every time, so after recreate() it reads the new activity
        // and not the destroyed one.
        fun turnedPage(kind: Class<*>) = again.get().supportFragmentManager.fragments.first { kind.isInstance(it) }
            .requireView().findViewById<RecyclerView>(R.id.list_recyclerview)
        row(turnedPage(ShareScheduleFragment::class.java), own.origin)
        row(turnedPage(ShareOthersScheduleFragment::class.java), colleagues.origin)
        // recreate() destroys and rebuilds the activity as a configuration change does, and both
        // lists must load again afterwards.
        again.recreate()
        row(turnedPage(ShareScheduleFragment::class.java), own.origin)
        row(turnedPage(ShareOthersScheduleFragment::class.java), colleagues.origin)
    }
}
