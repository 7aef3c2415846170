/*
 * Shows a paged list of rides waiting for pre-authorization and lets the user open, approve or
 * reprove each one. On create, a loading state is shown and two requests start: classificator
 * fields and reprove reasons. Once the fields arrive, the adapter is built and the first page of
 * rides is requested. Later pages come from the scroll listener through getRides(false). Approve
 * and reprove both reset initial, isLastPage and myList and reload page one, so the paging fields
 * are shared state that every request path reads or rewrites.
 */
package net.midemex.ui.waitingAuthorization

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
import net.midemex.model.ReprovePreAutModel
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

class WaitingAuthorization : AppCompatActivity() {
    private lateinit var dataManager: DataManager
    private lateinit var userService: UserService
    private lateinit var listAdapter: AttestListAdapter
    /**
     * Handed to the adapter when it is built; approve and reprove clear it and notify the adapter
     * before asking for page one again.
     */
    private var myList : MutableList<AttestModel> = mutableListOf()
    /**
     * Set true just before a scroll-driven request and cleared at the top of both callbacks, so
     * the listener does not ask for the same page twice.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Start index sent as nrInicial; nrFinal is initial + pagination. Starting from 0 with
     * pagination 10, the first request asks for 0..10 and the next one for 11..21, because each
     * filled page adds pagination + 1.
     */
    var initial = 0
    /**
     * Built at field initialization with the activity as context; the same instance must drive
     * both the RecyclerView and the scroll listener so the listener reads the positions the list
     * actually shows.
     */
    val linearLayout = LinearLayoutManager(this)
    var fields = arrayListOf<FieldsClassificatorModel>()
    var pagination = 10
    /**
     * Index 0 holds a "select" entry once reasons load, so spinner positions match indexes here
     * one to one.
     */
    var motiveReprove = arrayListOf<ReprovePreAutModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        dataManager = (application as MvpApp).dataManager
        userService = UserService(dataManager, (application as MvpApp).configService)
        // Padding values are raw pixels, not dp.
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28,28,28,28)
        // loadMoreItems sets isLoading before calling getRides, and the listener checks isLoading
        // and isLastPage before asking for more.
        findViewById<RecyclerView>(R.id.list_recyclerview).addOnScrollListener(object: PaginationScrollListener(linearLayout){
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                isLoading = true
                getRides(false)
            }

        })

        dataManager = (application as MvpApp).dataManager
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val self = this
        // The background block only posts the loading indicator to the UI thread and starts both
        // requests; their results arrive later in callbacks.
        doAsync {
            uiThread{
                Utils.loading(self)
            }
            getFields()
           getReproveMotives()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getFields() {
        // The adapter and the first page load only happen when at least one field comes back; with
        // an empty field list no adapter is created and no rides are requested.
        userService.listClassificatorFields { returned ->
            if (returned.dataList.size > 0) {
                // Each entry is cast to FieldsClassificatorModel; an entry of another type throws
                // here.
                for (item in returned.dataList)  fields.add(item as FieldsClassificatorModel)
                listAdapter = AttestListAdapter(myList, fields, RidesType.AUTHORIZATION,
                    { attestItem -> clickRide(attestItem) },
                    { attestItem -> clickApprove(attestItem) },
                    { attestItem -> clickReprove(attestItem) }
                )

                findViewById<RecyclerView>(R.id.list_recyclerview).apply {
                    layoutManager = linearLayout
                    adapter = listAdapter
                }
                getRides(true)
            }
        }

    }

    /**
     * firstLoading decides whether an empty or missing result shows Utils.noData and whether
     * Utils.loaded is called. Scroll-driven loads pass false, so they finish silently.
     */
    private fun getRides(firstLoading: Boolean){

        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        val loginData = dataManager.dataLogin
        val cdPessoa = loginData.id
        val cdCliente = loginData.pessoaCliente
        val cdAutorizado = loginData.pessoaAutorizado
        val cdApp = configService.cdApp
        val cdPerfil = loginData.perfil
        val mapRides = mapOf(
            "cdPessoaUsuario" to cdPessoa,
            "cdPessoaCliente"  to cdCliente,
            "cdPessoaAutorizado" to cdAutorizado,
            "cdTipoOrigem" to 6,
            "cdApp" to cdApp,
            "cdPerfil" to cdPerfil,
            "cdStatus" to "",
            "dsColOrder" to "",
            "nrColOrder" to "",
            "nrInicial" to initial,
            "nrFinal" to (pagination + initial)
        )
        // The map is wrapped by GenericModel.getLista into the body sent to requestWsPreAut, the
        // same endpoint used by approve, reprove and the reasons list.
        val requestBody = GenericModel().getLista(mapRides)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(requestBody)
        val self = this
        call.enqueue(object : Callback<GenericResponseEnvelope>{
            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
               // Cleared before the body is inspected, so every return path below leaves the
               // listener free to request again.
               isLoading = false
                val data = response!!.body()

                if(data != null) {
                    val rides: ArrayList<AttestModel> = data.body.getAttestResponse.getAttestResult

                    // An empty page stops further scroll loads until a reload resets isLastPage.
                    if (rides.size == 0) isLastPage = true

                    // On the first load an empty result returns before initial is advanced,
                    // leaving it at 0.
                    if(rides.size == 0 && firstLoading){
                        Utils.noData(self)
                        return
                    }

                    // Next page starts after the last requested index
                    initial += pagination + 1
                    // addData appends this page to the rows already shown.
                    listAdapter.addData(rides)

                    if(firstLoading) Utils.loaded(self)
                }else{
                    // A null body on a later page changes neither initial nor isLastPage, so the
                    // next scroll requests the same range again.
                    if(firstLoading)
                        Utils.noData(self)
                }
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                isLoading = false
                // After a failure, pagination stops until an approval or a reprove reloads the list,
                // which sets isLastPage back to false.
                isLastPage = true
                // Both the stack trace and Utils.noData run for failures on first and later pages
                // alike.
                Log.e("GET_LISTA", t!!.stackTrace.contentDeepToString())
                Utils.noData(self)
            }
        })

    }

    /**
     * Only cdCorrida is copied into a fresh RidesModel, which is passed to the details screen as
     * JSON under the "ride" extra.
     */
    private fun clickRide(attestItem: AttestModel){
        val corrida = RidesModel()
        corrida.cdCorrida = attestItem.cdCorrida

        val intent = Intent( this, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(corrida))
        startActivityForResult(intent, Constants.REQUEST_SCHEDULED_CODE)

    }

    /**
     * The progress dialog is shown before the request and hidden in both callbacks, so it goes
     * away whether the call succeeds or fails.
     */
    private fun clickApprove(item:AttestModel){
        val dialog = ProgressDialog.progressDialog(this)
        dialog.show()
        val loginData = dataManager.dataLogin
        val cdPessoa = loginData.id
        val cdCliente = loginData.pessoaCliente
        val cdAutorizado = loginData.pessoaAutorizado
        val cdPerfil = loginData.perfil
        val mapData = mapOf(
            "cdPessoaUsuario" to cdPessoa,
            "cdPessoaCliente"  to cdCliente,
            "cdPessoaAutorizado" to cdAutorizado,
            "dsUsuario" to loginData.email,
            "cdCorrida" to item.cdCorrida,
            "cdTipoOrigem" to "6",
            "cdPerfil" to cdPerfil
        )

        val requestBody = GenericModel().preAutAprova(mapData)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(requestBody)
        val self = this
        call.enqueue(object  : Callback<GenericResponseEnvelope>{
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL",t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL",t.message.toString())
                dialog.hide()
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
               val body = response!!.body()
                dialog.hide()
                if(body != null){
                    val result:GenericModel = body.body.preAutApproveResponse.preAutApproveResult
                    // Status "0" counts as rejection and shows the server message; any other
                    // status is taken as success.
                    if(result.status == "0"){
                        Toast.makeText(self, result.msg, Toast.LENGTH_SHORT).show()
                    }else{
                        // Paging restarts from index 0 and clears the last-page flag so the reload
                        // and later scrolls are not blocked.
                        initial = 0
                        isLastPage = false
                        myList.clear()
                        listAdapter.notifyDataSetChanged()
                        // getRides(true) is called, so an empty list after approval shows
                        // Utils.noData.
                        getRides(true)
                    }
                }
            }

        })
    }

    /**
     * Fills motiveReprove for the reprove dialog. Each call appends, so the list is only correct
     * if this runs once per activity.
     */
    private fun getReproveMotives(){
        val loginData = dataManager.dataLogin
        val cdPessoa = loginData.id
        val cdCliente = loginData.pessoaCliente
        val cdAutorizado = loginData.pessoaAutorizado

        val mapData = mapOf(
            "cdPessoaUsuario" to cdPessoa,
            "cdPessoaCliente"  to cdCliente,
            "cdPessoaAutorizado" to cdAutorizado,
            "cdTipoOrigem" to "6"
        )
        val requestBody = GenericModel().getListaTipoDesaprovacao(mapData)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(requestBody)
        call.enqueue(object : Callback<GenericResponseEnvelope>{
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL",t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL",t.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val body = response!!.body()
                if(body != null){
                    val listReason =  body.body.getListReprovePreAutResponse.getListAttestReprovePreAutResult
                    // The placeholder is added only when the server returns at least one reason;
                    // otherwise motiveReprove stays empty and the spinner has no entries.
                    if(listReason.size > 0){
                        // Placeholder entry at index 0 that means "nothing selected"
                        val item = ReprovePreAutModel()
                        item.cdTipoCorridaDesaprovacao = 0
                        item.dsTipoCorridaDesaprovacao = this@WaitingAuthorization.resources.getString(R.string.select)
                        motiveReprove.add(item)
                        motiveReprove.addAll(listReason)
                    }
                }
            }

        })
    }

    /**
     * selectIndex is captured by the spinner listener and the submit lambda, so the value read on
     * submit is the last position the spinner reported.
     */
    private fun clickReprove(item:AttestModel){
        var selectIndex = 0
        val view = layoutInflater.inflate(R.layout.form_reprove, null)

        val reasonSpinner = view.findViewById<Spinner>(R.id.motiveSpinner)
        val motive = view.findViewById<EditText>(net.midemex.coometas.R.id.textMotive)
        val motivesList = arrayListOf<String>()
        // map is used only for its side effect; motivesList keeps the order of motiveReprove, so a
        // spinner position indexes both lists the same way.
        motiveReprove.map { reasonItem -> motivesList.add(reasonItem.dsTipoCorridaDesaprovacao) }

        val adapter = ArrayAdapter(this,android.R.layout.simple_spinner_item, motivesList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        reasonSpinner.adapter = adapter
        // A spinner usually reports position 0 right after its adapter is set, which here is the
        // "select" placeholder.
        reasonSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                selectIndex = position
            }
        }

        Utils.showViewDialog(
            this,
            resources.getString(R.string.enter_reason),
            "",
            R.drawable.ic_warning_black_24dp,
            view,
            resources.getString(R.string.submit),
            resources.getString(R.string.cancel),
            {
                // Position 0 is the placeholder entry, so submitting without a real reason only
                // shows a toast.
                if(selectIndex == 0){
                    Toast.makeText(this, resources.getString(R.string.enter_reason), Toast.LENGTH_SHORT).show()
                }else {

                    // Only an empty string is rejected; text of spaces alone passes and is sent as
                    // the observation.
                    if (motive.text.toString().isEmpty()) {
                        motive.error = getString(R.string.field_required)
                    } else {
                        val observation_field = motive.text.toString()
                        // Safe to index only because selectIndex came from a spinner built from
                        // this same list.
                        val selectedReason = motiveReprove[selectIndex]
                        reprove(
                            observation_field,
                            selectedReason,
                            item
                        )
                    }
                }
            },
            { }
        )


    }

    /**
     * Sends the observation text and the chosen reason code for the ride. The result is handled
     * the same way as in clickApprove: status "0" shows the message, and any other status resets
     * paging and reloads page one.
     */
    private fun reprove(text:String, reason:ReprovePreAutModel, ride: AttestModel){
        val dialog = ProgressDialog.progressDialog(this)
        dialog.show()
        val loginData = dataManager.dataLogin
        val cdPessoa = loginData.id
        val cdCliente = loginData.pessoaCliente
        val cdAutorizado = loginData.pessoaAutorizado
        // cdTipoCorridaDesaprovacao comes from the chosen reason and is never 0, because the
        // placeholder is rejected before this call.
        val mapData = mapOf(
            "cdPessoaUsuario" to cdPessoa,
            "cdPessoaCliente"  to cdCliente,
            "cdPessoaAutorizado" to cdAutorizado,
            "cdTipoOrigem" to "6",
            "cdCorrida" to ride.cdCorrida,
            "dsUsuario" to loginData.email,
            "dsPreAutMotivoObs" to text,
            "cdTipoCorridaDesaprovacao" to reason.cdTipoCorridaDesaprovacao,
            "cdTipoCorridaAtestoReprova" to ""
        )

        val requestBody = GenericModel().preAutReprova(mapData)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsPreAut(requestBody)
        val self = this
        call.enqueue(object  : Callback<GenericResponseEnvelope>{
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                Log.e("ERROR_CALL",t!!.stackTrace.contentDeepToString())
                Log.e("ERROR_CALL",t.message.toString())
                dialog.hide()
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val body = response!!.body()
                // The dialog is hidden before the body is checked, so a null body leaves the list
                // as it is with no message.
                dialog.hide()
                if(body != null){
                    val result:GenericModel = body.body.preAutReproveResponse.preAutReproveResult
                    if(result.status == "0"){
                        Toast.makeText(self, result.msg, Toast.LENGTH_SHORT).show()
                    }else{
                        // The same reset as after an approval: back to index 0, the last-page flag
                        // cleared and the rows emptied before the first page is requested again.
                        initial = 0
                        isLastPage = false
                        myList.clear()
                        listAdapter.notifyDataSetChanged()
                        getRides(true)
                    }
                }
            }

        })
    }

}
