/*
 * Tests the main screen's navigation drawer. The rides badge counts a ride that is registered for
 * the passenger before the map opens. One item stays hidden. Share, suggestion and terms each
 * start an intent. The choose helper selects an item, runs the main looper for 200 ms so that
 * posted work starts the activity, and then takes the started intent. The empty terms link is set
 * only at the end and restored in finally, so the rest of the test and later tests see the link.
 */
package net.midemex.ride

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 18: the drawer's items and badges from GetMenu, share, suggestion and terms. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun setUpHost() = host(app)

    @Test
    fun menuBadgesShareSuggestionAndTerms() {
        newPassenger(app)
        // a ride of this passenger already runs on the server
        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().registrarCorrida(mapOf<String, Any>(
            "cdPessoaUsuario" to app.dataManager.id!!, "dsLogradouroOrigem" to "Praça da Sé", "nrLatitudeOrigem" to SE.latitude,
            "nrLongitudeOrigem" to SE.longitude, "cdFormaPagamento" to 1))).execute()
        val main = openMap(app)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        val rides = menu.findItem(R.id.nav_rides).actionView!!.findViewById<TextView>(R.id.textBadge)
        // The badge is filled in after the menu arrives, so the test waits until it is visible.
        waitUntil { rides.visibility == View.VISIBLE }
        assertEquals("1", rides.text.toString())
        assertFalse(menu.findItem(R.id.nav_ateste).isVisible)

        fun choose(id: Int): Intent {
            main.onNavigationItemSelected(menu.findItem(id))
            // Advancing the clock by 200 ms runs work that the selection posts with a delay of up
            // to that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            return shadowOf(main).nextStartedActivity
        }
        // Share and suggestion arrive wrapped in a chooser, so the real intent is taken from its
        // EXTRA_INTENT.
        val share = choose(R.id.nav_share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://app.exemplo.com Peça sua corrida pelo app:", share.getStringExtra(Intent.EXTRA_TEXT))
        val mail = choose(R.id.nav_suggestion).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)
        // The mailto URI ends with its cc parameter.
        assertEquals(true, mail.data.toString().endsWith("&cc=sugestoes@exemplo.com"))
        val terms = choose(R.id.nav_terms)
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals("https://portal.exemplo.com/termos", terms.dataString)

        // with no terms link set, nothing opens
        ServerConfig.set(app, "link_termos_de_uso" to "")
        try {
            main.onNavigationItemSelected(menu.findItem(R.id.nav_terms))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // With the link empty, selecting terms starts no activity at all.
            assertNull(shadowOf(main).nextStartedActivity)
        } finally {
            // Runs even if the assertion fails, so the link is set again for later tests.
            ServerConfig.restore(app)
        }
    }
}
