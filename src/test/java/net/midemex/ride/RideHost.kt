/*
 * Shared steps for the ride tests. It signs up a fresh passenger through the web-service API and
 * logs it in. It brings the map screen to a settled state with a location fix. It also taps list
 * rows by their text, reads and answers the latest AlertDialog, and moves a ride's status on the
 * server. The dialog helpers work only on the most recent dialog Robolectric recorded, so a test
 * must read or answer it before another dialog opens.
 */
package net.midemex.ride

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import net.midemex.MvpApp
import net.midemex.logIn
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.shownTexts
import net.midemex.stubs.maps.MapsHost
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * Default fix for openMap, as latitude and longitude in degrees.
 */
val SE = LatLng(-23.5505, -46.6333)

/** A passenger of the test's own (signed up as a Google account would be), so its rides touch no seed user. */
fun newPassenger(app: MvpApp, domain: String = "exemplo.com"): String {
    // nanoTime differs from call to call, so each call signs up a login that does not exist yet.
    val email = "p${System.nanoTime()}@$domain"
    // execute() sends the sign-up synchronously, so the account exists before logIn runs; the
    // response is not read.
    RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().criaUsuario(mapOf<String, Any>("dsLogin" to email,
        "dsSenha" to "123456", "dsNome" to "Rita Passageira", "nrTelefone" to "11911112222", "cdTipoLoginOrigem" to "3"))).execute()
    logIn(app, email)
    return email
}

/**
 * The map as a phone brings it up: location allowed, the map loaded with its centre's address, the
 * XMPP session's JID, then a fix and its address (one address lookup at a time, so none lands late).
 */
fun openMap(app: MvpApp, at: LatLng = SE): MainActivity {
    // Permissions are granted before the activity is built, so the map screen can ask for location
    // from its first start.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val address = main.mapHelper.initAddressModel
    fun lookingUp() = main.findViewById<View>(net.midemex.R.id.spinnerAddress).visibility == View.VISIBLE
    // All three conditions must hold together: map ready, initial address filled and lookup
    // spinner hidden. The simulated fix then cannot be overtaken by the first lookup.
    waitUntil { main.mapHelper.isMapInitialized() && address.isSet && !lookingUp() }
    // what ConnectXmpp does once its session is up
    val jid = "u${app.dataManager.id}@chat.example/app"
    app.dataManager.setJabberId(jid)
    app.sendBroadcast(Intent("net.midemex.update.jabberid").putExtra("jabberId", jid))
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.NETWORK_PROVIDER).apply { latitude = at.latitude; longitude = at.longitude })
    // Done once the address model carries the simulated latitude and no lookup is still showing
    // its spinner.
    waitUntil { address.lat == at.latitude && !lookingUp() }
    return main
}

/**
 * Shadow.extract returns the shadow Robolectric attached to this map, cast to
 * MapsHost.ShadowGoogleMap.
 */
fun GoogleMap.host(): MapsHost.ShadowGoogleMap = Shadow.extract(this)

/** Taps the first list row under [root] that shows [text]. */
fun tapRow(root: View, text: String): Boolean {
    // Only children of a RecyclerView count as rows; any other ViewGroup is searched depth first.
    // The first row whose texts contain the text ends the search with performClick's result, which
    // is false when that row has no click listener. Returns false when nothing matches.
    if (root is RecyclerView) {
        for (i in 0 until root.childCount) {
            val row = root.getChildAt(i)
            if (shownTexts(row).any { it.contains(text) }) return row.performClick()
        }
    } else if (root is ViewGroup) {
        for (i in 0 until root.childCount) if (tapRow(root.getChildAt(i), text)) return true
    }
    return false
}

fun tapRow(activity: Activity, text: String) = tapRow(activity.window.decorView, text)

/**
 * null when no dialog was shown or the latest one is not an androidx AlertDialog.
 */
fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

/** The latest dialog's text (title, message and view). */
fun dialogText(): String = dialog()?.window?.decorView?.let { shownTexts(it).joinToString(" ") } ?: ""

/** Taps a button of the latest dialog; the dialog hands the tap on through the main looper. */
fun answer(button: Int) {
    // Throws when there is no latest AlertDialog; getButton takes DialogInterface button
    // constants.
    dialog()!!.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The server moved on as the driver's app would move it (CorridaTrocaStatus without opt). */
fun driverSets(ride: String, status: Int) {
    // The status code goes to the server as given; the response is not checked.
    RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().corridaTrocaStatus(
        mapOf<String, Any>("cdCorrida" to ride, "cdStatus" to status))).execute()
}
