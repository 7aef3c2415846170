/*
 * Tests of the map screen's addresses. The pickup follows the map centre. Nearby cars come from
 * the server and from location broadcasts. Pickup and destination are chosen on the address
 * screens, whose lists must survive recreation. An address is typed by hand when location is
 * refused. pick drives one full address round trip: open the screen, build the launched
 * AddressActivity with its nearby page slowed, let the caller choose, wait until it finishes, and
 * replay its result to main. mapWithTwoVisitedStreets adds two entries to the history page. The
 * refused-location test points the API elsewhere and resets it in finally.
 */
package net.midemex.ride

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.logIn
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import net.midemex.fragments.HistoricFragment
import net.midemex.fragments.NearFragment
import android.widget.EditText
import net.midemex.model.AddressModel
import net.midemex.network.BaseInterfaceApi
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.address.AddressActivity
import net.midemex.ui.askLocation.AskLocation
import net.midemex.ui.main.MainActivity
import net.midemex.ui.moreResults.MoreResultsActivity
import net.midemex.shownTexts
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 11–13: the pickup address from the map centre, the cars nearby, the address screens. */
@RunWith(RobolectricTestRunner::class)
class MapTest {

    /**
     * The application under test, used for logging in, strings and broadcasts.
     */
    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun loggedIn() {
        host(app)
        logIn(app)
    }

    /**
     * The first line of the pickup card on the main screen.
     */
    private fun MainActivity.street() = findViewById<TextView>(R.id.txtAddressStreet).text.toString()

    @Test
    fun pickupAddressFollowsTheMapCentre() {
        val main = openMap(app)
        waitUntil { main.street() == "Praça da Sé, 100" }
        assertEquals("Sé - São Paulo", main.findViewById<TextView>(R.id.txtAddressInfo).text.toString())

        // Moving the camera to a new centre and zoom makes the screen geocode that centre into a
        // new street.
        main.mapHelper.mMap.host().gesture(CameraUpdateFactory.newLatLngZoom(LatLng(-23.5452, -46.6388), 16.5f))
        waitUntil { main.street() == "Praça Ramos de Azevedo, 1" }
        // The pickup's latitude follows the new centre to within 1e-6.
        assertEquals(-23.5452, main.mapHelper.initAddressModel.lat!!, 1e-6)
    }

    @Test
    fun nearbyCarsAreShownAndMovedByTheXmppChannel() {
        val map = openMap(app).mapHelper.mMap.host()
        // The server's nearby cars give five markers once they are drawn.
        waitUntil { map.markers.size == 5 }

        // a position that the XMPP channel brings: a JSON array
        app.sendBroadcast(Intent("net.midemex.update.location").putExtra("message",
            "[{\"cp\":300,\"cf\":\"330\",\"lt\":-23.5510,\"lg\":-46.6340,\"cs\":90.0,\"fx\":1,\"tv\":1}]"))
        // The broadcast brings a car that is not on the map yet, so a sixth marker is added.
        waitUntil { map.markers.size == 6 }
    }

