/*
 * Helpers that drive rides for the tests through the app's own services and the base API. request
 * builds and sends a ride for the logged-in user and waits for its id, newUser registers and logs
 * in a fresh account, and driverSets changes a ride's status as the other side would. Unscheduled
 * rides that request starts stay in running until driverSets moves them to 0 or 5. endRunningRides
 * walks a copy of that set, because each driverSets call removes from it. row finds a list row by
 * its shown text, and pickProfile answers the profile screen that MainActivity has already
 * started.
 */
package net.midemex.rides

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import net.midemex.logIn
import net.midemex.model.GenericModel
import net.midemex.model.SolicitationModel
import net.midemex.MvpApp
import net.midemex.network.RetrofitGenerator
import net.midemex.R
import net.midemex.shownTexts
import net.midemex.startedFor
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A ride that the app requested: its id and the pickup that the lists show. */
class Requested(val id: String, val origin: String)

/** Rides of the stand-in's shared state that a test has left running. */
private val running = mutableSetOf<String>()

/** Requests a ride as the map screen does: its SolicitationModel, sent by SolicitationService. */
fun request(app: MvpApp, scheduled: Boolean = false): Requested {
    /**
     * Microseconds cut to their last five digits: a nanoTime of 12345678901234 gives 12345678901
     * and then "78901". It becomes the pickup's street number, so a test can tell this ride's row
     * from earlier ones by its origin text.
     */
    val number = (System.nanoTime() / 1000 % 100000).toString()
    val login = app.dataManager.dataLogin
    val ride = SolicitationModel()
    ride.setPersonalData(mapOf("cdPessoaUsuario" to login.id, "cdPessoaCliente" to login.pessoaCliente,
        "dsUsuario" to login.email, "nrTelefone" to login.celular, "dsNomePassageiro" to login.nome, "cdTipoPlataforma" to 2))
    /**
     * The origin returned below is built from the street and number set here.
     */
    ride.setAddressData(mapOf("dsLogradouroOrigem" to "Praça da Sé", "dsNumeroOrigem" to number,
        "nrLatitudeOrigem" to -23.5503, "nrLongitudeOrigem" to -46.634, "dsLogradouroDestino" to "Avenida Paulista, 1578",
        "nrLatitudeDestino" to -23.5614, "nrLongitudeDestino" to -46.6559))
    /**
     * A scheduled ride is set for tomorrow (now plus 86400000 ms, 24 hours) at 09:30, with the
     * date in dd/MM/yyyy. An immediate ride sends both date and hour empty.
     */
    ride.setPreferenceData(mapOf("cdAtendimentoCategoria" to "1", "cdFormaPagamento" to "1",
        "stAgendamento" to if (scheduled) 1 else 0, "nrAutorizacao" to 0,
        "dtAgenda" to if (scheduled) SimpleDateFormat("dd/MM/yyyy").format(Date(System.currentTimeMillis() + 86400000)) else "",
        "hrAgenda" to if (scheduled) "09:30" else ""))
    /**
     * A new random UUID on each call gives every request a different hash value.
     */
    ride.setInternalData(mapOf("dsHashIns" to UUID.randomUUID().toString(), "stVerificadoDuplicidade" to 1,
        "nrVersaoApp" to "5.25", "cdFilial" to app.configService.cdFilial, "cdApp" to app.configService.cdApp))
    var answer: GenericModel? = null
    /**
     * The callback keeps the first element of the answer's dataList, and waitUntil polls until it
     * has arrived. Its id is the ride id that driverSets and the lists use.
     */
    app.solicitationService.requestRide(ride) { answer = it.dataList[0] as GenericModel }
    waitUntil { answer != null }
    /**
     * Scheduled rides are not recorded, so endRunningRides never sends them status 0.
     */
    if (!scheduled) running.add(answer!!.id!!)
    return Requested(answer!!.id!!, "Praça da Sé, $number")
}

/** Logs in a new confirmed user of its own (registered as others would be), so its lists hold only its rides. */
fun newUser(app: MvpApp, domain: String = "exemplo.com"): String {
    val email = "cliente" + UUID.randomUUID().toString().take(8) + "@" + domain
    val api = RetrofitGenerator.getBaseInterfaceApi()
    // Both calls run synchronously through execute, and their bodies are not read. The account is
    // created and its confirmation email is requested again before the user logs in with the same
    // password.
    api.requestWS(GenericModel().criaUsuario(mapOf("dsLogin" to email, "dsNome" to "Cliente Novo",
        "nrTelefone" to "11988887777", "dsSenha" to "123456", "cdTipoLoginOrigem" to "1"))).execute()
    api.requestWS(GenericModel().reenviarEmailConfirmacao(mapOf("dsEmail" to email))).execute()
    logIn(app, email, "123456")
    return email
}

/** Moves the ride on as the driver's side does (CorridaTrocaStatus with cdStatus and no opt). */
fun driverSets(id: String, status: Int) {
    val call = RetrofitGenerator.getBaseInterfaceApi()
        .requestWS(GenericModel().corridaTrocaStatus(mapOf("cdCorrida" to id, "cdStatus" to status)))
    // check throws IllegalStateException unless the answer's status is "1", and a missing body
    // fails at !!, so a refused change stops the test here.
    check(call.execute().body()!!.body.changeStatusResponse.changeStatusResult.status == "1")
    // Statuses 0 and 5 take the ride out of running. Any other status leaves it for
    // endRunningRides.
    if (status == 0 || status == 5) running.remove(id)
}

/** Ends the rides that a test left running, so that other tests' requests meet none. */
fun endRunningRides() = running.toList().forEach { driverSets(it, 0) }

/** Works under the company's first profile, picked where the map sends a company user at its start. */
fun pickProfile(main: MainActivity) {
    // startedFor gives the intent that MainActivity started for AuthorizationActivity. Building
    // that activity from the same intent lets its extras reach the profile list.
    val toProfiles = startedFor(main, AuthorizationActivity::class.java)
    val profiles = Robolectric.buildActivity(AuthorizationActivity::class.java, toProfiles.intent).setup().get()
    row(profiles.findViewById(R.id.list_recyclerview), "Colaborador").findViewById<View>(R.id.buttonSelect).performClick()
    // Robolectric does not pass results between activities on its own, so the profile screen's
    // result code and intent are handed to MainActivity as the answer to that same intent.
    shadowOf(main).receiveResult(toProfiles.intent, shadowOf(profiles).resultCode, shadowOf(profiles).resultIntent)
}

/** The row of the list that shows the text, once loaded (the newest rides come last). */
fun row(list: RecyclerView, text: String): View {
    var found: View? = null
    waitUntil {
        // Positions run from the last down to 0, because the newest rides come last. Each position
        // is scrolled to and the main looper idled so that its holder gets bound. Positions that
        // still have no holder are skipped, and the lazy sequence stops at the first row whose
        // texts hold the wanted text. A missing or empty adapter gives the empty range -1 downTo
        // 0, so the wait simply polls again.
        found = (((list.adapter?.itemCount) ?: 0) - 1 downTo 0).asSequence().mapNotNull { position ->
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(position)?.itemView
        }.firstOrNull { text in shownTexts(it) }
        found != null
    }
    return found!!
}
