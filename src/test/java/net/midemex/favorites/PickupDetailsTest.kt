/*
 * Checks that the pickup details edited on AddressEditActivity reach the server with the ride
 * request. The details are the number joined to the address, the reference, and a favorite saved
 * under a nickname. The test moves the map by a gesture so the pickup is set, advances to step 2
 * and opens the pickup's details from its marker. It fills the details and hands the result back
 * to MainActivity, then chooses a payment and requests the ride. It reads the ride and the
 * favorite back from the server and removes both.
 */
package net.midemex.favorites

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.logIn
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.stubs.maps.MapsHost
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class PickupDetailsTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun loggedIn() {
        host(app)
        logIn(app)
        // the map opens where the user was last
        app.dataManager.setLastLat(-23.5503)
        app.dataManager.setLastLng(-46.6340)
    }

    /**
     * Calls the web service directly, outside any screen, and returns the SOAP body.
     */
    private fun ws(envelope: net.midemex.request.generic.RequestGenericEnvelope) =
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).execute().body()!!.body

    private fun choosePayment(main: MainActivity, name: String) {
        main.findViewById<View>(R.id.btnPayment).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val payments = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        val list = payments.findViewById<RecyclerView>(R.id.list_recyclerview)
        // Payment methods arrive asynchronously. Rows without textPaymentParent are skipped by the
        // safe call, and the matching row is then tapped.
        waitUntil { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.textPaymentParent)?.text == name } }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textPaymentParent)?.text == name }.performClick()
        // The payment screen's result is given to main with the same intent main started it with.
        shadowOf(main).receiveResult(started.intent, shadowOf(payments).resultCode, shadowOf(payments).resultIntent)
    }

    @Test
    fun theEditedNumberReferenceAndFavoriteGoOutWithTheRideRequest() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.mapHelper.isMapInitialized() }
        // The map is driven through its Robolectric shadow, which exposes the markers and the
        // marker click listener.
        val map = Shadow.extract<MapsHost.ShadowGoogleMap>(main.mapHelper.mMap)
        // The camera is moved as a gesture to the last known point, and the wait below relies on
        // that move setting the pickup.
        map.gesture(CameraUpdateFactory.newLatLngZoom(LatLng(-23.5503, -46.6340), 16.5f))
        waitUntil { app.initAddressModel.isSet }
        main.findViewById<View>(R.id.btnMainNext).performClick()
        // The next button moves main to step 2 before the pickup's marker, titled init, is tapped.
        assertEquals("2", main.currentStep)

        // a tap on the pickup's pin opens its details
        map.onMarkerClick.onMarkerClick(map.markers.first { it.title == "init" })
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddressEditActivity::class.java.name, started.intent.component!!.className)
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java, started.intent).setup().get()
        // The details screen opens with the pickup's place as its address.
        assertEquals(app.initAddressModel.place, edit.findViewById<EditText>(R.id.form_address).text.toString())
        // an address picked with no number is the place
        edit.findViewById<View>(R.id.form_address).performClick()
        // The built answer has no comma, so the address field shows the text whole and the number
        // stays to be typed.
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, 5, Intent()
            .putExtra("completeAddress", "Largo do Arouche").putExtra("latitude", -23.5430).putExtra("longitude", -46.6430))
        assertEquals("Largo do Arouche", edit.findViewById<EditText>(R.id.form_address).text.toString())
        val nickname = edit.findViewById<View>(R.id.layout_nickname)
        // The nickname field shows only after the checkbox is ticked. The nickname typed there
        // later comes back as a saved favorite.
        assertTrue(nickname.visibility != View.VISIBLE)
        edit.findViewById<CheckBox>(R.id.checkbox).performClick()
        assertEquals(View.VISIBLE, nickname.visibility)
        edit.findViewById<EditText>(R.id.form_number).setText("120")
        edit.findViewById<EditText>(R.id.form_reference).setText("Portão azul")
        edit.findViewById<EditText>(R.id.form_nickname).setText("Igreja")
        edit.findViewById<View>(R.id.btnDefineAddress).performClick()
        // Saving the details gives result code 5, the same code main receives below.
        assertEquals(5, shadowOf(edit).resultCode)
        shadowOf(main).receiveResult(started.intent, 5, shadowOf(edit).resultIntent)

        choosePayment(main, "Dinheiro")
        // The request button is tapped only once jabberId is available.
        waitUntil { app.dataManager.jabberId != null }
        main.findViewById<View>(R.id.btnRequest).performClick()
        // currentIdRide leaves "0" once the new ride's id is known.
        waitUntil { app.solicitationService.currentIdRide != "0" }

        val user = app.dataManager.dataLogin
        val ride = ws(GenericModel().getCorridaDetalhe(mapOf("cdPessoaUsuario" to user.id,
            "cdCorrida" to app.solicitationService.currentIdRide))).rideDetailsResponse.rideDetailsResult
        // The origin sent is the place joined with the typed number: place plus ", 120".
        assertEquals("${app.initAddressModel.place}, 120", ride.dsEnderecoOrigem)
        assertEquals("Portão azul", ride.dsReferenciaOrigem)
        // These keys list the user's favorites with origin type 6; the same keys plus the
        // favorite's id delete it below.
        val keys = mapOf("cdPessoaUsuario" to user.id, "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado, "cdTipoOrigem" to 6)
        val favorite = ws(GenericModel().listaCorridaFavorito(keys)).favoritesResponse.favoritesResult.single { it.dsApelido == "Igreja" }
        // The favorite stores the number on its own field, apart from the place.
        assertEquals("120", favorite.dsNumeroOrigem)

        // the seed user is left without the ride and the favorite
        ws(GenericModel().corridaTrocaStatus(mapOf("cdCorrida" to app.solicitationService.currentIdRide, "cdStatus" to 0)))
        ws(GenericModel().delPessoaCorridaFavorito(keys + ("cdPessoaCorridaFavorito" to favorite.cdPessoaCorridaFavorito)))
    }
}
