/*
 * Shared helpers for the company tests. Ws calls the web service directly through the same
 * Retrofit API the app uses, creating rides and changing their status as the driver or operator
 * would. The other helpers work on Robolectric screens and wait on their asynchronous work through
 * waitUntil: started catches the intent of a screen an activity opened, rows reads a
 * RecyclerView's shown texts, and pickManagerProfile selects the Gestor profile.
 */
package net.midemex.company

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseBody
import net.midemex.shownTexts
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The other side of the WS stand-in: what the passenger's app, the driver or the operator send. */
internal object Ws {

    /**
     * Runs the call synchronously and returns the SOAP body; a missing HTTP body throws at the !!.
     */
    fun call(body: RequestGenericEnvelope): GenericResponseBody =
        RetrofitGenerator.getBaseInterfaceApi().requestWS(body).execute().body()!!.body

    /** A ride of the logged-in user from that place; with a client it waits for pre-authorization (32). */
    fun requestRide(app: MvpApp, place: String, client: String = ""): String = call(GenericModel().registrarCorrida(mapOf<String, Any>(
        "cdPessoaUsuario" to app.dataManager.dataLogin.id, "cdPessoaCliente" to client,
        "dsLogradouroOrigem" to place, "nrLatitudeOrigem" to "-23.5503", "nrLongitudeOrigem" to "-46.6340",
        "cdFormaPagamento" to "1", "cdAtendimentoCategoria" to "1", "stVerificadoDuplicidade" to "1")))
        .requestRideResponse.requestRideResult.id

    fun setStatus(ride: String, status: Int) {
        // The status is sent as given, with no check on the ride's current status.
        call(GenericModel().corridaTrocaStatus(mapOf<String, Any>("cdCorrida" to ride, "cdStatus" to status)))
    }
}

/** Waits until the activity has started a screen of that class and gives its intent. */
internal fun started(from: Activity, screen: Class<out Activity>): Intent {
    var found: Intent? = null
    waitUntil {
        // Started intents are taken one by one until one names the screen's class; any others read
        // on the way are consumed and cannot be read again.
        found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
        found != null
    }
    return found!!
}

/** The rows that a list shows, each as its texts. */
internal fun rows(list: RecyclerView): List<List<String>> =
    (0 until list.childCount).map { shownTexts(list.getChildAt(it)) }

/** Picks the "Gestor" profile of the seed company user on the authorization screen. */
internal fun pickManagerProfile(intent: Intent? = null): AuthorizationActivity {
    val auth = Robolectric.buildActivity(AuthorizationActivity::class.java, intent).setup().get()
    val list = auth.findViewById<RecyclerView>(R.id.list_recyclerview)
    // The seed company user has two profiles, so the wait ends when both rows are laid out.
    waitUntil { rows(list).size == 2 }
    // indexOfFirst over rows matches getChildAt, because both walk the same children in the same
    // order.
    list.getChildAt(rows(list).indexOfFirst { "Gestor" in it }).findViewById<View>(R.id.buttonSelect).performClick()
    return auth
}
