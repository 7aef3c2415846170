/*
 * Shows a paged list of rides waiting for attestation and lets the user open a ride, approve it,
 * or reprove it with a reason. onCreate wires the services and the scroll-paging listener. It then
 * calls loadFields and getReproveMotives from a doAsync block. loadFields builds the adapter and
 * only then starts the first getRides, so the adapter exists before any page arrives. The paging
 * fields initial, isLoading and isLastPage are shared by getRides, the scroll listener and the
 * approve and reprove callbacks. A successful approve or reprove resets them and reloads from the
 * first page.
 */
package net.midemex.ui.waitingAttest

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AttestListAdapter
import net.midemex.adapter.RidesType
import net.midemex.components.PaginationScrollListener
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AttestModel
import net.midemex.model.FieldsClassificatorModel
import net.midemex.model.GenericModel
import net.midemex.model.ReproveAttestModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.UserService
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WaitingAttestActivity : AppCompatActivity() {


    private lateinit var userService: UserService

    /**
     * Both flags are read by the PaginationScrollListener to decide whether to call loadMoreItems.
     * getRides sets them from its callbacks.
     */
    var isLastPage = false
    var isLoading = false
    /**
     * Width of the requested window: each request asks for nrInicial..nrInicial+pagination.
     */
    var pagination = 10


    private lateinit var dataManager: DataManager
    internal lateinit var listAdapter: AttestListAdapter
    internal var myList: MutableList<AttestModel> = ArrayList()
    /**
     * The same instance is given to the scroll listener and, in loadFields, to the RecyclerView,
     * so the listener measures the list it is attached to.
     */
    val linearLayout = LinearLayoutManager(this)
    /**
     * Offset sent as nrInicial on the next getRides call. It is reset to 0 when the list is
     * reloaded after an approval or reproval.
     */
    var initial: Int = 0
    var fields: ArrayList<FieldsClassificatorModel> = arrayListOf()

    /**
     * Filled by getReproveMotives. When filled, index 0 is a placeholder, so spinner positions in
     * clickReprove map directly to these indexes.
     */
    var motiveReprove: ArrayList<ReproveAttestModel> = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)

        dataManager = (application as MvpApp).dataManager
        userService = UserService(dataManager, (application as MvpApp).configService)


        // View.setPadding takes pixels, so the visible padding changes with screen density.
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28, 28, 28, 28)

        findViewById<RecyclerView>(R.id.list_recyclerview).addOnScrollListener(object : PaginationScrollListener(linearLayout) {
            override fun isLastPage(): Boolean = isLastPage
            override fun loadMoreItems() {
                isLoading = true
                getRides(false)
            }

            override fun isLoading(): Boolean = isLoading

        })


        dataManager = (application as MvpApp).dataManager

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Only Utils.loading is posted to the UI thread. loadFields and getReproveMotives are
        // called from the background block, and each enqueues its own asynchronous request.
        doAsync {
            uiThread {
                Utils.loading(this@WaitingAttestActivity)
            }

            loadFields()
            getReproveMotives()
        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    internal fun loadFields() {
        userService.listClassificatorFields {
            // With an empty field list, no adapter is created and getRides is never started, so
            // the list stays without an adapter.
            if (it.dataList.size > 0) {

                it.dataList.forEach {
                    fields.add(it as FieldsClassificatorModel)
                }

                // The three lambdas route row actions to clickRide, clickApprove and clickReprove.
                // myList is the list handed to the adapter, and the reload paths clear it
                // directly.
                listAdapter = AttestListAdapter(myList, fields, RidesType.ATTEST, {
                    clickRide(it)
                }, {
                    clickApprove(it)
                }, {
                    clickReprove(it)
                })


                val recyclerView = findViewById<RecyclerView>(R.id.list_recyclerview)
                recyclerView.layoutManager = linearLayout
                recyclerView.adapter = listAdapter
                // The first page is requested only after the adapter is attached, because
                // onResponse calls listAdapter.addData.
                getRides(true)
            }
        }
    }

    internal fun getRides(firstLoading: Boolean) {

        val app = application as MvpApp
        // getDataLogin()!! throws a NullPointerException if no login data is stored.
        val dataLogin = app.dataManager.getDataLogin()!!


        // Example with pagination 10: the first call sends nrInicial 0 and nrFinal 10. After a
        // non-empty page, initial becomes 11, so the next call sends 11 and 21.
        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdApp" to app.configService.cdApp,
            "cdPerfil" to dataLogin.perfil,
            "cdStatus" to "",
            "dsColOrder" to "",
            "nrColOrder" to "",
            "nrInicial" to initial,
            "nrFinal" to (initial + pagination)

        )


        val envelope = GenericModel().getListaAtesto(data)

        val call = RetrofitGenerator.getBaseInterfaceApi()
            .requestWsAtesto(envelope)

        val self = this@WaitingAttestActivity

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A failed request marks the list as finished, so the scroll listener stops asking
                // for more pages until the list is reloaded.
                isLoading = false
                isLastPage = true
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                // rows already shown stay, as with an answer
                if (firstLoading) Utils.noData(self)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {
                isLoading = false
                // Retrofit gives a null body for unsuccessful HTTP codes, which is handled by the
                // else branch below.
                val responseEnvelope = response!!.body()

                if (responseEnvelope != null) {

                    var data =
                        responseEnvelope.body.getAttestResponse.getAttestResult

                    // An empty page ends scroll paging. A later empty page (not firstLoading)
                    // still takes the else branch: initial advances and an empty list is passed to
                    // addData.
                    if (data.size == 0) {
                        isLastPage = true
                    }

                    if (data.size == 0 && firstLoading) {
                        Utils.noData(self)
                    } else {
                        // The offset moves past the window just requested, for example from 0 to
                        // 11 with pagination 10.
                        initial += pagination + 1
                        listAdapter.addData(data)

                        if (firstLoading) {
                            Utils.loaded(self)
                        }
                    }

                } else {
                    if (firstLoading) {
                        Utils.noData(self)
                    }
                }

            }
        })
    }


    internal fun clickRide(ride: AttestModel) {
        val model = RidesModel()
        model.cdCorrida = ride.cdCorrida
        val intent = Intent(this, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(model))
        startActivityForResult(intent, Constants.REQUEST_SCHEDULED_CODE)
    }


    /**
     * Sends an approval for one ride while a progress dialog is shown. The dialog is hidden on
     * both failure and response, and the list is left unchanged unless the server reports success.
     */
    internal fun clickApprove(ride: AttestModel) {

        val alert = ProgressDialog.progressDialog(this)
        alert.show()

        val dataLogin = dataManager.getDataLogin()!!


        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "dsUsuario" to dataLogin.email,
            "cdCorrida" to ride.cdCorrida,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil

        )

        val envelope = GenericModel().atestoAprova(data)

        val call = RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(envelope)

        val self = this@WaitingAttestActivity

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
                alert.hide()
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {

                val responseEnvelope = response!!.body()
                alert.hide()

                if (responseEnvelope != null) {
                    val approve = responseEnvelope.body.approveAttestResponse.approveAttesResult
                    // A status of "0" is treated as a rejection, and the server's msg is shown.
                    // Any other status reloads the list from the start.
                    if (approve.status == "0") {
                        Toast.makeText(self, approve.msg, Toast.LENGTH_SHORT).show()
                    } else {
                        // After a successful approval, paging restarts from offset 0. The rows
                        // are cleared, then the first page is fetched again.
                        initial = 0
                        // myList is the list the adapter was built with, so clearing it and
                        // notifying empties the view before the first page is fetched again.
                        myList.clear()
                        listAdapter.notifyDataSetChanged()
                        getRides(true)
                    }
                }

            }
        })

    }

    /**
     * Loads reprove reasons into motiveReprove for the spinner in clickReprove. On failure, null
     * body or an empty result, motiveReprove stays empty.
     */
    internal fun getReproveMotives(){
        val dataLogin = dataManager.getDataLogin()!!

        val data = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6"
        )
        val envelope = GenericModel().getListaTipoAtestoReprova(data)

        val call = RetrofitGenerator.getBaseInterfaceApi()
            .requestWsAtesto(envelope)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                val responseEnvelope = response!!.body()

                if (responseEnvelope != null) {
                    val motives = responseEnvelope.body.getListAttestReproveResponse.getListAttestReproveResult
                    // The placeholder is added only when the server returns reasons. With no
                    // reasons the spinner is empty and clickReprove can never get past its first
                    // check.
                    if(motives.size > 0) {
                        // index 0 is a "select" placeholder, not a real motive
                        motiveReprove.add(ReproveAttestModel().apply {
                            cdTipoCorridaAtestoReprova = 0
                            dsTipoCorridaAtestoReprova = resources.getString(R.string.select)
                        })
                        motiveReprove.addAll(motives)
                    }
                }

            }
        })
    }

    /**
     * Builds a dialog with a reason spinner and a free-text field. The submit lambda calls reprove
     * only when a real reason is chosen and the text is non-empty.
     */
    internal fun clickReprove(ride: AttestModel) {

        val dialogContent = layoutInflater.inflate(R.layout.form_reprove, null)

        var spinner = dialogContent.findViewById<Spinner>(R.id.motiveSpinner)
        val selectText = dialogContent.findViewById<EditText>(net.midemex.coometas.R.id.textMotive)

        val motiveNames = arrayListOf<String>()
        motiveReprove.forEach {
            motiveNames.add(it.dsTipoCorridaAtestoReprova)
        }

        // Captured by the listener and by the submit lambda. It starts at 0, the placeholder, so
        // submitting without a selection is refused.
        var selectedItem = 0

        val adapter = ArrayAdapter(
                this@WaitingAttestActivity, android.R.layout.simple_spinner_item, motiveNames
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Spinner positions equal motiveReprove indexes, because motiveNames was built from
        // motiveReprove in the same order.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    p0: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                selectedItem = position
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }


        }

        Utils.showViewDialog(
                this@WaitingAttestActivity, resources.getString(R.string.enter_reason), "",
                R.drawable.ic_warning_black_24dp, dialogContent,
                resources.getString(R.string.submit),
                resources.getString(R.string.cancel),
                {
                // Position 0 is the placeholder, so a toast asks for a reason. A blank text sets
                // an error on the field instead of sending.
                if(selectedItem == 0){
                    Toast.makeText(this, this.resources.getString(R.string.enter_reason), Toast.LENGTH_SHORT).show()
                }else {
                    if (selectText.text.toString().isEmpty()) {
                        selectText.error = getString(R.string.field_required)
                    } else {
                        val text_motive = selectText.text.toString()
                        // selectedItem is at least 1 here and indexes the same list the spinner
                        // was built from.
                        val motive = motiveReprove[selectedItem]
                        reprove(text_motive,
                                motive,
                                ride)
                    }
                }
            },
                {}
        )




    }

    /**
     * Sends the reproval with the free text and the chosen reason's code. It follows
     * clickApprove's pattern of progress dialog, status check and full reload.
     */
    private fun reprove(
        motiveText: String, motive: ReproveAttestModel, ride: AttestModel
    ) {
        val alert = ProgressDialog.progressDialog(this)
        alert.show()

        val dataLogin = dataManager.getDataLogin()!!


        // cdTipoCorridaDesaprovacao is always sent as an empty string. The reason code travels in
        // cdTipoCorridaAtestoReprova.
        val data = mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to "6",
                "cdCorrida" to ride.cdCorrida,
                "dsUsuario" to dataLogin.email,
                "dsPreAutMotivoObs" to motiveText,
                "cdTipoCorridaDesaprovacao" to "",
                "cdTipoCorridaAtestoReprova" to motive.cdTipoCorridaAtestoReprova

            )

        val envelope = GenericModel().atestoReprova(data)

        val call = RetrofitGenerator.getBaseInterfaceApi()
            .requestWsAtesto(envelope)

        val self = this@WaitingAttestActivity

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL", t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL", t.message.toString())
                alert.hide()
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {

                val responseEnvelope = response!!.body()
                alert.hide()

                if (responseEnvelope != null) {
                    val reprove = responseEnvelope.body.attestReproveResponse.reproveAttesResult
                    // As in clickApprove, status "0" shows the server message. Any other status
                    // resets initial, clears myList and reloads the first page.
                    if (reprove.status == "0") {
                        Toast.makeText(self, reprove.msg, Toast.LENGTH_SHORT).show()
                    } else {
                        initial = 0
                        myList.clear()
                        listAdapter.notifyDataSetChanged()
                        getRides(true)
                    }
                }

            }
        })

    }
}