    private fun pick(main: MainActivity, open: () -> Unit, choose: (AddressActivity) -> Unit) {
        open()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddressActivity::class.java.name, request.intent.component!!.className)
        // The screen is only created at first, so the fragment callback is registered before its
        // pages are created.
        val screen = Robolectric.buildActivity(AddressActivity::class.java, request.intent).create()
        // the nearby page's view comes a moment after its onCreate, as on a slower phone
        screen.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Sleeping 300 ms on the main thread while the nearby page is created delays its view,
            // and the choose step must still work.
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, state: Bundle?) { if (f is NearFragment) Thread.sleep(300) }
        }, false)
        // The rest of the lifecycle, run after the callback is in place.
        val address = screen.start().postCreate(null).resume().visible().get()
        choose(address)
        // The choice finishes the address screen; only after that is its result replayed to main.
        waitUntil { address.isFinishing }
        shadowOf(main).receiveResult(request.intent, shadowOf(address).resultCode, shadowOf(address).resultIntent)
    }

    /** The map at its first address, with two streets in the user's history. */
    private fun mapWithTwoVisitedStreets(): MainActivity {
        val main = openMap(app)
        waitUntil { main.street() == "Praça da Sé, 100" }
        // An entry marked isSet, with a full street and coordinates, which is what the history
        // page lists.
        fun visited(street: String, lat: Double, lng: Double) = AddressModel("init").apply {
            completeAddress = street; this.lat = lat; this.lng = lng; isSet = true }
        // Both entries are stored before any address screen opens, so its history page lists them.
        main.userService.setAddressHistoric(visited("Rua Direita, 15", -23.5489, -46.6358), visited("Rua XV de Novembro, 20", -23.5468, -46.6340))
        return main
    }

    @Test
    fun pickupFromNearbyPlacesAndDestinationFromMoreResults() {
        val main = mapWithTwoVisitedStreets()

        pick(main, { main.findViewById<View>(R.id.address_card_view).performClick() }) { address ->
            assertEquals("init", address.intent.getStringExtra("type"))
            waitUntil { tapRow(address, "Teatro Municipal") }
        }
        waitUntil { main.street() == "Praça Ramos de Azevedo, 1" }
        // The pickup keeps the source that the nearby place carries.
        assertEquals("P", main.mapHelper.initAddressModel.source)

        main.findViewById<View>(R.id.btnMainNext).performClick()
        // Next moves the screen to step 2, where the destination is chosen.
        assertEquals("2", main.currentStep)
        pick(main, { main.findViewById<View>(R.id.bntDestination).performClick() }) { address ->
            address.openMoreResults("Mercado")
            val search = shadowOf(address).nextStartedActivityForResult
            val more = Robolectric.buildActivity(MoreResultsActivity::class.java, search.intent).setup().get()
            waitUntil { tapRow(more, "Mercado Municipal") }
            waitUntil { more.isFinishing }
            // Replaying the result to the address screen makes it finish with the destination.
            shadowOf(address).receiveResult(search.intent, shadowOf(more).resultCode, shadowOf(more).resultIntent)
        }
        val destination = main.mapHelper.destinationAddressModel
        assertTrue(destination.isSet)
        assertEquals("Rua da Cantareira, 306", destination.completeAddress)
        assertEquals("R", destination.source)
        // A destination that is set adds a marker titled "destiny" to the map.
        assertTrue(main.mapHelper.mMap.host().markers.any { it.title == "destiny" })

        // a pickup chosen in step 2 is stored at once
        pick(main, { main.findViewById<View>(R.id.address_card_view).performClick() }) { address ->
            waitUntil { tapRow(address, "Rua Direita, 15") }
        }
        // In step 2 the pickup is applied at once with the history entry's coordinates and street,
        // without geocoding the map centre again.
        assertEquals(-23.5489, main.mapHelper.initAddressModel.lat!!, 1e-6)
        assertEquals("Rua Direita, 15", main.mapHelper.initAddressModel.completeAddress)
    }

    @Test
    fun theAddressScreensKeepTheirListsAndAnswerWhenTurned() {
        val main = mapWithTwoVisitedStreets()
        main.findViewById<View>(R.id.address_card_view).performClick()
        val screen = Robolectric.buildActivity(AddressActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        // The address screen's only page of the given type, looked up again after recreation
        // because the old fragments are gone.
        fun <T> page(kind: Class<T>) = screen.get().supportFragmentManager.fragments.filterIsInstance(kind).single()
        waitUntil { page(NearFragment::class.java).myList.any { it.place == "Teatro Municipal" } }
        // Recreation happens after the nearby list has loaded, so the pages must keep or reload
        // their lists.
        screen.recreate()
        val turned = screen.get()
        // The history entry is tapped first, and the nearby place after it.
        waitUntil { tapRow(page(HistoricFragment::class.java).requireView(), "Rua Direita, 15") }
        assertTrue(tapRow(page(NearFragment::class.java).requireView(), "Teatro Municipal"))
        assertTrue(turned.isFinishing)
        // The result read here carries the nearby place's source, so it comes from the later tap.
        assertEquals("P", shadowOf(turned).resultIntent.getStringExtra("source"))

        val more = Robolectric.buildActivity(MoreResultsActivity::class.java, Intent(app, MoreResultsActivity::class.java)
            .putExtra("type", "destiny").putExtra("searchText", "Mercado")).setup()
        // The search result's text must appear before recreation, so the list is known to have
        // loaded once.
        waitUntil { shownTexts(more.get().window.decorView).any { it.contains("Mercado Municipal") } }
        more.recreate()
        waitUntil { tapRow(more.get(), "Mercado Municipal") }
        waitUntil { more.get().isFinishing }
        // A tap after recreation still finishes the more-results screen with code 37.
        assertEquals(37, shadowOf(more.get()).resultCode)
    }

    @Test
    fun withTheLocationRefusedTheAddressIsTypedByHand() {
        // the map's centre gets no address: the geocoder is not reached
        RetrofitGenerator.repoInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi::class.java, "http://127.0.0.1:9/")
        try {
            val ask = Robolectric.buildActivity(AskLocation::class.java).setup().get()
            // The location permission is refused, and AskLocation then starts main.
            ask.onRequestPermissionsResult(1, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(ask).nextStartedActivity).setup().get()
            waitUntil { main.mapHelper.isMapInitialized() }
            // Idling lets the failed address lookup's callbacks run.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // the lookup that failed ends: the address waits to be typed
            waitUntil { main.findViewById<View>(R.id.spinnerAddress).visibility != View.VISIBLE }
            // Next opens a dialog for typing the street and the number; answer accepts it with
            // whatever was typed.
            fun typed(street: String, number: String) {
                main.findViewById<View>(R.id.btnMainNext).performClick()
                dialog()!!.findViewById<EditText>(R.id.editTextAddress)!!.setText(street)
                dialog()!!.findViewById<EditText>(R.id.editTextNumber)!!.setText(number)
                answer(DialogInterface.BUTTON_POSITIVE)
            }
            // Empty fields give a toast, and the screen stays at step 1.
            typed("", "")
            assertEquals(app.getString(R.string.all_required), ShadowToast.getTextOfLatestToast())
            assertEquals("1", main.currentStep)

            typed("Rua Direita", "15")
            assertEquals("2", main.currentStep)
            // A typed address moves the screen to step 2 and places a marker titled "init".
            assertTrue(main.mapHelper.mMap.host().markers.any { it.title == "init" })
        } finally {
            // Clearing the field undoes the override so later tests use the normal API.
            RetrofitGenerator.repoInterfaceApi = null
        }
    }
}
