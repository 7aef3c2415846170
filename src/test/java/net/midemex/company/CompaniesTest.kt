/*
 * Tests NetworkActivity, which lists companies on two pages, and the contact screen that a company
 * row opens. Page 0 holds the near companies and page 1 holds all of them. Setup logs in and puts
 * both the last known position and the pickup model at one fixed point. loaded waits until both
 * pages have four adapter items and laid-out rows. The tests then open a contact and its mail and
 * site actions, rebuild the activity, or scroll the list of all until its paging stops.
 */
package net.midemex.company

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.fragments.NetworkFragment
import net.midemex.host
import net.midemex.logIn
import net.midemex.ui.main.MainActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.networkContact.NetworkContactActivity
import net.midemex.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompaniesTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun loggedIn() {
        host(app)
        logIn(app)
        // the pickup is the map's centre, where the user was last
        app.dataManager.setLastLat(-23.5505)
        app.dataManager.setLastLng(-46.6333)
        app.initAddressModel.apply { lat = -23.5505; lng = -46.6333; isSet = true }
    }

    /**
     * Returns the NetworkFragment pages in fragment manager order; the assertions read index 0 as
     * the near list and index 1 as the list of all.
     */
    private fun NetworkActivity.pages() = supportFragmentManager.fragments.filterIsInstance<NetworkFragment>()

    /**
     * view!! throws if the fragment has no view yet, which is why every wait checks it.view first.
     */
    private fun NetworkFragment.list() = view!!.findViewById<RecyclerView>(R.id.list_recyclerview)

    private fun loaded(intent: Intent = Intent(app, NetworkActivity::class.java)): NetworkActivity {
        val network = Robolectric.buildActivity(NetworkActivity::class.java, intent).setup().get()
        // Both checks are needed: itemCount shows the data arrived, and non-empty rows show the
        // RecyclerView has laid it out, so getChildAt(0) later gives a real row.
        waitUntil { network.pages().size == 2 && network.pages().all { it.view != null && it.listAdapter.itemCount == 4 && rows(it.list()).isNotEmpty() } }
        return network
    }

    @Test
    fun companiesNearAndAllOpenAContactWithMailAndSite() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_accredited))
        val network = loaded(started(main, NetworkActivity::class.java))
        // Each page becomes the first text of each of its rows, so near and all are lists of
        // company names.
        val (near, all) = network.pages().map { page -> rows(page.list()).map { it[0] } }
        assertEquals("Rádio Táxi Centro", near[0])
        // The list of all is alphabetical, which its first three names show.
        assertEquals(listOf("Cooperativa Sul", "Moto Leste", "Rádio Táxi Centro"), all.take(3))

        // A tap on the first near row starts NetworkContactActivity; started captures that intent
        // to build the contact screen.
        network.pages()[0].list().getChildAt(0).performClick()
        val contact = Robolectric.buildActivity(NetworkContactActivity::class.java,
            started(network, NetworkContactActivity::class.java)).setup().get()
        waitUntil { contact.findViewById<TextView>(R.id.textName).text == "Rádio Táxi Centro" }
        assertEquals("São Paulo, 01008-000", contact.findViewById<TextView>(R.id.textCidade).text.toString())

        contact.findViewById<View>(R.id.textEmail).performClick()
        // The mail action comes wrapped in a chooser, so the ACTION_SEND intent is read from the
        // chooser's EXTRA_INTENT.
        val mail = shadowOf(contact).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("contato@taxicentro.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        contact.findViewById<View>(R.id.textWeb).performClick()
        val web = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://taxicentro.example", web.dataString)
    }

    @Test
    fun turnedTheListsComeAgainAndACompanyOpensFromTheScreenShownNow() {
        val screen = Robolectric.buildActivity(NetworkActivity::class.java).setup()
        // Rows are not awaited here, only the loaded adapters, before the activity is torn down.
        waitUntil { screen.get().pages().size == 2 && screen.get().pages().all { it.view != null && it.listAdapter.itemCount == 4 } }
        // recreate destroys the activity and builds a new one, so the pages must load their lists
        // again and the row click must reach the new instance.
        screen.recreate()
        val network = screen.get()
        waitUntil { network.pages().all { it.view != null && it.listAdapter.itemCount == 4 && rows(it.list()).isNotEmpty() } }
        network.pages()[0].list().getChildAt(0).performClick()
        // The test passes only if started finds the contact screen's intent on the rebuilt
        // activity.
        started(network, NetworkContactActivity::class.java)
    }

    @Test
    fun theListOfAllIsPagedUntilAnEmptyPage() {
        val all = loaded().pages()[1]
        // After the first page the list of all holds initial 11. Scrolling to the end loads the
        // next page and sets initial to 22. That page is empty, which sets isLastPage and leaves
        // itemCount at 4.
        assertEquals(11, all.initial)
        all.list().scrollBy(0, 10000)
        waitUntil { all.isLastPage }
        assertEquals(22, all.initial)
        assertEquals(4, all.listAdapter.itemCount)
    }
}
